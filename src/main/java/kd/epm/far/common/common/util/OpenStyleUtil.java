/*
 * Sets how a child form opens: as a new main tab, under a chosen or inherited app.
 */
package kd.epm.far.common.common.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * How the far pages open their child forms.
 */
public class OpenStyleUtil {

    /**
     * Opens the form in a new tab of the main page, under the given app (the app of the opening
     * view when none is given).
     */
    public static void setRightOpenStyle4MainNewTabPage(FormShowParameter param, IFormView view, String appId) {
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // With a null appId, the child runs under the same app as the opening view; the view is
        // read only in that case.
        param.setAppId(appId != null ? appId : view.getFormShowParameter().getAppId());
    }
}
