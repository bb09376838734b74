/*
 * Reads the "importtype" option of an import context and converts it to an ImportOperateType
 * through its code.
 */
package kd.epm.far.formplugin.common.helper;

import kd.bos.form.plugin.impt.ImportContext;
import kd.epm.far.formplugin.common.imp.ImportOperateType;

/**
 * Reads the settings of an import from its context.
 */
public class ImportHelper {

    /**
     * The import type the user chose (option "importtype": new, override, overridenew).
     */
    public static ImportOperateType getImportType(ImportContext ctx) {
        return ImportOperateType.codeOf((String) ctx.getOption().get("importtype"));
    }
}
