/*
 * Opens the AI assistant side bar on the root page with the sidebar already set to a given
 * process. It finds the root page id from the main view, or the parent view when there is no main
 * view. It builds a GaiInitConfig with the side switched on and locked, and looks up the
 * gai_process record whose number matches the task number. It then sends the page id and the JSON
 * config to the platform's GaiService.sideBarInit.
 */
package kd.epm.far.formplugin.faranalysis.ai;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.far.formplugin.faranalysis.ai.service.GaiInitConfig;

public class TaskServiceHelper {

    public static final String GAI_PROCESS_KEY = "gai_process";

    public static void sideBarInit(IFormView view, String taskNumber) {
        IFormView iFormView = view.getMainView();
        if (iFormView == null) {
            iFormView = view.getParentView();
        }
        String rootPageId = iFormView.getPageId();
        GaiInitConfig gaiInitConfig = new GaiInitConfig();
        gaiInitConfig.setSwitchSide(true);
        gaiInitConfig.setLockSide(true);
        //默认进来就聚焦到该任务编码对应的流程上
        QFilter[] filters = {new QFilter("number", "=", taskNumber)};
        // The lookup uses the cached loader. An unknown number stops here before any remote call.
        DynamicObject gaiProcess = BusinessDataServiceHelper.loadSingleFromCache(GAI_PROCESS_KEY, filters);
        if (gaiProcess == null) {
            throw new KDBizException("task_number is not exist");
        }
        long processId = gaiProcess.getLong("id");
        // The process id is sent as a string.
        gaiInitConfig.setSelectedProcessId(String.valueOf(processId));

        DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService",
                "sideBarInit", new Object[]{rootPageId, JSON.toJSONString(gaiInitConfig)});
    }
}
