/*
 * Handles the extra per-model options shown beside a disclosure model: an EB dataset for EB models
 * and an EMR business model for EMR models. createModelDisplayInfoEx reads the model and picks the
 * default option, createElements builds the one picker field the type needs, and
 * setElementDefaultValue fills that field. getBeforeF7Filter limits the picker to the model's own
 * records, and getPropertyChangedValue reads the user's pick back. The current choice is
 * serialized into the page cache under one fixed key, so each page cache holds a single
 * ModelDisplayInfoEx.
 */
package kd.epm.far.business.common.model.extend;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.page.model.BaseEditElement;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.dto.ModelDisplayInfo;
import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;
import kd.epm.far.business.common.model.extend.dto.ModelExtendControlItem;
import kd.epm.far.common.common.util.ObjectSerialUtil;

/**
 * The model extension control: the options a disclosure model offers beside the model itself (an
 * EB model reads its data per EB dataset of its EB model, epm_dataset: model, number, name), and
 * the model with its chosen options as a page keeps it.
 */
public class ModelExtendControlHelper {

    /**
     * One slot per page cache; a later write replaces the earlier value.
     */
    private static final String CACHE_KEY = "ModelExtendControlHelper_ModelDisplayInfoEx";

    /** The EB dataset option. */
    public static final String EBDATASET = "ebdataset";

    private static final String EB_DATASET_ENTITY = "epm_dataset";

    /** The EMR business model option (emr_bizmodel: model, number, name). */
    public static final String EMRBIZMODEL = "emrbizmodel";

    private static final String EMR_BIZMODEL_ENTITY = "emr_bizmodel";

    /**
     * Null when nothing has been stored yet or the value was removed.
     */
    public static ModelDisplayInfoEx getModelDisplayInfoEx(IPageCache cache) {
        String data = cache.get(CACHE_KEY);
        return data == null ? null : (ModelDisplayInfoEx) ObjectSerialUtil.deSerializedBytes(data);
    }

    /** Keeps the model info in the page cache; null forgets it. */
    public static void setModelDisplayInfoEx(IPageCache cache, ModelDisplayInfoEx info) {
        if (info == null) {
            cache.remove(CACHE_KEY);
        } else {
            cache.put(CACHE_KEY, ObjectSerialUtil.toByteSerialized(info));
        }
    }

    /** Takes the options of a change into the kept model info (or keeps the change when none is kept). */
    public static void setModelDisplayInfoExByInc(IPageCache cache, ModelDisplayInfoEx change) {
        // Merges rather than replaces: with a cached value, only the two option fields come from
        // change and the cached model stays. Example: cached EB model with dataset "A" plus a
        // change holding "B" leaves the same model with "B". A null option in change clears the
        // cached one. change must not be null once something is cached.
        ModelDisplayInfoEx info = getModelDisplayInfoEx(cache);
        if (info == null) {
            info = change;
        } else {
            info.setEbDataset(change.getEbDataset());
            info.setEmrBizModel(change.getEmrBizModel());
        }
        // Written back because the merged object must be serialized again before the cache
        // reflects it.
        setModelDisplayInfoEx(cache, info);
    }

    /** The model with its first options: an EB model starts on its first EB dataset, an EMR model on its first business model. */
    public static ModelDisplayInfoEx createModelDisplayInfoEx(Long modelId) {
        // modelId must name an existing fidm_model; queryOne gives null otherwise, and the
        // following getString calls would fail.
        DynamicObject model = QueryServiceHelper.queryOne("fidm_model", "number,name,modeltype", new QFilter[]{new QFilter("id", "=", modelId)});
        ModelDisplayInfoEx info = new ModelDisplayInfoEx();
        info.setModelDisplayInfo(new ModelDisplayInfo(modelId, model.getString("number"), model.getString("name"), model.getString("modeltype")));
        if (isEb(info.getModelDisplayInfo())) {
            // Ordered by number and limited to one row, so the default is the dataset with the
            // lowest number, e.g. "DS01" before "DS02". Its number is stored, not its id.
            DynamicObjectCollection datasets = QueryServiceHelper.query(EB_DATASET_ENTITY, "number", new QFilter[]{new QFilter("model", "=", modelId)}, "number", 1);
            // A model without datasets starts with no dataset rather than failing.
            info.setEbDataset(datasets.isEmpty() ? null : datasets.get(0).getString("number"));
        } else if (isEmr(info.getModelDisplayInfo())) {
            // Same lowest-number choice for business models, but here the id is stored, which
            // matches what the picker later yields.
            DynamicObjectCollection bizModels = QueryServiceHelper.query(EMR_BIZMODEL_ENTITY, "id", new QFilter[]{new QFilter("model", "=", modelId)}, "number", 1);
            info.setEmrBizModel(bizModels.isEmpty() ? null : bizModels.get(0).getLong("id"));
        }
        return info;
    }

    /** The option fields of the model: the EB dataset picker of an EB model, the business model picker of an EMR model; none for the others. */
    public static List<Element> createElements(ModelDisplayInfoEx info) {
        // Capacity 1 because at most one element is added; models that are neither EB nor EMR get
        // an empty list.
        List<Element> elements = new ArrayList<>(1);
        if (isEb(info.getModelDisplayInfo())) {
            elements.add(new BaseEditElement(EBDATASET, EB_DATASET_ENTITY));
        } else if (isEmr(info.getModelDisplayInfo())) {
            elements.add(new BaseEditElement(EMRBIZMODEL, EMR_BIZMODEL_ENTITY));
        }
        return elements;
    }

    /** Shows the model's options in their fields. Loading them is no change to tell of. */
    public static void setElementDefaultValue(ModelDisplayInfoEx info, List<Element> elements, AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        // beginInit/endInit wrap the setValue calls so they do not raise property-changed
        // handling. endInit must always follow, or the model stays in init mode.
        model.beginInit();
        for (Element element : elements) {
            if (EBDATASET.equals(element.getSign())) {
                // The field holds a base-data reference while the cache keeps a dataset number, so
                // the id is looked up by model and number. With no match, or a null number, the
                // field is cleared.
                DynamicObject dataset = QueryServiceHelper.queryOne(EB_DATASET_ENTITY, "id", new QFilter[]{
                        new QFilter("model", "=", info.getModelDisplayInfo().getId()), new QFilter("number", "=", info.getEbDataset())});
                model.setValue(EBDATASET, dataset == null ? null : dataset.get("id"));
            } else if (EMRBIZMODEL.equals(element.getSign())) {
                // The business model id is kept as is, so it goes straight into the field.
                model.setValue(EMRBIZMODEL, info.getEmrBizModel());
            }
        }
        model.endInit();
        // Pushes the values set during init to the client.
        plugin.getView().updateView();
    }

    /** The picker of an option offers the model's own: its EB datasets, its business models. */
    public static QFilter getBeforeF7Filter(ModelExtendControlItem item, ModelDisplayInfo model) {
        // Both option pickers are limited to records of this model, with signs matched ignoring
        // case. Any other sign gets null, which means no extra filter.
        return EBDATASET.equalsIgnoreCase(item.getF7Sign()) || EMRBIZMODEL.equalsIgnoreCase(item.getF7Sign()) ? new QFilter("model", "=", model.getId()) : null;
    }

    /** The model with the option that its field now holds. */
    public static ModelDisplayInfoEx getPropertyChangedValue(ModelExtendControlItem item, IDataModel model) {
        // Edits and returns the same object the item holds, so the item's display info changes
        // too.
        ModelDisplayInfoEx info = item.getDisplayInfo();
        if (EBDATASET.equalsIgnoreCase(item.getF7Sign())) {
            // The field yields the picked record or null. EB keeps the number and EMR keeps the
            // id, matching what createModelDisplayInfoEx writes, and a cleared field clears the
            // option.
            DynamicObject dataset = (DynamicObject) model.getValue(item.getF7Sign());
            info.setEbDataset(dataset == null ? null : dataset.getString("number"));
        } else if (EMRBIZMODEL.equalsIgnoreCase(item.getF7Sign())) {
            DynamicObject bizModel = (DynamicObject) model.getValue(item.getF7Sign());
            info.setEmrBizModel(bizModel == null ? null : bizModel.getLong("id"));
        }
        return info;
    }

    private static boolean isEb(ModelDisplayInfo model) {
        // The EB type must match modeltype exactly, including case.
        return DisModelTypeEnum.EB.getType().equals(model.getModeltype());
    }

    private static boolean isEmr(ModelDisplayInfo model) {
        // The EMR type is matched ignoring case.
        return DisModelTypeEnum.EMR.getType().equalsIgnoreCase(model.getModeltype());
    }
}
