/*
 * Drives copying one model object under a new number and name. openWindow reads the source's
 * number and name to prefill the modal copy dialog, passing a CopyFormParam as JSON, and asks for
 * a close callback with the dialog's id. copyData then checks the new number and name, loads the
 * source, rejects a number already used in the model and makes the copy, returning its id in a
 * CopyFormResult.
 */
package kd.epm.far.business.common.other;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.DisclosureCopyEnum;
import kd.epm.far.business.common.other.dto.CopyFormParam;
import kd.epm.far.business.common.other.dto.CopyFormResult;
import kd.epm.far.business.fidm.template.DisclosureTemplateCopyHelper;

/**
 * Copies an object of a model under a new number and name, with its entry rows and (a template) its chapters.
 */
public class GeneralCopyHepler {

    /** The copy dialog; the plug-in hears its id when it closes with the copy (CopyFormResult as JSON). */
    public static final String COPY_FORM = "fidm_data_copy";

    /**
     * Opens the copy dialog of an object of a kind, starting with the object's number and name.
     */
    public static void openWindow(IFormView view, IFormPlugin plugin, Long dmModelId, DisclosureCopyEnum type, Long sourceId, String title) {
        // The enum's type value is used both as the entity to query and as the param type that
        // copyData later loads from.
        CopyFormParam param = new CopyFormParam();
        param.setDmModelId(dmModelId);
        param.setType(type.getType());
        param.setSoucreId(sourceId);
        DynamicObject source = QueryServiceHelper.queryOne(type.getType(), "number,name", new QFilter[]{new QFilter("id", "=", sourceId)});
        // If the source is gone, the dialog still opens, with no initial number or name.
        if (source != null) {
            param.setInitNumber(source.getString("number"));
            param.setInitName(source.getString("name"));
        }
        openWindow(view, plugin, title, param);
    }

    /**
     * Opens the copy dialog (modal) with what to copy.
     */
    public static void openWindow(IFormView view, IFormPlugin plugin, String title, CopyFormParam param) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(COPY_FORM);
        showParameter.setCaption(title);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The dialog reads the whole parameter from this JSON custom param.
        showParameter.setCustomParam("formInputParam", JSON.toJSONString(param));
        // The close callback's action id is COPY_FORM, so the plug-in can tell this dialog's
        // result from others.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, COPY_FORM));
        view.showForm(showParameter);
    }

    /**
     * Copies the object the parameter names; the number must be new in the model. Null when the
     * object no longer exists.
     */
    public static CopyFormResult copyData(CopyFormParam input, String newNumber, String newName) {
        // Checked before any load, so blank input fails with a message even when the source no
        // longer exists.
        if (StringUtils.isBlank(newNumber) || StringUtils.isBlank(newName)) {
            throw new KDBizException(ResManager.loadKDString("请输入编码和名称。", "GeneralCopyHepler_0", "epm-far-business"));
        }
        String entity = input.getType();
        DynamicObject source = BusinessDataServiceHelper.loadSingle(input.getSoucreId(), entity);
        // A missing source returns null rather than throwing; callers must handle a null result.
        if (source == null) {
            return null;
        }
        // Uniqueness is scoped to the model, so the same number may exist in other models.
        if (QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("model", "=", input.getDmModelId()),
                new QFilter("number", "=", newNumber)})) {
            throw new KDBizException(ResManager.loadKDString("已存在相同编码的数据，请修改。", "GeneralCopyHepler_1", "epm-far-business"));
        }
        CopyFormResult result = new CopyFormResult();
        // The copy is made by DisclosureTemplateCopyHelper.copyTempalte, and the id it returns
        // becomes newId.
        result.setNewId(DisclosureTemplateCopyHelper.copyTempalte(source, newNumber, newName));
        return result;
    }
}
