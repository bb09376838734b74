/*
 * Form plugin for a grid in which the user builds filter rows of link, field, condition and value
 * over a business model's columns, then returns them to the parent form as JSON. On creation it
 * builds the column list, caches it as JSON in the page cache, fills the field combo from it, and
 * restores rows from the "filter" custom parameter. Clicking the value of a field backed by a
 * dimension opens a member picker. The picker's result is written to the current row and kept in
 * the inherited member-selection cache, keyed by field number. Changing a row's field or condition
 * clears its value, and the OK button collects the filled rows together with their cached member
 * selections.
 */
package kd.epm.far.formplugin.faranalysis.bizmodelanalysis;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.expression.calculate.ds.ExpressionDSHelper;
import kd.epm.far.business.common.expression.dto.calc.DataSetCaclColumn;
import kd.epm.far.business.common.expression.dto.calc.DatasetCalcInfo;
import kd.epm.far.business.common.f7.base.IF7Operator;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.emr.EMRFieldHelper;
import kd.epm.far.business.emr.dto.EMRFieldDisplayInfo;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.json.JacksonUtils;

public class BizModelFilterEntryPlugin extends AbstractBizModelFilterEntryPlugin implements CellClickListener {

    protected static final String PARAM_FILTER = "filter";

    /**
     * Page-cache key holding the column DTO as JSON; initDatasetModel writes it and getDatasetDto
     * reads it back on later requests.
     */
    protected static final String KEY_DATASETCALCINFO = "key_datasetcalcinfo";

    protected static final String CTL_DATASET_FILTER_ENTRY = "entryentity";

    /**
     * Action id given to the member picker's close callback and matched again in closedCallBack.
     */
    protected static final String CLOSEDCALLBACK_FILTER_VALUE = "multiMemberF8";

    /**
     * Callback id that confirmCallBack answers by closing this form.
     */
    protected static final String FIDM_MSG_CLOSE = "fidm_msg_close";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Click listeners cover the value field and the OK button; grid cell clicks need the
        // separate cell listener added below.
        this.addClickListeners(CTL_DATASET_FILTER_ENTRY, "value", "btnok");
        EntryGrid entryGrid = this.getControl(CTL_DATASET_FILTER_ENTRY);
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化过滤器模型
        boolean success = initDatasetModel();
        if (!success) {
            return;
        }
        // 设置过滤器下拉选项
        setComboItems();
        // 设置过滤器已设置的项
        refreshDatasetFilter();
        getView().setVisible(Boolean.FALSE, "flexpanelap1");
    }

    public Long getDmModelId() {
        // openEdit passes the model id under this key.
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        return modelId;
    }

    /**
     * Returns null when the "filter" parameter is absent or empty, and refreshDatasetFilter treats
     * that the same as an empty list.
     */
    private List<EmrFilterItem> getDatasetFilter() {
        String serial = (String) this.getFormCustomParam(PARAM_FILTER);
        List<EmrFilterItem> datasetFilter = null;
        if (StringUtils.isNotEmpty(serial)) {
            datasetFilter = JacksonUtils.fromJson(serial, new TypeReference<List<EmrFilterItem>>() {});
        }
        return datasetFilter;
    }

    /**
     * 初始化数据集模型
     */
    private boolean initDatasetModel() {
        DatasetCalcInfo datasetDto = BizModelFilterHelper.getDatasetDto(getDmModelId(), getBizModelId());
        getPageCache().put(KEY_DATASETCALCINFO, DisclosureJsonHelper.toJSONString(datasetDto));
        return true;
    }

    private DatasetCalcInfo getDatasetDto() {
        String dataStr = getPageCache().get(KEY_DATASETCALCINFO);
        // A missing cache entry yields null, which is why every caller checks the result.
        if (StringUtils.isEmpty(dataStr)) {
            return null;
        }
        return DisclosureJsonHelper.convert(dataStr, DatasetCalcInfo.class);
    }

    /**
     * 设置下拉项
     */
    private void setComboItems() {
        DatasetCalcInfo datasetCalcInfo = getDatasetDto();
        if (datasetCalcInfo != null) {
            EntryGrid entryGrid = this.getControl(CTL_DATASET_FILTER_ENTRY);
            // Assumes the first field edit of the grid is the field combo. Each column becomes an
            // item with its name as the caption and its id as the value, and the helper sets id
            // equal to number, so the stored value is the column number.
            ComboEdit dimension = (ComboEdit)entryGrid.getFieldEdits().get(0);
            List<ComboItem> data = new ArrayList<>(datasetCalcInfo.getColumns().size());
            for (DataSetCaclColumn column : datasetCalcInfo.getColumns()) {
                data.add(new ComboItem(new LocaleString(column.getName()), column.getId()));
            }
            dimension.setComboItems(data);
        }
    }

    private void refreshDatasetFilter() {
        DatasetCalcInfo dto = getDatasetDto();
        List<EmrFilterItem> filterItems = getDatasetFilter();
        // With no saved filters, the grid keeps its default rows untouched.
        if (filterItems == null || filterItems.size() == 0) {
            return;
        }
        // Replaces all rows with exactly one new row per item, so row index i lines up with
        // filterItems.get(i).
        getModel().deleteEntryData(CTL_DATASET_FILTER_ENTRY);
        getModel().batchCreateNewEntryRow(CTL_DATASET_FILTER_ENTRY, filterItems.size());
        // Values are set between beginInit and endInit so they load as initial data rather than
        // edits, which would otherwise reach the dimension and condition handlers that clear
        // value.
        getModel().beginInit();
        initDimSelectCache(filterItems);
        for (int i = 0; i < filterItems.size(); i++) {
            EmrFilterItem item = filterItems.get(i);
            String dimensionNumber = item.getNumber();
            getModel().setValue("link", item.getLink(), i);
            getModel().setValue("dimension", dimensionNumber, i);
            // dimensionnumber mirrors dimension because beforeF7Select reads dimensionnumber.
            getModel().setValue("dimensionnumber", dimensionNumber, i);
            getModel().setValue("condition", item.getCondition(), i);
            getModel().setValue("value", item.getValue(), i);
            setValueEnable(i, item.getCondition());
        }
        getModel().endInit();
        getView().updateView(CTL_DATASET_FILTER_ENTRY);
    }

    /**
     * 值可不录入的条件设为灰色
     *
     * @param row       行
     * @param condition 条件
     */
    private void setValueEnable(int row, String condition) {
        // "is null" and "is not null" take no operand, so value is locked; any other condition,
        // including null, unlocks it.
        if (Objects.equals("is null", condition) || Objects.equals("is not null", condition)) {
            getView().setEnable(Boolean.FALSE, row, "value");
        } else {
            getView().setEnable(Boolean.TRUE, row, "value");
        }
    }

    /**
     * 设置所有行的值可输入状态
     */
    private void setAllValueEnable() {
        // Reapplies the lock state to every row, from each row's stored condition, before the grid
        // is refreshed.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(CTL_DATASET_FILTER_ENTRY);
        for (int i = 0; i < entryEntity.size(); i++) {
            setValueEnable(i, entryEntity.get(i).getString("condition"));
        }
    }

    /**
     * 消息框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        switch (key) {
            case FIDM_MSG_CLOSE:
                getView().close();
                break;
        }
    }

    @Override
    public void cellClick(CellClickEvent event) {
        if (event.getSource() instanceof EntryGrid) {
            String key = ((EntryGrid)event.getSource()).getKey();
            switch (key) {
                case CTL_DATASET_FILTER_ENTRY:
                    // The key is passed on, but cellClickByDatasetFilter works from the current
                    // row and does not read it.
                    cellClickByDatasetFilter(key);
                    break;
            }
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent event) {
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            // Clicking the value field takes the same path as clicking a grid cell.
            case "value":
                cellClickByDatasetFilter(key);
                break;
            case "btnok":
                btnok();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case CLOSEDCALLBACK_FILTER_VALUE:
                setDatasetFilterValue(e);
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        switch (keyName) {
            case "dimension":
                setDatasetFilterDimension(e);
                break;
            case "condition":
                setDatasetFilterValueByCondition(e);
                break;
        }
    }

    private void cellClickByDatasetFilter(String key) {
        // Finds the field behind the current row by the number stored in its dimension column.
        int row = getModel().getEntryCurrentRowIndex(CTL_DATASET_FILTER_ENTRY);
        String number = getModel().getEntryRowEntity(CTL_DATASET_FILTER_ENTRY, row).getString("dimension");
        EMRFieldDisplayInfo field = EMRFieldHelper.getFieldBeanByNumber(getDmModelId(), getBizModelId(), number);
        // 值字段的值直接录入，不选成员
        if (field == null || !LongUtil.isValidLong(field.getDimensionId())) {
            return;
        }
        // When the picker closes, the result comes back through closedCallBack under
        // CLOSEDCALLBACK_FILTER_VALUE.
        BizModelFilterHelper.openMemberPicker(getView(), this, field.getDimensionId(), CLOSEDCALLBACK_FILTER_VALUE);
    }


    @SuppressWarnings("unchecked")
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);

        // Narrows the F7 list to members of the current row's dimension within the DTO's data
        // source model. If the DTO, the strategy or the dimension cannot be found, no filter is
        // set.
        int row = getModel().getEntryCurrentRowIndex(CTL_DATASET_FILTER_ENTRY);
        DynamicObject rowEntity = getModel().getEntryRowEntity(CTL_DATASET_FILTER_ENTRY, row);
        DatasetCalcInfo datasetCalcInfo = getDatasetDto();
        if (datasetCalcInfo != null) {
            String dimensionNumber = (String)rowEntity.get("dimensionnumber");
            ModelStrategyEx modelStrategyEx = ExpressionDSHelper.getModelStrategyEx(datasetCalcInfo);
            if (modelStrategyEx != null) {
                DimensionInfo dimensionInfo = DimensionUtils.getDimByNumber(modelStrategyEx.getDim().getDimList(), dimensionNumber);
                if (dimensionInfo != null) {
                    // The same filter, model = data source id AND dimension = dimension id, is set
                    // on the F7 control and also on the event.
                    QFilter qFilter = new QFilter("model", "=", datasetCalcInfo.getDataSrcId());
                    qFilter.and(new QFilter("dimension", "=", dimensionInfo.getId()));
                    IF7Operator ifF7 = (IF7Operator)beforeF7SelectEvent.getSource();
                    ifF7.setCustomFilter(qFilter);
                    List<QFilter> filterList = new ArrayList<>(1);
                    filterList.add(qFilter);
                    beforeF7SelectEvent.setCustomQFilters(filterList);
                }
            }
        }

    }

    private void btnok() {
        List<EmrFilterItem> filterItems = new ArrayList<>(8);
        Map<String, EmrF7Result> dimSelect = getDimSelectCache();
        for (DynamicObject row : getModel().getEntryEntity(CTL_DATASET_FILTER_ENTRY)) {
            // Rows without a field are dropped, so blank rows never reach the parent.
            if (StringUtils.isEmpty(row.getString("dimension"))) {
                continue;
            }
            EmrFilterItem filterItem = new EmrFilterItem();
            filterItem.setNumber(row.getString("dimension"));
            filterItem.setLink(row.getString("link"));
            filterItem.setCondition(row.getString("condition"));
            filterItem.setValue(row.getString("value"));
            // 维度字段带成员选择结果
            filterItem.setEmrF7Result(dimSelect.get(filterItem.getNumber()));
            filterItem.setDim(filterItem.getEmrF7Result() != null);
            filterItems.add(filterItem);
        }
        // Data is handed back before the view closes, and the parent reads it in its close
        // callback.
        getView().returnDataToParent(JSON.toJSONString(filterItems));
        getView().close();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        if ("delete".equals(operateKey)) {
            DeleteEntry deleteEntry = (DeleteEntry) e.getSource();
            deleteEntry.getListFocusRow();
        }

    }

    /**
     * 设置成员
     */
    private void setDatasetFilterValue(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // Null return data means the picker was cancelled, and the row stays unchanged.
        if (returnData == null) {
            return;
        }
        int row = getModel().getEntryCurrentRowIndex(CTL_DATASET_FILTER_ENTRY);
        DynamicObject rowDyn = getModel().getEntryRowEntity(CTL_DATASET_FILTER_ENTRY, row);
        EmrF7Result f7Result = EmrF7ReturnResultHelper.getF7Result(returnData);
        // The row shows the member names, while the full selection is stored under this row's
        // field number for btnok.
        rowDyn.set("value", f7Result.getNameOfMembers());
        updateDimSelectCache(rowDyn.getString("dimension"), f7Result);
        setAllValueEnable();
        getView().updateView(CTL_DATASET_FILTER_ENTRY);
    }

    /**
     * 设置维度
     */
    private void setDatasetFilterDimension(PropertyChangedArgs e) {
        // The duplicate check runs first and may reset this row's field to null before the steps
        // below.
        checkDimensionChange(e);
        int row = getModel().getEntryCurrentRowIndex(CTL_DATASET_FILTER_ENTRY);
        DynamicObject rowSelectDy = getModel().getEntryRowEntity(CTL_DATASET_FILTER_ENTRY, row);
        // 删除该行之前设置好的值
        rowSelectDy.set("value", null);
        rowSelectDy.set("memberid", null);
        rowSelectDy.set("membernumber", null);
        // Copies the new field into dimensionnumber; after a duplicate reset this copies the
        // emptied field.
        rowSelectDy.set("dimensionnumber", rowSelectDy.getString("dimension"));
        setAllValueEnable();
        getView().updateView(CTL_DATASET_FILTER_ENTRY);
    }

    /**
     * 增加对维度重复设置的控制
     */
    private void checkDimensionChange(PropertyChangedArgs e) {
        int row = getModel().getEntryCurrentRowIndex(CTL_DATASET_FILTER_ENTRY);
        DynamicObject rowSelectDy = getModel().getEntryRowEntity(CTL_DATASET_FILTER_ENTRY, row);
        EntryGrid entryGrid = getView().getControl(CTL_DATASET_FILTER_ENTRY);
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is used. Example: row 0 has field "amount", and setting row
        // 1 to "amount" shows the tip and sets row 1's field back to null. Rows with no field are
        // skipped, so several blank rows never clash.
        Object newValue = changeSet[0].getNewValue();

        DynamicObjectCollection entryEntity = getModel().getEntryEntity(CTL_DATASET_FILTER_ENTRY);
        for (int i = 0; i < entryEntity.size(); i++) {
            if (row == i) {
            } else {
                DynamicObject rowDy = entryEntity.get(i);
                String rowDimension = rowDy.getString("dimension");
                if(StringUtils.isEmpty(rowDimension)) {
                   continue;
                }
                if (Objects.equals(newValue, rowDimension) ) {
                    getView().showTipNotification(
                            ResManager.loadKDString("筛选器中不允许出现重复的筛选字段。", "BizModelFilterEntryPlugin_0",
                                    "epm-far-formplugin"));
                    getModel().setValue("dimension", null, row);
                }
            }
        }
        // Pushes the edited rows back into the model's entry cache.
        getModel().updateEntryCache(entryEntity);
    }

    /**
     * 根据判断方式设置值
     */
    private void setDatasetFilterValueByCondition(PropertyChangedArgs e) {
        int row = getModel().getEntryCurrentRowIndex(CTL_DATASET_FILTER_ENTRY);
        DynamicObject rowDyn = getModel().getEntryRowEntity(CTL_DATASET_FILTER_ENTRY, row);
        // The new condition comes from the first change entry. The value is cleared on every
        // condition change, so the user must type or pick it again.
        String newCondition = (String)(e.getChangeSet()[0].getNewValue());
        setValueEnable(row, newCondition);
        //成员参数
        rowDyn.set("value", null);
        rowDyn.set("memberid", null);
        rowDyn.set("membernumber", null);
        setAllValueEnable();
        getView().updateView(CTL_DATASET_FILTER_ENTRY);
    }

}
