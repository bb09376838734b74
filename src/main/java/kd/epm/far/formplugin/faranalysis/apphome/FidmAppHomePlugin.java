/*
 * Extends the standard app home page: after its new-data setup it stores the current tab's entity
 * name in the app cache under the user id plus "selectTab". It then runs two named upgrade steps
 * for fidm; any failure is only logged, so the home page still opens.
 */
package kd.epm.far.formplugin.faranalysis.apphome;

import com.google.common.collect.Lists;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.mvc.list.ListView;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.epm.epbs.common.UpgradeServiceHelper;
import kd.epm.far.business.common.cache.AppCacheServiceHelper;

import org.apache.commons.lang.StringUtils;

public class FidmAppHomePlugin extends BizAppHomePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        long currUserId = RequestContext.get().getCurrUserId();
        // The key joins the numeric user id and "selectTab", so each user has one entry that is
        // overwritten each time the home page loads.
        AppCacheServiceHelper.put(currUserId+ "selectTab",getCurrentEntityName());
        // Throwable is caught so that even errors from the upgrade run leave the page usable.
        try {
            UpgradeServiceHelper.batchExcuteUpgradeByAppHome("fidm",
                    Lists.newArrayList(
                        "fidm_navigation_upgrade_20250919",
                        "fidm_gpt_upgrade_20250918"
                        ));
        } catch (Throwable exception) {
            logger.error("The compatibility upgrade for the large text in Fidm failed.", exception);
        }
    }


    private String getCurrentEntityName() {
        // A blank result, such as "" for the main tab or null, selects fidm_apphome; otherwise the
        // inherited getBillFormId value is returned.
        if (StringUtils.isNotBlank(getBillFormIdFromLocal())) {
            return getBillFormId();
        }else{
            return "fidm_apphome";
        }
    }

    private String getBillFormIdFromLocal(){
        String billFormId = null;
        // The lookup order for a sub tab is the list view's bill form id, then the billFormId
        // custom parameter, then the form id; with no tab control or no view for the tab the
        // result is null.
        Tab apptabs = (Tab) this.getView().getControl("_submaintab_");
        if (apptabs != null) {
            String currentTab = apptabs.getCurrentTab();
            if ("appmiantab".equals(currentTab)) {
                billFormId = "";
            } else {
                IFormView view = getView().getViewNoPlugin(currentTab);
                if (view == null) {
                    return billFormId;
                }
                if (view instanceof ListView) {
                    billFormId = ((ListView) view).getBillFormId();
                } else {
                    billFormId = (String) view.getFormShowParameter().getCustomParams().get("billFormId");
                }
                if(billFormId == null){
                    billFormId = view.getFormShowParameter().getFormId();
                }
            }

        }
        return billFormId;
    }
}
