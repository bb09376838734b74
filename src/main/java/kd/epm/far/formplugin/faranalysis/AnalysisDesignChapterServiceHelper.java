/*
 * Creates and looks up rows in `fidm_chapter` tied to a model and template pair. Callers can test
 * for a row with `isHavDefaultChapter` and create one with `initDefaultChapter` when it is
 * missing. `getDefaultChapterId` then fetches its id. The two lookups filter only on model and
 * template, not on the "DefaultChapter" number, so any chapter of that pair counts.
 */
package kd.epm.far.formplugin.faranalysis;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AnalysisDesignChapterServiceHelper {
	private static final String MODEL = "model";

	private static final String TEMPLATE = "template";

	/**
	 * @Param modelId
	 * @Param templateId
	 * @description 在fidm_chapter表中添加一个默认工作底稿
	 * @return Long
	 */

	public static Long initDefaultChapter(Long modelId, Long templateId) {
		DynamicObject chapter = BusinessDataServiceHelper.newDynamicObject("fidm_chapter");
		chapter.set(MODEL, modelId);
		chapter.set(TEMPLATE, templateId);
		chapter.set("number", "DefaultChapter");
		chapter.set("name", "DefaultChapter");
		// The id is read back from the same object after the save, which fills it in for the new
		// row.
		SaveServiceHelper.save(chapter.getDynamicObjectType(), new Object[]{chapter});
		return Objects.nonNull(chapter.getLong("id")) ? chapter.getLong("id") : null;
	}

	/**
	 * @Param modelId
	 * @Param templateId
	 * @description 判断fidm_chapter表中是否存在默认工作底稿
	 * @return boolean
	 */

	public static boolean isHavDefaultChapter(Long modelId, Long templateId) {
		// A null model or template id is queried as 0 rather than passed to the filter as null.
		QFilter filter = new QFilter(MODEL, "=", Objects.nonNull(modelId) ? modelId : 0);
		filter.and(TEMPLATE, "=", Objects.nonNull(templateId) ? templateId : 0);
		return QueryServiceHelper.exists("fidm_chapter", new QFilter[]{filter});
	}

	/**
	 * @Param modelId
	 * @Param templateId
	 * @description 根据表样ID和模型Id 查询出默认的工作底稿ID
	 * @return Long DefaultChapterID
	 */

	public static Long getDefaultChapterId(Long modelId, Long templateId) {
		QFilter filter = new QFilter(MODEL, "=", Objects.nonNull(modelId) ? modelId : 0);
		filter.and(TEMPLATE, "=", Objects.nonNull(templateId) ? templateId : 0);
		// `queryOne` yields one row even if several chapters share the pair, and there is no
		// ordering. With no match, the method returns 0L rather than null, e.g. model 5 and
		// template 9 with no chapter give 0.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("fidm_chapter", "id", new QFilter[]{filter});
		Long id = Objects.nonNull(dynamicObject) ? Long.valueOf(dynamicObject.getLong("id")) : null;
		return Objects.nonNull(id) ? id : 0L;
	}
}
