/*
 * Keeps the base-info part of a dataset edit form as a serialized BaseInfoAreaDto in the plugin's
 * page cache, under the key "BaseInfoAreaDto". init builds the edit info from the form input and
 * caches its base info. It then hands the same data-range rows to the range and display area
 * helpers. When the dataset-info dialog closes, the returned id is written into the cached object,
 * and getData reads it back for callers that need it to exist.
 */
package kd.epm.far.formplugin.emr.dataset.edit;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.util.StringUtils;
import kd.epm.far.business.emr.dataset.edit.EMRDatasetEditHelper;
import kd.epm.far.business.emr.dataset.edit.dto.BaseInfoAreaDto;
import kd.epm.far.business.emr.dataset.edit.dto.DataRangeRowDto;
import kd.epm.far.business.emr.dataset.edit.dto.DisplayInfoDto;
import kd.epm.far.business.emr.dataset.edit.dto.EMRDatasetEditFormInput;
import kd.epm.far.business.emr.dataset.edit.dto.EditInfoDto;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.emr.dataset.EMRDatasetEditPlugin;

public class BaseInfoAreaHelper {

    public static void registerListener(EMRDatasetEditPlugin plugin) {
    }

    public static void beforeF7Select(EMRDatasetEditPlugin plugin, BeforeF7SelectEvent evt) {
    }

    public static void propertyChanged(EMRDatasetEditPlugin plugin, PropertyChangedArgs e) {
    }

    /**
     * Only a return from the "fidm_dataset_info_emr" dialog is handled, matched ignoring case; an
     * id that LongUtil rejects, or an empty cache, leaves the cached data unchanged.
     */
    public static void closedCallBack(EMRDatasetEditPlugin plugin, ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if ("fidm_dataset_info_emr".equalsIgnoreCase(actionId)) {
            Object returnData = evt.getReturnData();
            Long dsId = TypeUtils.convertValueToLong(returnData);
            if (LongUtil.isvalidLong(dsId)) {
                BaseInfoAreaDto baseInfoAreaDto = getBaseData(plugin);
                if (baseInfoAreaDto != null) {
                    baseInfoAreaDto.setDsId(dsId);
                    // The cache holds only the serialized string, so the changed dsId counts only
                    // once it is written back here.
                    setBaseData(plugin, baseInfoAreaDto);
                }
            }
        }
    }

    public static void init(EMRDatasetEditPlugin plugin) {
        EMRDatasetEditFormInput formInput = plugin.getFormInputParam();
        EditInfoDto editInfoDto = EMRDatasetEditHelper.createEditInfoDto(formInput);
        init(plugin, editInfoDto);
    }

    /**
     * The base data is cached first; both area helpers then get the same rowDtoList, so the range
     * and display areas start from one row set.
     */
    private static void init(EMRDatasetEditPlugin plugin, EditInfoDto editInfoDto) {
        BaseInfoAreaDto infoDto = editInfoDto.getBaseInfo();
        List<DataRangeRowDto> rowDtoList = editInfoDto.getDataRangeRows();
        DisplayInfoDto displayInfoDto = editInfoDto.getDisplayInfo();
        setBaseData(plugin, infoDto);
        // 范围区
        DataRangeAreaHelper.init(plugin, infoDto, rowDtoList);
        // 展示区
        DisplayAreaHelper.init(plugin, displayInfoDto, rowDtoList);
    }

    /**
     * Returns null when nothing is cached or the stored string is empty; otherwise it deserializes
     * a new object on each call.
     */
    protected static BaseInfoAreaDto getBaseData(EMRDatasetEditPlugin plugin) {
        String data = plugin.getPageCache().get("BaseInfoAreaDto");
        if (StringUtils.isEmpty(data)) {
            return null;
        }
        return (BaseInfoAreaDto) plugin.deSerializedBytes(data);
    }

    protected static void setBaseData(EMRDatasetEditPlugin plugin, BaseInfoAreaDto baseInfoAreaDto) {
        // A null argument clears the entry, so getBaseData then returns null and getData throws.
        if (baseInfoAreaDto == null) {
            plugin.getPageCache().remove("BaseInfoAreaDto");
        }
        else {
            plugin.getPageCache().put("BaseInfoAreaDto", plugin.toByteSerialized(baseInfoAreaDto));
        }
    }

    /**
     * Unlike getBaseData this never returns null: an empty cache raises a KDBizException whose
     * localized message, keyed EMR_Plugin_01, asks the user to choose a system.
     */
    public static BaseInfoAreaDto getData(EMRDatasetEditPlugin plugin) {
        BaseInfoAreaDto baseInfoAreaDto = getBaseData(plugin);
        if (baseInfoAreaDto == null) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "EMR_Plugin_01", "epm-far-formplugin"));
        }
        return baseInfoAreaDto;
    }

}
