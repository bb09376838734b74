/*
 * Builds the input of a picker area for previewing a saved dataset. It loads the dataset's edited
 * content and keeps the range rows that take the current member. Each of those rows gets a picker
 * over the dataset's model and business model.
 */
package kd.epm.far.business.emr.dataset.preview;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.model.extend.base.F7StyleEnum;
import kd.epm.far.business.emr.dataset.edit.EMRDatasetEditHelper;
import kd.epm.far.business.emr.dataset.edit.dto.DataRangeRowDto;
import kd.epm.far.business.emr.dataset.edit.dto.EditInfoDto;
import kd.epm.far.business.emr.f7.dto.ModelExtendF7Input;
import kd.epm.far.business.emr.f7.dto.ModelExtendF7ItemInput;
import kd.epm.far.business.emr.f7.dto.ModelExtendInfo;

/**
 * The filters of an EMR dataset's preview.
 */
public class DatasetPreviewHelper {

    /** One member picker (several members, required) per range row that takes the current member. */
    public static ModelExtendF7Input getPreviewF7FiledInput(Long dsId) {
        EditInfoDto editInfo = EMRDatasetEditHelper.getModel(dsId, true);
        if (editInfo == null) {
            // Null content means the dataset could not be loaded, and this is reported as a
            // business error rather than as an empty picker list.
            throw new KDBizException(ResManager.loadKDString("数据集不存在或已被删除。", "EMR_Dataset_6", "epm-far-business"));
        }
        List<ModelExtendF7ItemInput> items = new ArrayList<>();
        for (DataRangeRowDto row : editInfo.getDataRangeRows()) {
            if (row.isDimVal()) {
                // Starts with no members picked and marked required, so members must be chosen
                // before previewing; rows with fixed members get no picker.
                items.add(new ModelExtendF7ItemInput(row.getFieldId(), row.getFieldName(), true, true, new ArrayList<>(1),
                        F7StyleEnum.ReportList.getIndex()));
            }
        }
        // Needs the content's base info to be set.
        return new ModelExtendF7Input(new ModelExtendInfo(editInfo.getBaseInfo().getEmrModelId(), editInfo.getBaseInfo().getEmrBizmodelId()), items);
    }
}
