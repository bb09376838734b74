/*
 * Cancels forms opened directly, for example by hyperlink, rather than from the application's own
 * pages, but only while the FIDM07 system setting is on. preOpenFormCheckAccess is meant to be
 * called from a plugin's pre-open handler.
 */
package kd.epm.far.formplugin.common.base;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.business.common.enums.ConfigsettingEnum;

public interface IFarCheckAccessFunction {


    /**
     * Checks in order: with the setting off, allow. fidm_roleorguser opens only with a mainPageId
     * parameter. A parent form id starting with fidm_, far_, cm_ or bcm_ is allowed. A list opens
     * only with at least one filter. Any other form whose event source is a FormShowParameter is
     * cancelled.
     */
    default void preOpenFormCheckAccess(PreOpenFormEventArgs e){
        // 系统参数开启后才进行权限校验
        if (!DMConfigServiceHelper.getBoolByNumber(ConfigsettingEnum.FIDM07.getNumber())) {
            return;
        }
        // 人员范围列表打开校验   主入口排除
        if(e.getFormShowParameter() != null && e.getFormShowParameter().getFormId().equalsIgnoreCase("fidm_roleorguser") ){
            if(e.getFormShowParameter().getCustomParam("mainPageId") == null){
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("不允许通过超链接直接打开页面。", "CheckAccessListPlugin_0", "epm-far-formplugin"));
                return;
            }
            else return;
        }
        //父窗口如果为主入口，判断为合法
        if(e.getFormShowParameter() != null && StringUtils.isNotEmpty(e.getFormShowParameter().getParentFormId())
                && (e.getFormShowParameter().getParentFormId().startsWith("fidm_")  ||  e.getFormShowParameter().getParentFormId().startsWith("far_")
                || e.getFormShowParameter().getParentFormId().startsWith("cm_") || e.getFormShowParameter().getParentFormId().startsWith("bcm_") )){
            return;
        }

        if(e.getFormShowParameter() instanceof ListShowParameter){
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            //判断过滤条件是否为空，为空不打开
            if(listShowParameter.getListFilterParameter() == null || listShowParameter.getListFilterParameter().getQFilters() == null || listShowParameter.getListFilterParameter().getQFilters().size() <= 0){
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("不允许通过超链接直接打开页面。", "CheckAccessListPlugin_0", "epm-far-formplugin"));
                return;
            }
        }else if( e.getSource() instanceof FormShowParameter ){
            //所有除主入口的单据都不显示，不可用
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("不允许通过超链接直接打开页面。", "CheckAccessListPlugin_0", "epm-far-formplugin"));
        }


    }
}
