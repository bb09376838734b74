/*
 * Fills the form from an existing multi-valued dataset or leaves it empty. On OK it checks the
 * header and formula rows, then writes the dataset record and its formula records.
 * afterCreateNewData copies the number (except for a copy), the name and each stored formula, in
 * desq order, into the entry rows. save either creates a new dataset, or reloads the existing one
 * and deletes all its formulas before inserting the rows again. The edit state comes only from the
 * dataset_id and isCopy show parameters, which each helper reads afresh.
 */
package kd.epm.far.formplugin.common.dataset;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

/**
 * 多值数据集新增、编辑、复制（fidm_dataset_multivalue_n）：编码、名称和公式分录（编码、名称、类型、公式、取值的单值数据集），
 * 保存为体系（参数 dmmodelid）分类（参数 categoryid）下的 fidm_dataset（类型 "3"）和公式 fidm_dataset_multivalue，
 * 编辑时（参数 dataset_id，isCopy 为复制）带出已有数据；保存后把数据集id返回给数据集列表。
 */
public class DatasetMultiValueEditPlugin extends AbstractBaseFormPlugin {

    private static final String ENTRY = "entryentity";

    private static final String MULTIVALUE = "fidm_dataset_multivalue";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    /**
     * Model of the dataset: passed to the number check and set as discmodel of a new dataset.
     */
    private Long getDmModelId() {
        return LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("dmmodelid"));
    }

    private Long getDatasetId() {
        return LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("dataset_id"));
    }

    /**
     * Only a Boolean true counts; a missing parameter or the string "true" is not a copy.
     */
    private boolean isCopy() {
        return Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam("isCopy"));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long datasetId = this.getDatasetId();
        // Without a valid dataset id the dataset is new, and the form stays empty.
        if (!LongUtil.isValidLong(datasetId)) {
            return;
        }
        DynamicObject dataset = DatasetDataReader.getDataSet(datasetId);
        // A copy keeps the name and formulas but leaves the number blank, so a new number must be
        // entered.
        if (!this.isCopy()) {
            this.getModel().setValue("number", dataset.getString("number"));
        }
        this.getModel().setValue("name", dataset.getString("name"));
        // Sorting by desq brings the formulas back in the row order they were saved in.
        DynamicObjectCollection formulas = QueryServiceHelper.query(MULTIVALUE, "number,name,formulatype,formulatext,single.dataset",
                new QFilter[]{new QFilter("dataset", "=", datasetId)}, "desq");
        // Rows are created first so that index i addresses row i: three stored formulas fill rows
        // 0 to 2.
        this.getModel().batchCreateNewEntryRow(ENTRY, formulas.size());
        for (int i = 0; i < formulas.size(); i++) {
            DynamicObject formula = formulas.get(i);
            this.getModel().setValue("formulanumber", formula.getString("number"), i);
            this.getModel().setValue("formulaname", formula.getString("name"), i);
            this.getModel().setValue("formulatype", formula.getString("formulatype"), i);
            this.getModel().setValue("formulatext", formula.getString("formulatext"), i);
            // Only formulas with a valid source dataset id fill the dataset field; the others
            // leave it empty.
            if (LongUtil.isValidLong(formula.getLong("single.dataset"))) {
                this.getModel().setValue("dataset", formula.getLong("single.dataset"), i);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 只读数据集不能保存
        if ("true".equals(this.getView().getFormShowParameter().getCustomParam("dataset"))) {
            // The parameter is compared with the string "true", so a Boolean true passed under
            // "dataset" would not disable the button.
            this.getView().setEnable(false, "btnok");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            this.save();
        }
    }

    /**
     * Stops at the first failing check with a tip and writes nothing; records are saved only when
     * every check passes.
     */
    private void save() {
        String number = (String) this.getModel().getValue("number");
        Object name = this.getModel().getValue("name");
        // name is read as an Object and tested through its string form, so both null and "" fail.
        if (StringUtils.isEmpty(number) || name == null || StringUtils.isEmpty(name.toString())) {
            this.getView().showTipNotification(ResManager.loadKDString("编码和名称不能为空。", "DatasetMultiValueEditPlugin_0", "epm-far-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY);
        if (rows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("公式不能为空。", "DatasetMultiValueEditPlugin_1", "epm-far-formplugin", new Object[0]));
            return;
        }
        // Row numbers in the message are 1-based: an empty formula number at index 2 is reported
        // as formula 3.
        for (int i = 0; i < rows.size(); i++) {
            if (StringUtils.isEmpty(rows.get(i).getString("formulanumber")) || StringUtils.isEmpty(rows.get(i).getString("formulatext"))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s条公式的编码或公式不能为空。", "DatasetMultiValueEditPlugin_2", "epm-far-formplugin", new Object[0]), i + 1));
                return;
            }
        }
        // A copy is saved as new even though dataset_id is set.
        boolean isNew = !LongUtil.isValidLong(this.getDatasetId()) || this.isCopy();
        // A new dataset passes 0 as its own id; an edited one passes its stored id.
        DatasetServiceHelper.checkDatasetNumber(number, this.getDmModelId(), isNew ? 0L : this.getDatasetId());
        DynamicObject dataset;
        if (isNew) {
            dataset = BusinessDataServiceHelper.newDynamicObject("fidm_dataset");
            dataset.set("discmodel", this.getDmModelId());
            dataset.set("type", DataSetTypeEnum.MULTIPLE_VALUED.getType());
            dataset.set("scope", "1");
            dataset.set("status", "1");
            // Without a categoryid, as for a copy, the new dataset takes the category of the
            // dataset it was opened from.
            Object categoryId = this.getView().getFormShowParameter().getCustomParam("categoryid");
            dataset.set("category", categoryId == null ? DatasetDataReader.getDataSet(this.getDatasetId()).get("category.id") : categoryId);
            dataset.set("creator", RequestContext.get().getCurrUserId());
            dataset.set("chapterid", 0L);
        } else {
            // Editing replaces every formula: the old records are deleted here and all entry rows
            // are saved below as new records.
            dataset = BusinessDataServiceHelper.loadSingle(this.getDatasetId(), "fidm_dataset");
            DeleteServiceHelper.delete(MULTIVALUE, new QFilter[]{new QFilter("dataset", "=", this.getDatasetId())});
        }
        dataset.set("number", number);
        dataset.set("name", name.toString());
        dataset.set("modifier", RequestContext.get().getCurrUserId());
        dataset.set("modifytime", new Date());
        // The dataset is saved before the formulas, which then reference its primary key.
        SaveServiceHelper.save(new DynamicObject[]{dataset});
        // 公式按分录顺序编号 desq（从1开始）；取值的数据集记其来源 single
        List<DynamicObject> formulas = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            DynamicObject formula = BusinessDataServiceHelper.newDynamicObject(MULTIVALUE);
            formula.set("dataset", dataset.getPkValue());
            formula.set("number", row.getString("formulanumber"));
            formula.set("name", row.getString("formulaname"));
            formula.set("formulatype", row.getString("formulatype"));
            formula.set("formulatext", row.getString("formulatext"));
            formula.set("desq", i + 1);
            // The chosen source is mapped through getSingleDS, and single is set only when that
            // returns a record; a row with no source leaves single empty.
            DynamicObject source = row.getDynamicObject("dataset");
            DynamicObject single = source == null ? null : DatasetDataReader.getSingleDS(LongUtil.toLong(source.getPkValue()));
            if (single != null) {
                formula.set("single", single.getPkValue());
            }
            formulas.add(formula);
        }
        SaveServiceHelper.save(formulas.toArray(new DynamicObject[0]));
        // The parent gets the saved dataset's id as a string; for a copy this is the new record's
        // id.
        this.getView().returnDataToParent(String.valueOf(dataset.getPkValue()));
        this.getView().close();
    }
}
