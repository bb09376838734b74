package kd.epm.far.business.emr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.dto.ModelDisplayInfo;
import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;
import kd.epm.far.business.emr.dto.EMRBizModelInfo;

/**
 * Reads the EMR product's data: its models (epm_model) and their business models (emr_bizmodel:
 * model, number, name). The store is read each time, cached or not.
 */
public class EMRDataReader {

    private static final String BIZ_MODEL = "emr_bizmodel";

    /** The business models of a model, by number. */
    public static List<EMRBizModelInfo> getBizModels(Long modelId) {
        return query(new QFilter("model", "=", modelId));
    }

    /** The business model of an id; null when there is none. */
    public static EMRBizModelInfo getBizModel(Long bizModelId, boolean fromCache) {
        List<EMRBizModelInfo> list = query(new QFilter("id", "=", bizModelId));
        return list.isEmpty() ? null : list.get(0);
    }

    /** The business model of a number in a model; null when there is none. */
    public static EMRBizModelInfo getBizModelByNumber(Long modelId, String number, boolean fromCache) {
        List<EMRBizModelInfo> list = query(new QFilter("model", "=", modelId).and("number", "=", number));
        return list.isEmpty() ? null : list.get(0);
    }

    /** A model with one of its business models (by number) as the data set it is read by; null without the model. */
    public static ModelDisplayInfoEx getModelInfoEx(Long modelId, String bizModelNumber, boolean fromCache) {
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id,number,name", new QFilter[]{new QFilter("id", "=", modelId)});
        if (model == null) {
            return null;
        }
        ModelDisplayInfoEx info = new ModelDisplayInfoEx();
        info.setModelDisplayInfo(new ModelDisplayInfo(modelId, model.getString("number"), model.getString("name"), DisModelTypeEnum.EMR.getType()));
        info.setEbDataset(bizModelNumber);
        return info;
    }

    private static List<EMRBizModelInfo> query(QFilter filter) {
        List<EMRBizModelInfo> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(BIZ_MODEL, "id,number,name", new QFilter[]{filter}, "number")) {
            list.add(new EMRBizModelInfo(row.getLong("id"), row.getString("number"), row.getString("name")));
        }
        return list;
    }
}
