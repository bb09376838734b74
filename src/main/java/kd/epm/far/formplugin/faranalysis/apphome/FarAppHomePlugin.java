/*
 * Home-page plugin that stores, for each user in the app cache, the entity name of the page
 * currently shown in the workbench. Both tabSelected and afterCreateNewData write
 * getCurrentEntityName under the key user id plus "selectTab". afterCreateNewData also runs a
 * named compatibility upgrade each time the workbench is opened. getCurrentEntityName relies on
 * getBillFormIdFromLocal, which inspects the active sub-tab and falls back to "far_apphome" when
 * no form id is found.
 */
package kd.epm.far.formplugin.faranalysis.apphome;

import com.google.common.collect.Lists;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.epm.epbs.common.UpgradeServiceHelper;
import kd.epm.far.business.common.cache.AppCacheServiceHelper;

import org.apache.commons.lang.StringUtils;

public class FarAppHomePlugin extends BizAppHomePlugin {

    @Override
    public void tabSelected(TabSelectEvent event) {
        super.tabSelected(event);
        long currUserId = RequestContext.get().getCurrUserId();
        // For user id 123 the key is "123selectTab".
        AppCacheServiceHelper.put(currUserId + "selectTab", getCurrentEntityName());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long currUserId = RequestContext.get().getCurrUserId();
        AppCacheServiceHelper.put(currUserId + "selectTab", getCurrentEntityName());

        try {
            // 每次新打开工作台，都执行一次大文本的兼容升级
            UpgradeServiceHelper.batchExcuteUpgradeByAppHome("far", Lists.newArrayList("far_navigation_upgrade_20250919"));
        } catch (Throwable exception) {
            logger.error("The compatibility upgrade for the large text in Far failed.", exception);
        }
    }

    private String getCurrentEntityName() {
        // The id taken from the tab only chooses the branch; the returned value comes from
        // getBillFormId.
        if (StringUtils.isNotBlank(getBillFormIdFromLocal())) {
            return getBillFormId();
        }
        return "far_apphome";
    }

    private String getBillFormIdFromLocal() {
        String billFormId = null;
        // If the sub-tab control is missing, null is returned and the caller uses "far_apphome".
        Tab apptabs = (Tab) this.getView().getControl("_submaintab_");
        if (apptabs != null) {
            String currentTab = apptabs.getCurrentTab();
            if ("appmiantab".equals(currentTab)) {
                // The main tab yields an empty string, which the caller treats as blank.
                billFormId = "";
            } else {
                IFormView view = this.getView().getViewNoPlugin(currentTab);
                if (view == null) {
                    return billFormId;
                }
                // A list view gives its bill form id; other views read the "billFormId" custom
                // parameter, and a null from either path falls back to the view's own form id.
                if (view instanceof ListView) {
                    billFormId = ((ListView) view).getBillFormId();
                } else {
                    billFormId = (String) view.getFormShowParameter().getCustomParams().get("billFormId");
                }
                if (billFormId == null) {
                    billFormId = view.getFormShowParameter().getFormId();
                }
            }
        }
        return billFormId;
    }


}
