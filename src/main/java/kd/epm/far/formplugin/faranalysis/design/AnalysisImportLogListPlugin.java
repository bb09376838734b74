/*
 * When the form's data is created, fills an entry grid with the import log rows of the model given
 * in the modelId parameter, newest first; each log value is copied to the row field of the same
 * name, and the importer is shown by the user's name.
 */
package kd.epm.far.formplugin.faranalysis.design;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

/**
 * 分析看板导入日志：列出当前体系（modelId）的导入记录，最近的在前
 */
public class AnalysisImportLogListPlugin extends AbstractBaseDMFormPlugin {
    private static final String ENTRY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The key here is modelId, while the import form logs under its dmmodelid parameter; both
        // must carry the same model for rows to appear.
        QFilter filter = new QFilter("model", "=", this.getFormCustomParam("modelId"));
        for (DynamicObject log : QueryServiceHelper.query("far_analysisimportlog", "filename,number,name,result,message,importer.name,importtime",
                new QFilter[]{filter}, "importtime desc")) {
            int row = this.getModel().createNewEntryRow(ENTRY);
            this.getModel().setValue("filename", log.getString("filename"), row);
            this.getModel().setValue("number", log.getString("number"), row);
            this.getModel().setValue("name", log.getString("name"), row);
            this.getModel().setValue("result", log.getString("result"), row);
            this.getModel().setValue("message", log.getString("message"), row);
            this.getModel().setValue("importer", log.getString("importer.name"), row);
            // The time is copied as the raw value, not as a string, keeping the field's date type.
            this.getModel().setValue("importtime", log.get("importtime"), row);
        }
    }
}
