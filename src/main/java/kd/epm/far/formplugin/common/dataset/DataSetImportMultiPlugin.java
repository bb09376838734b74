/*
 * Imports multi-valued datasets into the disclosure model given by the "modelid" import option.
 * validateBillData checks each bill's number, name and formula entries, and getDbOld matches the
 * bill to an existing fidm_dataset of that model by number. New datasets get fixed defaults, while
 * existing ones keep their record; fill then sets name, modifier and modify time on both. After
 * the datasets are written, their formulas are saved to fidm_dataset_multivalue. On update, a
 * dataset's old formulas are deleted first, so the imported ones replace them.
 */
package kd.epm.far.formplugin.common.dataset;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.catalog.DatasetCatalogHelper;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.helper.ImportHelper;
import kd.epm.far.formplugin.common.imp.AbsCommonImport;
import kd.epm.far.formplugin.common.imp.ImportOperateType;

/**
 * 多值数据集导入：每行（fidm_dataset_multi）是当前体系的一个多值数据集及其公式分录，
 * 按编码匹配已有数据集，保存为 fidm_dataset 和它的公式 fidm_dataset_multivalue。
 */
public class DataSetImportMultiPlugin extends AbsCommonImport {

    private static final String ENTRY = "entryentity";

    private static final String MULTIVALUE = "fidm_dataset_multivalue";

    private long getModelId() {
        // The model id is read from the import options on every call rather than stored.
        return LongUtil.toLong(ctx.getOption().get("modelid"));
    }

    @Override
    protected Optional<String> validateBillData(ImportBillData bill) {
        JSONObject data = bill.getData();
        if (StringUtils.isEmpty(data.getString("number"))) {
            return Optional.of(ResManager.loadKDString("编码不能为空。", "DataSetImportMultiPlugin_0", "epm-far-formplugin"));
        }
        if (StringUtils.isEmpty(data.getString("name"))) {
            return Optional.of(ResManager.loadKDString("名称不能为空。", "DataSetImportMultiPlugin_1", "epm-far-formplugin"));
        }
        JSONArray formulas = data.getJSONArray(ENTRY);
        if (formulas == null || formulas.isEmpty()) {
            return Optional.of(ResManager.loadKDString("公式不能为空。", "DataSetImportMultiPlugin_2", "epm-far-formplugin"));
        }
        for (int i = 0; i < formulas.size(); i++) {
            JSONObject formula = formulas.getJSONObject(i);
            if (StringUtils.isEmpty(formula.getString("formulanumber")) || StringUtils.isEmpty(formula.getString("formulatext"))) {
                // Formula positions are counted from 1, so an empty second formula is reported as
                // "第2条".
                return Optional.of(String.format(ResManager.loadKDString("第%s条公式的编码或公式不能为空。", "DataSetImportMultiPlugin_3", "epm-far-formplugin"), i + 1));
            }
        }
        // 新增时编码不能已存在；覆盖时只覆盖多值数据集
        Optional<DynamicObject> old = this.getDbOld(bill);
        // An existing number is rejected on a NEW import. It is also rejected when the existing
        // dataset isn't multi-valued, so an override never turns another dataset type into this
        // one.
        if (old.isPresent() && (ImportHelper.getImportType(ctx) == ImportOperateType.NEW
                || !DataSetTypeEnum.MULTIPLE_VALUED.getType().equals(old.get().getString("type")))) {
            return Optional.of(ResManager.loadKDString("数据集编码已存在。", "DataSetImportMultiPlugin_4", "epm-far-formplugin"));
        }
        return Optional.empty();
    }

    @Override
    protected Optional<DynamicObject> getDbOld(ImportBillData bill) {
        // Numbers are matched only within the current model, so the same number in another model
        // is not a clash.
        QFilter filter = new QFilter("discmodel", "=", this.getModelId()).and("number", "=", bill.getData().getString("number"));
        return Optional.ofNullable(BusinessDataServiceHelper.loadSingle("fidm_dataset", new QFilter[]{filter}));
    }

    @Override
    protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
        return billDataList.stream().map(bill -> {
            DynamicObject dataset = BusinessDataServiceHelper.newDynamicObject("fidm_dataset");
            // The EXT_ID from the bill becomes the dataset id, and saveFormulas later uses it as
            // each formula's dataset link.
            dataset.set("id", bill.getData().get(EXT_ID));
            dataset.set("number", bill.getData().getString("number"));
            dataset.set("discmodel", this.getModelId());
            dataset.set("type", DataSetTypeEnum.MULTIPLE_VALUED.getType());
            // New datasets always get scope "1", status "1", chapterid 0 and the model's chapter
            // catalog root as their category.
            dataset.set("scope", "1");
            dataset.set("status", "1");
            dataset.set("category", DatasetCatalogHelper.getAndCreateChapterCatalogRoot(this.getModelId()).getLong("id"));
            dataset.set("creator", RequestContext.get().getCurrUserId());
            dataset.set("chapterid", 0L);
            return this.fill(dataset, bill);
        }).toArray(DynamicObject[]::new);
    }

    @Override
    protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
        // Updates reuse the loaded record, so only name, modifier and modify time change; type,
        // category and the other fields are kept.
        return billDataList.stream().map(bill -> this.fill((DynamicObject) bill.getData().get(EXT_EXISTING_RECORD), bill))
                .toArray(DynamicObject[]::new);
    }

    private DynamicObject fill(DynamicObject dataset, ImportBillData bill) {
        dataset.set("name", bill.getData().getString("name"));
        dataset.set("modifier", RequestContext.get().getCurrUserId());
        dataset.set("modifytime", new Date());
        return dataset;
    }

    @Override
    protected void batchInsertDBOpt(List<ImportBillData> billDataList) {
        // Datasets are written before their formulas, which refer to them.
        super.batchInsertDBOpt(billDataList);
        this.saveFormulas(billDataList);
    }

    @Override
    protected void batchUpdateDBOpt(List<ImportBillData> billDataList) {
        super.batchUpdateDBOpt(billDataList);
        List<Object> ids = billDataList.stream().map(bill -> bill.getData().get(EXT_ID)).collect(Collectors.toList());
        // Every old formula of the updated datasets is removed first, so the import replaces
        // formulas rather than merging them.
        DeleteServiceHelper.delete(MULTIVALUE, new QFilter[]{new QFilter("dataset", "in", ids)});
        this.saveFormulas(billDataList);
    }

    /**
     * 公式按导入顺序编号 desq（从1开始）。
     */
    private void saveFormulas(List<ImportBillData> billDataList) {
        List<DynamicObject> formulas = new ArrayList<>(16);
        for (ImportBillData bill : billDataList) {
            JSONArray rows = bill.getData().getJSONArray(ENTRY);
            // validateBillData rejects bills without entries, which is why rows is not
            // null-checked here.
            for (int i = 0; i < rows.size(); i++) {
                Map<String, Object> row = rows.getJSONObject(i);
                DynamicObject formula = BusinessDataServiceHelper.newDynamicObject(MULTIVALUE);
                formula.set("dataset", bill.getData().get(EXT_ID));
                formula.set("number", row.get("formulanumber"));
                formula.set("name", row.get("formulaname"));
                formula.set("formulatext", row.get("formulatext"));
                formula.set("formulatype", row.get("formulatype"));
                // desq restarts at 1 for each dataset; three formulas get 1, 2 and 3 in import
                // order.
                formula.set("desq", i + 1);
                formulas.add(formula);
            }
        }
        // All formulas of the batch are saved in a single call.
        SaveServiceHelper.save(formulas.toArray(new DynamicObject[0]));
    }
}
