/*
 * Builds the ordered column list of an EMR dataset from its saved or edited content, matching
 * field numbers against the business model's field beans from EMRFieldHelper. Text columns (type
 * "1") come first, in group-by order or else range-row order. The measure column (type "2") is
 * always added last, so the value column is always the final element.
 */
package kd.epm.far.business.emr.dataset.calc.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.far.business.emr.EMRFieldHelper;
import kd.epm.far.business.emr.dataset.calc.dto.DatasetCalcColumnDto;
import kd.epm.far.business.emr.dataset.edit.EMRDatasetEditHelper;
import kd.epm.far.business.emr.dataset.edit.dto.DataRangeRowDto;
import kd.epm.far.business.emr.dataset.edit.dto.EditInfoDto;
import kd.epm.far.business.emr.dto.EMRFieldDisplayInfo;
import kd.epm.far.business.far.enums.DataSetTypeEnum;

/**
 * The columns of an EMR dataset's result: a single-valued dataset has its measure only; a
 * multi-row one has its group-by fields (all range fields when it groups by none) and then its
 * measure.
 */
public class DatasetColumnHelper {

    /**
     * Loads the saved content through EMRDatasetEditHelper.getModel with the cache flag on. An
     * unknown or non-EMR dataset gives null, which yields an empty list.
     */
    public static List<DatasetCalcColumnDto> getColumnList(Long dsId) {
        return getColumnList(EMRDatasetEditHelper.getModel(dsId, true));
    }

    public static List<DatasetCalcColumnDto> getColumnList(EditInfoDto editInfo) {
        List<DatasetCalcColumnDto> columns = new ArrayList<>();
        if (editInfo == null) {
            return columns;
        }
        List<EMRFieldDisplayInfo> fields = EMRFieldHelper.getFieldBeans(editInfo.getBaseInfo().getEmrModelId(), editInfo.getBaseInfo().getEmrBizmodelId());
        String measure = editInfo.getDisplayInfo().getMeasure();
        // Any type other than single-valued gets the text columns, including a null type.
        if (!DataSetTypeEnum.SINGLE_VALUED.getType().equals(editInfo.getBaseInfo().getType())) {
            // The list is copied so that adding range fields or removing the measure never changes
            // the content's own group-by list.
            List<String> numbers = new ArrayList<>(editInfo.getDisplayInfo().getGroupbyList());
            if (numbers.isEmpty()) {
                editInfo.getDataRangeRows().stream().map(DataRangeRowDto::getFieldNumber).forEach(numbers::add);
            }
            // Keeps the measure from also showing as a text column. For example, range fields A, B
            // and M with measure M give A and B as text columns and M as the measure.
            numbers.remove(measure);
            for (String number : numbers) {
                EMRFieldDisplayInfo field = fields.stream().filter(f -> f.getNumber().equals(number)).findFirst().orElse(null);
                // Numbers with no matching field bean are skipped silently.
                if (field != null) {
                    columns.add(new DatasetCalcColumnDto(field.getId().toString(), field.getNumber(), field.getName(), "1"));
                }
            }
        }
        EMRFieldDisplayInfo measureField = fields.stream().filter(f -> f.getNumber().equals(measure)).findFirst().orElse(null);
        // A measure that is no field of the model, such as the amount field, uses its own number
        // as the id and a localized name.
        columns.add(measureField == null
                ? new DatasetCalcColumnDto(measure, measure, ResManager.loadKDString("金额", "EMR_Dataset_13", "epm-far-business"), "2")
                : new DatasetCalcColumnDto(measureField.getId().toString(), measure, measureField.getName(), "2"));
        return columns;
    }
}
