/*
 * Relabels the source-type column of each list page row before display, using the dataset type,
 * the stored source type and, for some rows, extra queries. Multi-valued datasets get the
 * multi-value calculation label, and types in DATASET_SOURCEFROM_LIST are left alone. Merge model
 * rows are split by whether the dataset uses an extension model. Current-model rows are split by
 * the source system of their model. Values are set only on the returned in-memory rows; nothing
 * here saves them.
 */
package kd.epm.far.formplugin.common.dataset;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.business.far.enums.ModelSourceEnum;

class MyListDataProvider extends ListDataProvider {

    private final static String DATASRCTYPE = "datasrctype";
    private final static String DISCMODEL = "discmodel";
    private final static String EXTENDSMODELID = "extendsmodelid";

    /**
     * 按数据集类型和来源修正列表中显示的来源类型
     */
    @Override
    public DynamicObjectCollection getData(int startRow, int pageSize) {
        // An empty page is returned at once without running the loop.
        DynamicObjectCollection rows = super.getData(startRow, pageSize);
        if (rows.isEmpty()) {
            return rows;
        }
        // Each row is relabelled on its own; one row's result does not affect another's.
        for (DynamicObject dynamicObject : rows) {
            String dataSetType = dynamicObject.getString("type");
            if (DataSetTypeEnum.MULTIPLE_VALUED.getType().equals(dataSetType)) {
                // 汇总多值运算数据集
                dynamicObject.set(DATASRCTYPE, DataSrcTypeEnum.MULTI_VALUE_CACULATE.getType());
                continue;
            }
            String dataSrcType = dynamicObject.getString(DATASRCTYPE);
            // 列表内的来源类型无需转换，跳过
            if (!DatasetUtil.DATASET_SOURCEFROM_LIST.contains(dataSrcType)) {
                Long datasetid = dynamicObject.getLong("id");
                // 合并模型：按是否存在拓展模型区分
                if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(dataSrcType)) {
                    // A dataset counts as extension-based when any fidm_dataset_single row for it
                    // has an extendsmodelid above 0. This runs one existence query for each merge
                    // model row.
                    QFilter qfilter = new QFilter("dataset", "=", datasetid);
                    qfilter.and(new QFilter(EXTENDSMODELID, ">", 0L));
                    Boolean isExtendMode = QueryServiceHelper.exists("fidm_dataset_single", new QFilter[]{qfilter});
                    if (isExtendMode) {
                        dynamicObject.set(DATASRCTYPE, DataSrcTypeEnum.BCM_EXTEND.getType());
                    } else {
                        // 合并模型来源
                        dynamicObject.set(DATASRCTYPE, DataSrcTypeEnum.BCM_DIMENSION.getType());
                    }
                } else if (DataSrcTypeEnum.RPT_MODEL.getType().equals(dataSrcType)) {
                    // 报表系统业务模型
                    // 报表数据集只保留报表维度和模版来源
                    if (!DataSrcTypeEnum.RPT_TEMPLATE.getType().equals(dataSrcType)) {
                        dynamicObject.set(DATASRCTYPE, DataSrcTypeEnum.RPT_DIMENSION.getType());
                    }
                } else if (DataSrcTypeEnum.CURRENT_MODEL.getType().equals(dataSrcType)) {
                    // Each current-model row loads its dataset's discmodel and then that model's
                    // info, so it costs queries plus model loading. A model type other than CM, EB
                    // or RPT leaves the stored type unchanged.
                    QFilter IDFilter = new QFilter("id", "=", datasetid);
                    DynamicObject object = QueryServiceHelper.queryOne("fidm_dataset",DISCMODEL,new QFilter[] {IDFilter});
                    long dmModelId = object.getLong(DISCMODEL);
                    ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
                    ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
                    String modelType = modelInfo.getModelType();
                    if (ModelSourceEnum.CM.getType().equals(modelType)) {
                        // Consolidation models use the same extension test as merge model rows.
                        QFilter qfilter = new QFilter("dataset", "=", datasetid);
                        qfilter.and(new QFilter(EXTENDSMODELID, ">", 0L));
                        Boolean isExtendMode = QueryServiceHelper.exists("fidm_dataset_single", new QFilter[]{qfilter});
                        if (isExtendMode) {
                            dynamicObject.set(DATASRCTYPE, DataSrcTypeEnum.BCM_EXTEND.getType());
                        } else {
                            // 合并模型来源
                            dynamicObject.set(DATASRCTYPE, DataSrcTypeEnum.BCM_DIMENSION.getType());
                        }
                    } else if (ModelSourceEnum.EB.getType().equals(modelType)) {
                        dynamicObject.set(DATASRCTYPE, DataSrcTypeEnum.EB_MODEL.getType());
                    } else if (ModelSourceEnum.RPT.getType().equals(modelType)) {
                        // 报表系统业务模型
                        dynamicObject.set(DATASRCTYPE, DataSrcTypeEnum.RPT_DIMENSION.getType());
                    }
                }
            }
        }
        return rows;
    }
}
