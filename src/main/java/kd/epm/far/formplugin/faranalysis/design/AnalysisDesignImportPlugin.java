/*
 * Imports a board file in the export's layout: afterUpload remembers the uploaded temporary file,
 * and click parses it, rejects it if unreadable or if its board number is already used in the
 * model, then creates the board, chapters and components in one transaction. Every outcome,
 * success or failure, writes a far_analysisimportlog row through writeImportLog, which reads the
 * file name from the page cache. On success the new board id goes to the parent and the dialog
 * closes; on failure a tip is shown and the dialog stays open.
 */
package kd.epm.far.formplugin.faranalysis.design;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

/**
 * 分析看板导入：读取导出的看板文件（AnalysisDesignExportPlugin），在选中的分类下新建看板及其底稿、组件，
 * 每次导入记一条导入日志（far_analysisimportlog），成功后返回新看板id并关闭。
 */
public class AnalysisDesignImportPlugin extends AbstractBaseDMFormPlugin implements UploadListener {
    private static final String BTNOK = "btn_ok";
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";
    private static final String FILE_URL = "file_url";
    private static final String FILE_NAME = "file_name";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);
        // Registering here routes the panel's upload events to afterUpload.
        AttachmentPanel attach = (AttachmentPanel) this.getControl(ATTACHMENTPANELAP);
        attach.addUploadListener(this);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Each upload overwrites both keys, so only the last file is imported and named in the
        // log.
        for (Object object : evt.getUrls()) {
            this.getPageCache().put(FILE_URL, (String) ((Map) object).get("url"));
            this.getPageCache().put(FILE_NAME, (String) ((Map) object).get("name"));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!BTNOK.equals(((Button) evt.getSource()).getKey())) {
            return;
        }
        String fileUrl = this.getPageCache().get(FILE_URL);
        if (fileUrl == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先上传导入数据。", "AnalysisDesignImportPlugin_1", "epm-far-formplugin"));
            return;
        }
        JSONObject board;
        // Any read or parse failure is folded into null so it takes the same corrupt-file path as
        // a file without a number.
        try {
            board = JSON.parseObject(new String(DisclosureFileHelper.getFileBytes(fileUrl, true), StandardCharsets.UTF_8));
        } catch (Exception e) {
            board = null;
        }
        // A readable JSON object lacking a top-level number is also treated as corrupt; that log
        // row has no number or name.
        if (board == null || board.getString("number") == null) {
            String msg = ResManager.loadKDString("读取异常，文件已损坏，请检查。", "AnalysisDesignImportPlugin_2", "epm-far-formplugin");
            this.writeImportLog(null, null, msg);
            this.getView().showTipNotification(msg);
            return;
        }
        Long modelId = this.getFormCustomParam("dmmodelid");
        String number = board.getString("number");
        // Board numbers must be unique within the model; this check runs before the transaction,
        // so a clash writes only a failure log and creates nothing.
        if (QueryServiceHelper.exists("fidm_template", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)})) {
            String msg = String.format(ResManager.loadKDString("分析看板编码“%s”已存在。", "AnalysisDesignImportPlugin_4", "epm-far-formplugin"), number);
            this.writeImportLog(number, board.getString("name"), msg);
            this.getView().showTipNotification(msg);
            return;
        }
        Long templateId;
        // Board creation and the success log share one transaction, so a failure part way rolls
        // back every record made so far, the success log included.
        try (TXHandle tx = TX.required()) {
            try {
                templateId = this.importBoard(modelId, board);
                this.writeImportLog(number, board.getString("name"), null);
            } catch (Exception e) {
                // After marking rollback, the rethrow carries the error to the outer catch, which
                // turns it into a failure log and tip.
                tx.markRollback();
                throw e;
            }
        } catch (Exception e) {
            // This failure log is written after the handle has closed, outside the rolled back
            // work, so it is kept.
            String msg = ResManager.loadKDString("导入失败：", "AnalysisDesignImportPlugin_5", "epm-far-formplugin") + e.getMessage();
            this.writeImportLog(number, board.getString("name"), msg);
            this.getView().showTipNotification(msg);
            return;
        }
        this.returnDataToParent(templateId);
        this.getView().close();
    }

    /**
     * 新建看板（禁用状态，可直接进入设计），再按文件的底稿顺序新建底稿和组件
     */
    private Long importBoard(Long modelId, JSONObject board) {
        // The board is saved first so its id exists for the chapters that point to it.
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("fidm_template");
        template.set("number", board.getString("number"));
        template.set("name", board.getString("name"));
        template.set("description", board.getString("description"));
        template.set("model", modelId);
        template.set("templatecatalog", this.getFormCustomParam("templateCatalogId"));
        // Saved with status "0", the state the method comment describes.
        template.set("status", "0");
        template.set("creator", RequestContext.get().getCurrUserId());
        template.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{template});
        JSONArray chapters = board.getJSONArray("chapters");
        // A missing chapters array gives a board with no chapters rather than an error; a missing
        // modules array likewise gives an empty chapter.
        for (int i = 0; chapters != null && i < chapters.size(); i++) {
            JSONObject chapterObj = chapters.getJSONObject(i);
            DynamicObject chapter = BusinessDataServiceHelper.newDynamicObject("fidm_chapter");
            chapter.set("model", modelId);
            chapter.set("template", template.getLong("id"));
            chapter.set("number", chapterObj.getString("number"));
            chapter.set("name", chapterObj.getString("name"));
            JSONArray modules = chapterObj.getJSONArray("modules");
            for (int m = 0; modules != null && m < modules.size(); m++) {
                JSONObject moduleObj = modules.getJSONObject(m);
                // Each component is saved before its chapter so its id can go into the chapter's
                // entry row; e.g. a chapter with two modules saves two components, then the
                // chapter with two entry rows.
                DynamicObject module = BusinessDataServiceHelper.newDynamicObject("fidm_modulerepository");
                module.set("model", modelId);
                module.set("number", moduleObj.getString("number"));
                module.set("name", moduleObj.getString("name"));
                module.set("type", moduleObj.getString("type"));
                module.set("properties", moduleObj.getString("properties"));
                SaveServiceHelper.save(new DynamicObject[]{module});
                chapter.getDynamicObjectCollection("entryentity").addNew().set("module", module.getLong("id"));
            }
            SaveServiceHelper.save(new DynamicObject[]{chapter});
        }
        // The id read from the saved board is what click hands to the parent.
        return template.getLong("id");
    }

    /**
     * 导入日志：文件、看板编码名称、结果（1 成功，0 失败）及失败原因
     */
    private void writeImportLog(String number, String name, String failMsg) {
        // A log row is saved on every outcome; number and name are null when the file could not be
        // read.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("far_analysisimportlog");
        log.set("model", this.getFormCustomParam("dmmodelid"));
        log.set("filename", this.getPageCache().get(FILE_NAME));
        log.set("number", number);
        log.set("name", name);
        // A null message means success: the result is "1" then and "0" for any message.
        log.set("result", failMsg == null ? "1" : "0");
        log.set("message", failMsg);
        log.set("importer", RequestContext.get().getCurrUserId());
        log.set("importtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
