/*
 * Base list plugin that opens a permission form inside a tab of the page and closes itself once
 * that form closes. showFromView fills the show parameters: the target container, the form id, a
 * page id from the page cache, a localized caption, an admin flag as "true" or "false", and a
 * no-permission tip for non-admins. Each subclass then adds its own parameters through
 * buildShowParameter. The close callback carries the action id "close", which closedCallBack
 * matches in order to close this view.
 */
package kd.epm.far.formplugin.common.perm;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.far.formplugin.common.base.list.ListFormParamBuilder;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseListPlugin;
import kd.epm.far.formplugin.common.dynamic.MainPage;

public abstract class CommonModelPermListPlugin extends AbstractBaseListPlugin implements MainPage {

    protected static final String FSP_FORMNAME_ASSIGNROLE = "formShowParam_formName_assignRole";

    protected static final String FSP_FORMNAME_ASSIGNPERM = "formShowParam_formName_assignPerm";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * 构造页面显示参数
     * @param bulid 显示参数bulider
     */
    protected abstract void buildShowParameter(ListFormParamBuilder bulid);

    protected abstract boolean isAdmin();

    protected void showFromView(String tab, String form) {
        // isAdmin decides two custom parameters: an admin gets "true" and a null tip, and anyone
        // else gets "false" and the localized no-permission message.
        boolean bSYS = isAdmin();
        String tip = bSYS ? null : ResManager.loadKDString("该用户不是体系管理员，无权限操作。",
            "ModelPermListPlugin_1", "epm-far-formplugin");
        String sSYS = bSYS ? "true" : "false";
        ListFormParamBuilder builder = (new ListFormParamBuilder())
            .showType(ShowType.InContainer)
            .targetKey(tab)
            .billFormId(form)
            .pageId(this.getPageIdAndCache(this.getPageCache(), form))
            .caption(ResManager.loadResFormat(ResManager.loadKDString("体系功能权限",
                "ModelPermListPlugin_0",
                "epm-far-formplugin", new Object[0]), "ModelPermListPlugin_0",
                "epm-far-formplugin", new Object[0])).hasRight(true)
            .customParam("FormShowParam_ShowForSpecialUser", sSYS)
            .customParam("formShowParm_show_unableInfo", tip)
            .closeCallBack(new CloseCallBack(this, "close"));
        // The subclass hook runs on the builder after all common settings are made and just before
        // build, so its additions go into the same parameter.
        this.buildShowParameter(builder);
        try {
            this.getView().showForm(builder.build());
        } catch (Exception e) {
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the "close" callback registered in showFromView closes this list view. Any other
        // action id is handled by super alone.
        if (closedCallBackEvent.getActionId().equals("close")) {
            this.getView().close();
        }
    }

}
