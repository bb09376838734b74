package kd.epm.far.business.common.thread;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.utils.StringUtils;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.business.common.config.dto.ModuleCalcSetting;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;

/**
 * The thread pools of module calculation, one per kind of report section. Their sizes follow the
 * saved module calculation setting (global parameter FIDM08).
 */
public class ThreadPoolExService {

    private static final ThreadPoolExecutor BCM_REPORT_SECTION = newPool(5);
    private static final ThreadPoolExecutor EB_REPORT_SECTION = newPool(5);
    private static final ThreadPoolExecutor EMR_REPORT_SECTION = newPool(5);
    private static final ThreadPoolExecutor OTHER = newPool(100);

    /**
     * Resizes the pools to the saved setting; without one they take the default sizes.
     */
    public static void resetConfig() {
        Map<String, Object> item = DMConfigServiceHelper.getItemByNumber(0L, "FIDM08");
        String configtext = item == null ? "" : item.get("configtext").toString();
        ModuleCalcSetting setting = StringUtils.isEmpty(configtext) ? new ModuleCalcSetting()
                : DisclosureJsonHelper.convert(configtext, ModuleCalcSetting.class);
        resize(BCM_REPORT_SECTION, setting.getBcmReportSection());
        resize(EB_REPORT_SECTION, setting.getEbReportSection());
        resize(EMR_REPORT_SECTION, setting.getEmrReportSection());
        resize(OTHER, setting.getOther());
    }

    private static ThreadPoolExecutor newPool(int size) {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(size, size, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /** A pool runs at least one calculation at a time. */
    private static void resize(ThreadPoolExecutor pool, int size) {
        size = Math.max(1, size);
        if (size > pool.getMaximumPoolSize()) {
            pool.setMaximumPoolSize(size);
            pool.setCorePoolSize(size);
        } else {
            pool.setCorePoolSize(size);
            pool.setMaximumPoolSize(size);
        }
    }
}
