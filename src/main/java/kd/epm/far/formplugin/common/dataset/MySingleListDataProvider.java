/*
 * Rewrites the "datasrctype" value of each listed dataset row so the list shows a finer source
 * type than the stored one. Each page comes from the base provider and is changed in place. Types
 * in DatasetUtil.DATASET_SOURCEFROM_LIST are kept. Merge-model rows and current-model rows on a CM
 * model become extend or dimension types, depending on whether a "fidm_dataset_single" row for the
 * dataset has a positive extendsmodelid. Report-model rows become the report dimension type, and
 * EB or RPT current-model rows are mapped from the model type. Each changed row may cost one or
 * more extra queries.
 */
package kd.epm.far.formplugin.common.dataset;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.far.enums.ModelSourceEnum;

class MySingleListDataProvider extends ListDataProvider {

    private static final String DATASRCTYPE = "datasrctype";
    private static final String DISCMODEL = "discmodel";
    private static final String EXTENDSMODELID = "extendsmodelid";

    @Override
    public DynamicObjectCollection getData(int startIndex, int pageSize) {
        // The page is fetched by the base provider first, so paging and filtering stay its job; an
        // empty page is returned as is.
        DynamicObjectCollection rows = super.getData(startIndex, pageSize);
        if (rows.isEmpty()) {
            return rows;
        }
        for (DynamicObject dynamicObject : rows) {
            String dataSrcType = dynamicObject.getString(DATASRCTYPE);
            // Source types in this list already read correctly and keep their stored value.
            if (DatasetUtil.DATASET_SOURCEFROM_LIST.contains(dataSrcType)) {
                continue;
            }
            // The dataset id read through the "dataset.id" path keys both the single-dataset
            // lookup and the "fidm_dataset" lookup below.
            Long datasetid = dynamicObject.getLong("dataset.id");
            if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(dataSrcType)) {
                //合并指标，要么老的单度量， 要么多度量（拓展模型数据）
                QFilter qfilter = new QFilter("dataset", QCP.equals, datasetid);
                // Any single-dataset row with extendsmodelid above 0 marks the dataset as built on
                // an extend model; with none, it is shown as dimension members.
                qfilter.and(new QFilter(EXTENDSMODELID, QCP.large_than, 0L));
                Boolean isExtendMode = QueryServiceHelper.exists("fidm_dataset_single", new QFilter[]{qfilter});
                if (isExtendMode) {
                    //拓展模型
                    dynamicObject.set(DATASRCTYPE, DataSrcTypeEnum.BCM_EXTEND.getType());
                } else {
                    //维度成员
                    dynamicObject.set(DATASRCTYPE, DataSrcTypeEnum.BCM_DIMENSION.getType());
                }
            } else if (DataSrcTypeEnum.RPT_MODEL.getType().equals(dataSrcType)) {
                if (!DataSrcTypeEnum.RPT_TEMPLATE.getType().equals(dataSrcType)) {
                    //维度成员
                    dynamicObject.set(DATASRCTYPE, DataSrcTypeEnum.RPT_DIMENSION.getType());
                }
            } else if (DataSrcTypeEnum.CURRENT_MODEL.getType().equals(dataSrcType)) {
                //本模型下，维度成员数据下
                QFilter IDFilter = new QFilter("id", QCP.equals, datasetid);
                // For current-model rows the model is not on the list row, so the dataset's
                // "discmodel" id is read to find the model and its type.
                DynamicObject object = QueryServiceHelper.queryOne("fidm_dataset", DISCMODEL, new QFilter[]{IDFilter});
                long dmModelId = object.getLong(DISCMODEL);
                ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
                ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
                String modelType = modelInfo.getModelType();
                // A CM model gets the same extend-or-dimension test as a merge-model row. A model
                // type other than CM, EB or RPT leaves the row's current-model type unchanged.
                if (ModelSourceEnum.CM.getType().equals(modelType)) {
                    QFilter datasetFilter = new QFilter("dataset", QCP.equals, datasetid);
                    datasetFilter.and(new QFilter(EXTENDSMODELID, QCP.large_than, 0L));
                    Boolean isExtendMode = QueryServiceHelper.exists("fidm_dataset_single", new QFilter[]{datasetFilter});
                    if (isExtendMode) {
                        //拓展模型
                        dynamicObject.set(DATASRCTYPE, DataSrcTypeEnum.BCM_EXTEND.getType());
                    } else {
                        //维度成员
                        dynamicObject.set(DATASRCTYPE, DataSrcTypeEnum.BCM_DIMENSION.getType());
                    }
                } else if (ModelSourceEnum.EB.getType().equals(modelType)) {
                    dynamicObject.set(DATASRCTYPE, DataSrcTypeEnum.EB_MODEL.getType());
                } else if (ModelSourceEnum.RPT.getType().equals(modelType)) {
                    dynamicObject.set(DATASRCTYPE, DataSrcTypeEnum.RPT_DIMENSION.getType());
                }
            }
        }
        // The same collection is returned, carrying the rewritten values.
        return rows;
    }
}
