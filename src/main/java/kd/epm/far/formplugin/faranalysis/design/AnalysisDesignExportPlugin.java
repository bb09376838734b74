/*
 * Builds a board's export file: exportTemplate reads the board, checks it belongs to the model,
 * walks its chapter entry rows and each row's component, and writes the result as pretty-printed
 * UTF-8 JSON into the temporary file cache, returning a download link. AnalysisDesignImportPlugin
 * reads this same layout back.
 */
package kd.epm.far.formplugin.faranalysis.design;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The export of an analysis board of a model to a file: a JSON document with the board
 * (fidm_template: number, name, description), its chapters (fidm_chapter) and their components
 * (fidm_modulerepository: number, name, type, properties), offered as a download.
 */
public class AnalysisDesignExportPlugin {

    /**
     * Lifetime of the cached file in seconds, five minutes, passed to saveAsUrl.
     */
    private static final int TIMEOUT = 5 * 60;

    private final Long modelId;
    private final Long templateId;

    public AnalysisDesignExportPlugin(Long modelId, Long templateId) {
        this.modelId = modelId;
        this.templateId = templateId;
    }

    /** The download URL of the board's file ("number.json"). */
    public String exportTemplate() {
        // Both id and model must match, so a board id from another model yields no row and the
        // export stops with a business error.
        DynamicObject template = QueryServiceHelper.queryOne("fidm_template", "id,number,name,description",
                new QFilter[]{new QFilter("id", "=", templateId), new QFilter("model", "=", modelId)});
        if (template == null) {
            throw new KDBizException(ResManager.loadKDString("分析看板不存在或已被删除。", "AnalysisDesignExportPlugin_0", "epm-far-formplugin"));
        }
        JSONObject board = new JSONObject();
        board.put("number", template.getString("number"));
        board.put("name", template.getString("name"));
        board.put("description", template.getString("description"));
        List<JSONObject> chapters = new ArrayList<>();
        // The query returns one row per chapter entry, so a chapter with three components comes
        // back as three rows sharing one id.
        for (DynamicObject chapter : QueryServiceHelper.query("fidm_chapter", "id,number,name,entryentity.module", new QFilter[]{
                new QFilter("template", "=", templateId)})) {
            // A row joins the last chapter built only if its id matches, otherwise a new chapter
            // starts; merging therefore relies on a chapter's rows arriving next to each other.
            JSONObject chapterObj = chapters.isEmpty() || !chapter.getString("id").equals(chapters.get(chapters.size() - 1).getString("id"))
                    ? null : chapters.get(chapters.size() - 1);
            if (chapterObj == null) {
                chapterObj = new JSONObject();
                chapterObj.put("id", chapter.getString("id"));
                chapterObj.put("number", chapter.getString("number"));
                chapterObj.put("name", chapter.getString("name"));
                chapterObj.put("modules", new JSONArray());
                chapters.add(chapterObj);
            }
            // One query per row; a row whose component is missing adds nothing, leaving that
            // chapter with fewer modules.
            DynamicObject module = QueryServiceHelper.queryOne("fidm_modulerepository", "number,name,type,properties",
                    new QFilter[]{new QFilter("id", "=", chapter.getLong("entryentity.module"))});
            if (module != null) {
                JSONObject moduleObj = new JSONObject();
                moduleObj.put("number", module.getString("number"));
                moduleObj.put("name", module.getString("name"));
                moduleObj.put("type", module.getString("type"));
                moduleObj.put("properties", module.getString("properties"));
                chapterObj.getJSONArray("modules").add(moduleObj);
            }
        }
        // The chapter id was only needed for merging; removing it leaves the file without ids, and
        // import creates new records anyway.
        for (JSONObject chapter : chapters) {
            chapter.remove("id");
        }
        board.put("chapters", chapters);
        // The true flag pretty-prints the JSON, and UTF-8 matches how the import decodes the
        // bytes.
        byte[] content = JSON.toJSONString(board, true).getBytes(StandardCharsets.UTF_8);
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(template.getString("number") + ".json", new ByteArrayInputStream(content), TIMEOUT);
    }
}
