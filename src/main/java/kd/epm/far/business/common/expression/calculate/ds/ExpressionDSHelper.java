/*
 * Reads the datasets of a disclosure model for use in expressions. getDatasets lists them from
 * fidm_dataset. getDatasetDtoById checks that a dataset belongs to the model, then builds its
 * calculation view with columns. getModelStrategyEx turns that view into a model strategy when the
 * data comes from a model. The last step depends on the second, because the strategy needs the
 * model type that getDatasetDtoById fills in.
 */
package kd.epm.far.business.common.expression.calculate.ds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.expression.dto.DataSetBaseVo;
import kd.epm.far.business.common.expression.dto.calc.DataSetCaclColumn;
import kd.epm.far.business.common.expression.dto.calc.DatasetCalcInfo;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.util.ResultInfoEx;
import kd.epm.far.common.common.util.LongUtil;

/**
 * The datasets of a model as expressions and filters use them: the list of them and each with its
 * columns.
 */
public class ExpressionDSHelper {

    /** The enabled datasets of a model, by number. */
    public static List<DataSetBaseVo> getDatasets(Long modelId) {
        List<DataSetBaseVo> list = new ArrayList<>();
        // Only rows of this model with status "1" are read, sorted by number; a model with none
        // gives an empty list, never null.
        for (DynamicObject row : QueryServiceHelper.query("fidm_dataset", "id,number,name,type", new QFilter[]{
                new QFilter("discmodel", "=", modelId), new QFilter("status", "=", "1")}, "number")) {
            list.add(new DataSetBaseVo(row.getString("id"), row.getString("number"), row.getString("name"), row.getString("type")));
        }
        return list;
    }

    /** A dataset of the model with its source and columns; a failure when the model has no such dataset. */
    public static ResultInfoEx<DatasetCalcInfo> getDatasetDtoById(Long modelId, Long datasetId) {
        DynamicObject dataset = DatasetDataReader.getDataSet(datasetId);
        // The model check runs before any DTO is built, so a dataset of another model is refused
        // with the same message as a missing one.
        if (dataset == null || dataset.getLong("discmodel.id") != modelId) {
            return ResultInfoEx.fail(ResManager.loadKDString("数据集不存在或已被删除。", "ExpressionDSHelper_0", "epm-far-business"));
        }
        DatasetDto dto = DatasetUtil.getSingleDataSetDto(datasetId);
        DatasetCalcInfo info = new DatasetCalcInfo();
        info.setId(datasetId);
        info.setNumber(dto.getNumber());
        info.setName(dto.getName());
        info.setType(dto.getType());
        info.setDataSrcType(dto.getDataSrcType());
        info.setDataSrcId(dto.getDataSrcId());
        // The model type is looked up only for a model source with a valid id; for other sources
        // it stays null, which getModelStrategyEx reads as "not a model".
        if (DataSrcTypeEnum.isModel(dto.getDataSrcType()) && LongUtil.isValidLong(dto.getDataSrcId())) {
            info.setModelType(DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId()).getType());
        }
        for (Map<String, Object> column : DatasetUtil.getColumnsByExpression(dto)) {
            DataSetCaclColumn calcColumn = new DataSetCaclColumn();
            // The column number serves as both id and number; String.valueOf turns a missing key
            // into the text "null", not a null value.
            calcColumn.setId(String.valueOf(column.get("number")));
            calcColumn.setNumber(String.valueOf(column.get("number")));
            calcColumn.setName(String.valueOf(column.get("name")));
            calcColumn.setType(String.valueOf(column.get("type")));
            // Source is kept null when absent, rather than becoming the text "null" as the fields
            // above would.
            calcColumn.setSource(column.get("source") == null ? null : String.valueOf(column.get("source")));
            info.getColumns().add(calcColumn);
        }
        return ResultInfoEx.success(info);
    }

    /** The source model of a dataset read from a model; null for other sources. */
    public static ModelStrategyEx getModelStrategyEx(DatasetCalcInfo info) {
        if (info.getModelType() == null || !LongUtil.isValidLong(info.getDataSrcId())) {
            return null;
        }
        return new ModelStrategyEx(info.getDataSrcId(), info.getModelType());
    }
}
