/*
 * Renders a serialized query result as a dynamic entry grid. afterCreateNewData deserializes the
 * result rows and resolves display names either from the saved dataset or from a serialized
 * dataset dto. It then builds one text column per field, with FMONEY last, creates the rows and
 * fills them. Subclasses hook in through beforeCreateTable, which sees the raw column list before
 * columns are built, and through getHyperlink, which decides per column whether it is a link.
 */
package kd.epm.far.formplugin.common.dataset;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.EntryGrid;
import kd.epm.far.business.common.control.Page;
import kd.epm.far.business.common.control.TextEditElement;
import kd.epm.far.business.common.control.entry.DynamicEntry;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;

/**
 * 数据展示界面插件
 * 
 *
 */
public class DatasetMultiLineShowPlugin extends AbstractBaseDMListPlugin implements DynamicPage{
    protected static final String KEY_ENTRYENTITY = "entryentity";
    /**
     * Amount column key; matched ignoring case when building columns and always placed last.
     */
    protected static final String FMONEY = "FMONEY";
    /**
     * Page cache key under which subclasses store the created column names.
     */
    protected static final String CACHE_ALL_COLUMNS = "allCreateColumns";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }


    /**
     * 获取结果数据后，使用动态列显示
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String result = (String)getFormCustomParam("result"); //结果
        // With no result the grid is hidden and no columns are built; the null check covers forms
        // without the entry control.
        if(result == null || result.isEmpty()){
            EntryGrid entryGrid = this.getView().getControl(KEY_ENTRYENTITY);
            if(Objects.nonNull(entryGrid)){
                this.getView().setVisible(Boolean.FALSE,KEY_ENTRYENTITY);
            }

            return;
        }

        List<Map<String, Object>> dataList = (List<Map<String, Object>>) deSerializedBytes(result);
        if(dataList == null || dataList.isEmpty()){
            return;
        }
        // A valid datasetId takes names from the stored dataset; otherwise the datasetDto
        // parameter is deserialized and used.
        Long datasetId = (Long) getFormCustomParam("datasetId");

        // key:字段名 value:字段别名
        Map<String,String> nameMap;
        if(LongUtil.isvalidLong(datasetId)){
            //根据数据集id获取统一数据列名称
            nameMap = DatasetUtil.getColumnName(datasetId, true);
        }else {
            DatasetDto dto = (DatasetDto) deSerializedBytes((String)getFormCustomParam("datasetDto"));
            nameMap = DatasetUtil.getColumnName(dto, true);
        }

        createTable(nameMap, dataList);

        if (dataList.size()>1){
            // Creates size minus one extra rows; the loop below writes indexes 0 to size-1, so 3
            // records add 2 rows and write indexes 0, 1 and 2.
            getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, dataList.size()-1);
        }

        int index = 0;
        for (Map<String, Object> dataMap : dataList) {
            // Null or empty records are skipped without advancing index, so later records move up
            // and the last rows stay blank.
            if(dataMap == null || dataMap.isEmpty()){
                continue;
            }
            for (Map.Entry<String, Object> data : dataMap.entrySet()) {
                // Dots in keys become percent signs to match the field keys created in
                // createTable, e.g. a.b is written to a%b.
                String sign = data.getKey().replace(".", "%");
                getModel().setValue(sign, data.getValue(), index);
            }
            index++;
        }
    }

    protected void beforeCreateTable(List<String> cols){

    }

    /**
     * 单据体展示
     */
    private List<String> createTable(Map<String, String> nameMap, List<Map<String, Object>> dataList) {
        // 获取所有的列
        List<String> cols = new ArrayList<>(32);
        // Columns come from the first non-empty row's keys only. A key that appears only in later
        // rows gets no column.
        for (Map<String, Object> row : dataList) {
            if (row != null && !row.isEmpty()) {
                cols.addAll(row.keySet());
                break;
            }
        }

        // 扩展列操作，使用子类扩展
        beforeCreateTable(cols);

        // 可执行操作的列
        List<String> colNames = new ArrayList<>(10);
        Page page = new Page();


        DynamicEntry entry = new DynamicEntry(KEY_ENTRYENTITY);
        // 默认宽度
        LocaleString width = new LocaleString("10%");

        int editStyle = 1;
        boolean isContainFmoney = false;

        // 字段 对应列的名称，金额字段放到最后
        for (String param : cols) {
            // FMONEY is held back and appended after the loop, so it is the last column whatever
            // its position in the row.
            if(FMONEY.equalsIgnoreCase(param)){
                isContainFmoney = true;
                continue;
            }
            String sign = param.replace(".", "%");
            // The caption falls back to the field key when the name map has no alias.
            String name = nameMap.getOrDefault(param, sign);
            TextEditElement textEditElement = createTextEditElement(name, sign, width, editStyle);
            // 新增和编辑状态下锁定
            textEditElement.setLock("new,edit");
            entry.addElement(textEditElement);
            colNames.add(sign);
        }
        // 金额字段
        if (isContainFmoney) {
            String name = nameMap.getOrDefault(FMONEY, FMONEY);
            TextEditElement textEditElement = createTextEditElement(name, FMONEY, width, editStyle);
            textEditElement.setLock("new,edit");
            entry.addElement(textEditElement);
            colNames.add(FMONEY);
        }

        page.addEntry(entry);

        setPage(getView(), page);
        page.updatePage(getView());
        return colNames;
    }



    private TextEditElement createTextEditElement(String name, String sign, LocaleString width, int editStyle) {
        TextEditElement textEditElement = new TextEditElement(name, sign, "");
        textEditElement.setEditStyle(editStyle);
        textEditElement.setWidth(width);
        textEditElement.setLock("new,edit,view");
        // Called once per column while building, so a subclass must already have filled its cache
        // in beforeCreateTable.
        textEditElement.setHyperLink(this.getHyperlink(sign));
        return textEditElement;
    }

    /**
     * Base behaviour: no column is a link.
     */
    protected boolean getHyperlink(String sign){
        return false;
    }



    @Override
    public String getModelSign() {
        return "";
    }
}
