/*
 * Starts a log parameter from an opened view, so that a dialog can log an action on the view's
 * behalf.
 */
package kd.epm.far.common.common.log.oplog;

import kd.bos.form.IFormView;

/**
 * Operation log parameters that a form leaves for the dialogs it opens.
 */
public class AnalysisOpLogUtil {

    /**
     * The log parameter of an action a dialog does for the view: the view's form and app, and the
     * description of the object that the view keeps in its page cache under the key, if any.
     */
    public static AnalysisOpLogParam getLogParamFromView(IFormView view, String key) {
        // The view's entity id serves as the form number.
        AnalysisOpLogParam param = new AnalysisOpLogParam().buildFormNumber(view.getEntityId()).buildAppId(view);
        String description = view.getPageCache().get(key);
        // For example, a page cache entry "M01" under the key gives one format parameter, "M01". A
        // missing entry leaves the format list empty rather than holding a null.
        return description == null ? param : param.buildFormatParams(new Object[]{description});
    }
}
