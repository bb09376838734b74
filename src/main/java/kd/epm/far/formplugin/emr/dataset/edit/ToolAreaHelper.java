/*
 * Saves the dataset edit form. save gathers base info, data-range rows and display info from their
 * area helpers into one EditInfoDto. It checks that the page's model id matches the request and
 * runs the business checks, then opens the modal "fidm_dataset_info_emr" with the request and edit
 * data. The close callback uses that same form id as its key, so the plugin's closed-callback
 * handling receives the result under it.
 */
package kd.epm.far.formplugin.emr.dataset.edit;

import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.epm.far.business.emr.dataset.edit.EMRDatasetEditHelper;
import kd.epm.far.business.emr.dataset.edit.dto.EMRDatasetSaveInput;
import kd.epm.far.business.emr.dataset.edit.dto.EMRSaveRequest;
import kd.epm.far.business.emr.dataset.edit.dto.EditInfoDto;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.emr.dataset.EMRDatasetEditPlugin;

public class ToolAreaHelper {
    public static void registerListener(EMRDatasetEditPlugin plugin) {
    }

    public static void itemClick(EMRDatasetEditPlugin plugin, ItemClickEvent evt) {
    }

    public static void save(EMRDatasetEditPlugin plugin, EMRSaveRequest saveRequest) {

        EditInfoDto editDto = new EditInfoDto();
        editDto.setBaseInfo(BaseInfoAreaHelper.getData(plugin));
        editDto.setDataRangeRows(DataRangeAreaHelper.getList(plugin));
        editDto.setDisplayInfo(DisplayAreaHelper.getData(plugin));
        //校验id
        if(!Objects.equals(saveRequest.getDmModelId(), editDto.getBaseInfo().getDmModelId())){
            throw new KDBizException(ResManager.loadKDString("页面数据不匹配，请重新刷新页面。", "EMR_Dataset_17", "epm-far-business"));
        }

        //校验
        EMRDatasetEditHelper.checkBeforeSave(editDto);

        //设值数据集id
        if(LongUtil.isvalidLong(editDto.getBaseInfo().getDsId())){
            saveRequest.setDsId(editDto.getBaseInfo().getDsId());
        }
        //保存
        EMRDatasetSaveInput saveInput = new EMRDatasetSaveInput(saveRequest, editDto);
        FormShowParameter formShowParameter = DisclosureFormHelper.createFormParam(saveInput);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("fidm_dataset_info_emr");
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "fidm_dataset_info_emr"));
        plugin.getView().showForm(formShowParameter);
    }
}
