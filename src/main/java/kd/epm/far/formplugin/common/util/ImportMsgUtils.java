/*
 * Holds the localized text that import messages start with when an import fails unexpectedly.
 */
package kd.epm.far.formplugin.common.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts of import messages.
 */
public class ImportMsgUtils {

    /**
     * Loads the text through ResManager under the key ImportMsgUtils_0 of the epm-far-formplugin
     * project, so each call returns it in the current user's language.
     */
    public static String unexpectedError() {
        return ResManager.loadKDString("导入出现意外错误：", "ImportMsgUtils_0", "epm-far-formplugin");
    }
}
