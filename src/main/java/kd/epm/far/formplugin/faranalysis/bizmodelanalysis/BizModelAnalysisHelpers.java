/*
 * Provides static lookups and cache writes for the business-model analysis forms: checking for and
 * creating the related fidm_model record, resolving a template's business model, and recording
 * page ids in a page-cache pool.
 */
package kd.epm.far.formplugin.faranalysis.bizmodelanalysis;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.DiscModelService;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

public class BizModelAnalysisHelpers {

    public static boolean existFidmModel(Long id) {
        return QueryServiceHelper.exists("fidm_model", id);
    }

    /**
     * Creates a record only when none exists for the id. It copies id, shownumber and name from
     * the epbs_model row with the same id into an EMR-type model owned by the current user.
     */
    public static void createRelatedModel(Long id) {
        if (!existFidmModel(id)) {
            DynamicObject sourceModel = QueryServiceHelper.queryOne("epbs_model", "id,shownumber,name",
                    new QFilter("id", "=", id).toArray());
            DynamicObject dmModel= DiscModelService.createDMModel(sourceModel,
                    ApplicationTypeEnum.EMR,DisModelTypeEnum.EMR.getType(),RequestContext.get().getCurrUserId());
            SaveServiceHelper.save(new DynamicObject[]{dmModel});
        }
    }


    public static Long getBizModelIdByTemplateId(Long templateId) {
        DynamicObject dy = QueryServiceHelper.queryOne("fidm_template_emr", "id,bizmodel",
                new QFilter("id", "=", templateId).toArray());
        // Returns 0 instead of null when no template row matches.
        return dy != null ? dy.getLong("bizmodel") : 0L;
    }

    /**
     * Keeps a JSON map under "pagePool" from page id to form id, and a repeated page id overwrites
     * its form id. pageId is returned unchanged.
     */
    public static String getPageIdAndCached(IPageCache pageCache, String formId, String pageId) {
        //设置父pageid的时候，缓存pagepool（使用id作为key，formid作为val）
        String cache = pageCache.get("pagePool");
        Map<String,String> map = new HashMap<>();
        if (cache!=null){
            map = (Map<String, String>) SerializationUtils.fromJsonString(cache, Map.class);
        }
        map.put(pageId,formId);
        pageCache.put("pagePool",SerializationUtils.toJsonString(map));
        return pageId;
    }
}
