/*
 * Shows the progress of building vector data for the repository whose id arrives as the RepoId
 * custom parameter. On open it starts the progress bar and asks VectorGptServiceHelper for the
 * status: D shows failure and C shows success, both at 100 percent. Otherwise each progress-bar
 * poll in onProgress fetches status and percent and updates the icon, tip and bar. The page_status
 * cache key is set once a final status is reached, and later polls then return at once. The
 * rebuild button returns "rebuild" to the parent only when the status is C or D.
 */
package kd.epm.far.formplugin.common.model;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.far.formplugin.faranalysis.ai.vector.service.VectorGptServiceHelper;

public class VectorStatusPlugin extends AbstractFormPlugin implements RowClickEventListener, ProgresssListener {

    public static final String PROGRESSBARAP  = "progressbarap";

    public static final String labelStatus = "status";

    public static final String btn_repeat = "btn_repeat";

    public static final String btn_rebuild = "btn_rebuild";

    public static final String page_status = "page_status";

    private static final Log logger = LogFactory.getLog(VectorStatusPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        ProgressBar progressBar = this.getProgressBar();
        progressBar.addProgressListener(this);
        this.addClickListeners(new String[]{btn_rebuild, btn_repeat });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // All three icons are hidden, then the processing icon is shown at 5 percent until the
        // status is known.
        this.getView().setVisible(false, "success", "failed", "processing");
        ProgressBar progressBar = this.getProgressBar();
        progressBar.start();
        progressBar.setPercent(5);
        this.getView().setVisible(true, "processing");

        String vcStatus = VectorGptServiceHelper.getVcStatus(getRepoId());
        logger.info(String.format("VectorStatusPlugin === afterCreateNewData: %s", vcStatus));

        if ("D".equals(vcStatus))
        {
            this.updateStatusIcon("failed");
            // Setting page_status stops onProgress from polling over the final state.
            this.getView().getPageCache().put(page_status, "1");
            progressBar.setPercent(100);
            updateStatusTips( ResManager.loadKDString("处理失败，请稍后重试。",
                    "VectorStatusPlugin_2", "epm-far-formplugin", new Object[0]));
        }
        else if ("C".equals(vcStatus))
        {
            this.updateStatusIcon("success");
            this.getView().getPageCache().put(page_status, "1");
            progressBar.setPercent(100);

            updateStatusTips(VectorGptServiceHelper.getRepoStatusString("C"));
        }

    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Control c = (Control) evt.getSource();
        final String key = c.getKey();
        switch (key) {
            case btn_rebuild:
                String vcStatus = VectorGptServiceHelper.getVcStatus(getRepoId());
                // Any status other than C or D, null included, means a build is still running, so
                // rebuild is refused.
                if(!"C".equals(vcStatus) && !"D".equals(vcStatus)){
                    this.getView().showTipNotification(ResManager.loadKDString("任务正在处理中，请稍后再试。",
                            "VectorStatusPlugin_3", "epm-far-formplugin", new Object[0]));
                    return;
                }
                this.getView().returnDataToParent("rebuild");
                this.getView().close();
                break;
            default:

        }

    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        try {

            String statusPageCache = this.getView().getPageCache().get(page_status);
            // Any non-empty value means a final state was reached, so this poll leaves the icon,
            // tip and bar as they are.
            if (!StringUtils.isEmpty(statusPageCache)) {
                return;
            }

            updateStatusIcon("processing");
            Map<String, Object> statusAndProcess = VectorGptServiceHelper.getVcStatusAndProcess(getRepoId());

            Object status = statusAndProcess.get("status");

            logger.info(String.format("VectorStatusPlugin === process: %s", status));

            // A missing status entry throws in toString, and the catch then shows the failure tip.
            if ("D".equals(status.toString()) || "C".equals(status.toString())) {
                this.updateStatusIcon("D".equals(status.toString()) ? "failed" : "success");
                this.getView().getPageCache().put(page_status, "1");
            } else {
                // Removed for every non-final status, so polling continues.
                this.getView().getPageCache().remove(page_status);
            }

            String repoStatusString = VectorGptServiceHelper.getRepoStatusString(status.toString());

            updateStatusTips(repoStatusString);

            Object process = statusAndProcess.get("process");
            logger.info(String.format("VectorStatusPlugin === process: %s", process));
            if (process != null) {
                // The percent may be fractional text; for example "42.7" becomes 42, because
                // intValue truncates. Non-numeric text throws and lands in the catch.
                Float intP = Float.parseFloat(process.toString());

                progressEvent.setProgress(intP.intValue());

            }
        }
        catch (Exception e) {
            // On any error the bar is forced to 100 and page_status is set, so polling stops with
            // the failure tip; the icon is not switched to failed.
            progressEvent.setProgress(100);
            this.getView().getPageCache().put(page_status, "1");
            updateStatusTips(ResManager.loadKDString("处理失败，请稍后重试。",
                    "VectorStatusPlugin_2", "epm-far-formplugin", new Object[0]));
        }


    }


    private void updateStatusIcon(String processing) {
        this.getView().setVisible(false, "success", "failed", "processing");
        this.getView().setVisible(true, processing);
    }


    /**
     * 刷新状态
     * @param tipStr
     */
    public void updateStatusTips(String tipStr) {

        Label formalTip = (Label) this.getView().getControl(labelStatus);

        // An empty tip falls back to the processing text.
        formalTip.setText(StringUtils.isNotEmpty(tipStr) ? tipStr : ResManager.loadKDString("处理中...",
                "VectorStatusPlugin_1", "epm-far-formplugin", new Object[0]));

        this.getView().updateView();

    }

    private ProgressBar getProgressBar()
    {
        ProgressBar progressBar = (ProgressBar) this.getControl(PROGRESSBARAP);
        return progressBar;
    }

    public Long getRepoId() {
        // The cast is unchecked, so the parameter must be a Long. If the parameter is absent, this
        // returns null.
        return (Long) this.getView().getFormShowParameter().getCustomParam("RepoId");
    }
}
