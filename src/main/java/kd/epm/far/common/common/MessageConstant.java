/*
 * Supplies prompt texts loaded through the platform's resource manager, each under its own key in
 * the epm-far-common resource project.
 */
package kd.epm.far.common.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * Messages shared by the far plug-ins.
 */
public class MessageConstant {

    /** A search for members started without a text. */
    public static String getMEMBER_NOINPUT() {
        // The keys MessageConstant_0 and MessageConstant_1 must stay unique within the project.
        return ResManager.loadKDString("请输入名称或编码。", "MessageConstant_0", "epm-far-common");
    }

    /** A search by name started without a text. */
    public static String getName_NOINPUT() {
        return ResManager.loadKDString("请输入名称。", "MessageConstant_1", "epm-far-common");
    }
}
