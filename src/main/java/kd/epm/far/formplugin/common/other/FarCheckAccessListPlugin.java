/*
 * Runs the access check from IFarCheckAccessFunction before the list form opens. Any exception
 * from the check is logged and cancels the opening. The parent preOpenForm runs only when the
 * event is not cancelled, whether the cancel came from the check itself or from the exception
 * handling.
 */
package kd.epm.far.formplugin.common.other;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.epm.far.business.fidm.report.ReportChapterHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.formplugin.common.base.IFarCheckAccessFunction;

public class FarCheckAccessListPlugin extends AbstractListPlugin  implements IFarCheckAccessFunction {

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportChapterHelper.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        try {
            preOpenFormCheckAccess(e);
        }catch (Exception ex){
            logger.error("FarCheckAccessListPlugin preOpenFormCheckAccess fail", ex);
            e.setCancel(true);
        }

        if (!e.isCancel()) {
            super.preOpenForm(e);
        }
    }
}
