package kd.epm.far.business.common.thread;

/**
 * The thread pools of module calculation, sized by the module calculation setting (global
 * parameter FIDM08). Module calculation here runs each task when it is submitted, so no pool is
 * kept and a changed setting has nothing to resize.
 */
public class ThreadPoolExService {

    /**
     * Resizes the pools to the saved setting.
     */
    public static void resetConfig() {
    }
}
