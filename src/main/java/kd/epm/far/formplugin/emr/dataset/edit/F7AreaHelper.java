/*
 * Embeds the F7 selection sub-form "emr_f7_area" into the "f7area" container of the dataset edit
 * form. init takes the model and business-model ids from the base-info area. getFieldDimsInput
 * turns each dimension field of that model into one F7 item, and initF7Area opens the form in
 * place with the current page cache carried along.
 */
package kd.epm.far.formplugin.emr.dataset.edit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.far.business.common.model.extend.base.F7StyleEnum;
import kd.epm.far.business.emr.EMRFieldHelper;
import kd.epm.far.business.emr.dataset.edit.dto.BaseInfoAreaDto;
import kd.epm.far.business.emr.dto.EMRFieldDisplayInfo;
import kd.epm.far.business.emr.f7.dto.ModelExtendF7Input;
import kd.epm.far.business.emr.f7.dto.ModelExtendF7ItemInput;
import kd.epm.far.business.emr.f7.dto.ModelExtendInfo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.formplugin.emr.dataset.EMRDatasetEditPlugin;

public class F7AreaHelper {
    public static final String F7AREA = "f7area";
    public static void init(EMRDatasetEditPlugin plugin) {
        BaseInfoAreaDto baseInfoAreaDto = BaseInfoAreaHelper.getData(plugin);
        ModelExtendF7Input input = getFieldDimsInput(baseInfoAreaDto.getEmrModelId(), baseInfoAreaDto.getEmrBizmodelId());
        initF7Area(plugin, input);
    }

    protected static ModelExtendF7Input getFieldDimsInput(Long dmModelId, Long bizModelId) {
        //构造模型信息
        ModelExtendInfo modelExtendInfo = new ModelExtendInfo(dmModelId, bizModelId);
        // The dimension fields are looked up from the ids held by ModelExtendInfo, and the list is
        // also sized from them, so each field yields exactly one item.
        List<EMRFieldDisplayInfo> fieldDisplayInfos = EMRFieldHelper.getDimFields(modelExtendInfo.getModelId(), modelExtendInfo.getEmrBizModel());
        //构造数据项信息
        List<ModelExtendF7ItemInput> f7SingleItems = new ArrayList<>(fieldDisplayInfos.size());
        for (EMRFieldDisplayInfo field : fieldDisplayInfos) {
            // Each item takes the field's id and name, the flags true and false, an empty initial
            // list and the ReportList style. Every field gets the same settings.
            f7SingleItems.add(new ModelExtendF7ItemInput(field.getId(), field.getName(), true, false, new ArrayList<>(1),
                    F7StyleEnum.ReportList.getIndex()));
        }

        //构造入参
        return new ModelExtendF7Input(modelExtendInfo,
                f7SingleItems);
    }

    protected static void initF7Area(final EMRDatasetEditPlugin plugin, final ModelExtendF7Input input) {
        final FormShowParameter lsp = DisclosureFormHelper.createFormParam(input);
        lsp.setFormId("emr_f7_area");

        // The target key binds the sub-form to the "f7area" container control, and InContainer
        // makes it render inside that control rather than as a separate window.
        lsp.getOpenStyle().setTargetKey(F7AREA);
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        //新页面会丢失缓存,将当前页面的缓存传递过去
        lsp.setPageId(InteractivePageUtil.getPageIdAndCache(plugin.getPageCache(), lsp.getFormId(), true));
        plugin.getView().showForm(lsp);
    }
}
