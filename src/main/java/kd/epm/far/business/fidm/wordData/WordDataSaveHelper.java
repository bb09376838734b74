/*
 * Stores and reads fidm_worddata rows of two kinds. saveModuleResetInput keeps a report chapter's
 * document and download url as a non-preview row and returns its id for the recomputation to refer
 * to. savePreview keeps the members a chapter was previewed with as a preview row, with the
 * dimensions as JSON, and gePreviewSaveResultByChapterId reads the newest preview row among given
 * chapters back into a PreviewSaveResult. Both writers stamp createtime, which the reader sorts
 * on.
 */
package kd.epm.far.business.fidm.wordData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.wordData.dto.PreviewSaveResult;
import kd.epm.far.business.fidm.wordData.dto.WordDataSaveDto;

/**
 * Documents the editor hands over for a computation (fidm_worddata: model, report, chapter, the
 * document "content", "downloadurl", and for previews "ispreview" with the members used,
 * "dimensions" as JSON).
 */
public class WordDataSaveHelper {

    public static final String ENTITY = "fidm_worddata";

    /** Keeps the document of a report chapter for its component recomputation; its id. */
    public static Long saveModuleResetInput(WordDataSaveDto<String> dto) {
        // A new row every call; earlier rows for the same chapter are kept, not overwritten.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("model", dto.getDmModelId());
        row.set("report", dto.getReportId());
        row.set("chapter", dto.getChapterId());
        // The generic save result is set as the row's content as it is.
        row.set("content", dto.getSaveResult());
        row.set("downloadurl", dto.getDownloadUrl());
        row.set("ispreview", false);
        row.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
        // Read after the save, so the caller gets the id the stored row holds.
        return row.getLong("id");
    }

    /** Keeps the members a chapter was previewed with. */
    public static void savePreview(Long dmModelId, Long chapterId, List<DimensionInfo> dimensionInfos) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("model", dmModelId);
        row.set("chapter", chapterId);
        row.set("ispreview", true);
        // Stored as JSON text so gePreviewSaveResultByChapterId can parse it back into
        // DimensionInfo objects.
        row.set("dimensions", JSON.toJSONString(dimensionInfos));
        row.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** The members of the last preview of one of the chapters; null when none was previewed. */
    public static PreviewSaveResult gePreviewSaveResultByChapterId(Long dmModelId, List<Long> chapterIds) {
        // Newest first by createtime, with the higher id first when two rows share a createtime,
        // so the first row is the latest preview across all the given chapters.
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query(ENTITY, "id,chapter,dimensions",
                new QFilter[]{new QFilter("model", "=", dmModelId), new QFilter("chapter", QCP.in, chapterIds),
                        new QFilter("ispreview", "=", true)}, "createtime desc,id desc"));
        if (rows.isEmpty()) {
            // No preview row for any of the chapters in this model gives null.
            return null;
        }
        PreviewSaveResult result = new PreviewSaveResult();
        // Only the newest row is used; the chapter it names may be any one of the given chapters.
        result.setChapterId(rows.get(0).getLong("chapter"));
        result.setDimensionInfos(JSON.parseArray(rows.get(0).getString("dimensions"), DimensionInfo.class));
        return result;
    }
}
