/*
 * Lists the source models of the consolidation or budget product that have no disclosure model
 * yet, creates the disclosure model of a picked one, and deletes a disabled disclosure model with
 * its dependent rows. A disclosure model row reuses the id of its source row, so an existence
 * check on fidm_model by that id tells whether a source is already taken. getList feeds the
 * choices that saveModel later receives as ModelDisplayInfo.
 */
package kd.epm.far.business.common.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.common.collect.ImmutableMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.model.dto.ModelDisplayInfo;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

/**
 * Creates a disclosure model from a model of a source product, and deletes one. The disclosure
 * model keeps the source model's id, number and name.
 */
public class ModelCreateHelper {

    /**
     * The source models by model type: consolidation (CM, "1") in bcm_model, budget (EB, "2") in epm_model.
     */
    private static final Map<String, String> SOURCES = ImmutableMap.of(DisModelTypeEnum.CM.getType(), "bcm_model", DisModelTypeEnum.EB.getType(), "epm_model");

    /**
     * The source models of the type that have no disclosure model yet.
     */
    public static List<ModelDisplayInfo> getList(String modelType) {
        List<ModelDisplayInfo> list = new ArrayList<>();
        // A model type outside SOURCES has no source entity and yields an empty list rather than
        // an error.
        String source = SOURCES.get(modelType);
        if (source == null) {
            return list;
        }
        // Sources come in number order, and each is checked against fidm_model by its id, one
        // existence query per source row.
        for (DynamicObject model : QueryServiceHelper.query(source, "id,number,name", null, "number")) {
            // Example: sources 101 and 102 where fidm_model already holds id 101 give a list with
            // 102 only.
            if (!QueryServiceHelper.exists("fidm_model", model.getLong("id"))) {
                list.add(new ModelDisplayInfo(model.getLong("id"), model.getString("number"), model.getString("name"), modelType));
            }
        }
        return list;
    }

    /**
     * Creates the enabled disclosure model of a source model, for the app (apptype "2" FAR, "1"
     * the others), by the user.
     */
    public static void saveModel(ApplicationTypeEnum app, ModelDisplayInfo source, long userId) {
        // Checked before the row is built because the disclosure model takes the source's id;
        // creating the same source twice fails with the model number in the message.
        if (QueryServiceHelper.exists("fidm_model", source.getId())) {
            throw new KDBizException(String.format(ResManager.loadKDString("体系%s已存在。", "ModelCreateHelper_0",
                    "epm-far-business"), source.getNumber()));
        }
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("fidm_model");
        model.set("id", source.getId());
        model.set("number", source.getNumber());
        model.set("name", source.getName());
        model.set("modeltype", source.getModeltype());
        // The source entity name is stored with the model; a type outside SOURCES stores null
        // here.
        model.set("modelsourcetype", SOURCES.get(source.getModeltype()));
        model.set("apptype", app == ApplicationTypeEnum.FAR ? "2" : "1");
        model.set("status", "1");
        model.set("creator", userId);
        model.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{model});
    }

    /**
     * Deletes a disabled disclosure model with its administrator records and the users' memory of it.
     */
    public static void deleteModel(ApplicationTypeEnum app, Long modelId) {
        // A missing model makes deletion do nothing instead of failing.
        DynamicObject model = QueryServiceHelper.queryOne("fidm_model", "number,status", new QFilter[]{new QFilter("id", "=", modelId)});
        if (model == null) {
            return;
        }
        // Only status "1" blocks deletion; any other value, null included, lets it go ahead.
        if ("1".equals(model.getString("status"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("体系%s已启用，不可删除。", "ModelCreateHelper_1",
                    "epm-far-business"), model.getString("number")));
        }
        // Administrator permission rows and user memory rows of the model are removed first, and
        // the model row itself last.
        DeleteServiceHelper.delete("bcm_modelperm", new QFilter[]{new QFilter("fidmmodel", "=", modelId)});
        DeleteServiceHelper.delete("far_usermemory", new QFilter[]{new QFilter("modelid", "=", modelId)});
        DeleteServiceHelper.delete("fidm_model", new QFilter[]{new QFilter("id", "=", modelId)});
    }
}
