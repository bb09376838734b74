/*
 * Builds and reads page-cache entries that describe a disclosure model's dimensions for the
 * template edit form. initCache loads a model's dimensions once, keys each one as its lowercase
 * number plus "_f7", and stores several values in the page cache: an id map, a name-and-entity
 * map, the list of dimensions that may be dragged, and the model id and type. The getters
 * deserialize those entries and return an empty map when a key is missing or empty.
 * saveCacheDimMember snapshots the member chosen in each dimension field, so it depends on
 * initCache having run first. getDim2nameAndModelMemberBySave adds view ids from the F7 temp
 * members to that snapshot.
 */
package kd.epm.far.formplugin.disclosure.template.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;
import kd.epm.far.formplugin.common.helper.F7PluginHelper;

public class DiscTemplateEditPluginHelper {

    /**
     * BCM体系固定披露维度
     */
    public static final List<String> BCM_FIXEDDIM =
            Arrays.asList("Entity".toLowerCase(Locale.ENGLISH)+"_f7", "Year".toLowerCase(Locale.ENGLISH)+"_f7",
                    "Period".toLowerCase(Locale.ENGLISH)+"_f7", "Scenario".toLowerCase(Locale.ENGLISH)+"_f7");
    /**
     * EPM体系固定披露维度
     */
    public static final List<String> EPM_FIXEDDIM =
            Arrays.asList("Entity".toLowerCase(Locale.ENGLISH)+"_f7", "BudgetPeriod".toLowerCase(Locale.ENGLISH)+"_f7",
                    "Version".toLowerCase(Locale.ENGLISH)+"_f7");
    /**
     * EMRcb体系固定披露维度
     */
    public static final List<String> EMR_FIXEDDIM =Collections.emptyList();

    /**
     * Page-cache keys. PARAMDIMMAP and DIM2NAMEANDMODELMEMBER are written by their own save
     * methods, not by initCache.
     */
    private static final String PARAMDIMMAP = "paramDimName";

    private static final String DIMF7MAP = "dimf7map";
    private static final String DIM2NAMEANDMODEL = "dim2NameAndModel";
    private static final String REALMODELID = "realModelId";
    private static final String ALLOWABLEDRAG = "allowableDrag";

    private static final String MODELTYPE = "modelType";

    private static final String DIM2NAMEANDMODELMEMBER = "dim2NameAndModelMember";

    /**
     * Model id and type are stored as plain strings, while the maps and the list go through
     * plugin.toByteSerialized. All five keys are written in one put.
     */
    public static void initCache(AbstractBaseFormPlugin plugin, Long modelId, List<String> paramDim) {
        Map<String, Object> initCacheData = getInitCache(modelId, paramDim);
        Map<String, String> cache = new HashMap<>();
        cache.put(REALMODELID, initCacheData.get(REALMODELID).toString());
        cache.put(DIMF7MAP, plugin.toByteSerialized(initCacheData.get(DIMF7MAP)));
        cache.put(DIM2NAMEANDMODEL, plugin.toByteSerialized(initCacheData.get(DIM2NAMEANDMODEL)));
        cache.put(ALLOWABLEDRAG, plugin.toByteSerialized(initCacheData.get(ALLOWABLEDRAG)));
        cache.put(MODELTYPE, initCacheData.get(MODELTYPE).toString());

        plugin.getPageCache().put(cache);
    }

    /**
     * paramDim may be null; that changes which dimensions are draggable for models that are not
     * EB.
     */
    private static Map<String, Object> getInitCache(Long modelId, List<String> paramDim) {
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
        String modelType = modelStrategyEx.getModel().getModelInfo().getModelType();
        List<DimensionInfo> allDims = modelStrategyEx.getDim().getDimList();
        // The sort order carries into dim2NameAndModel because it is a LinkedHashMap; dimF7Map is
        // a HashMap and keeps no order.
        allDims = DimensionUtils.sortDimList(modelType, allDims);
        Map<String, Long> dimF7Map = new HashMap<>(allDims.size());
        Map<String, Pair<String,String>> dim2NameAndModel = new LinkedHashMap<>(allDims.size());
        List<String> allowableDrag = new ArrayList<>(10);

        for (DimensionInfo dim : allDims) {
            // For example, dimension number "Entity" becomes the key "entity_f7".
            String dimNumber = dim.getNumber().toLowerCase(Locale.ENGLISH)+"_f7";
            // The id is converted through its string form, so any id type whose toString is
            // numeric works.
            dimF7Map.put(dimNumber, Long.valueOf(dim.getId().toString()));
            dim2NameAndModel.put(dimNumber, Pair.onePair(dim.getName(), dim.getEntityName()));
            // For an EB model, every dimension is draggable except the EPM fixed ones.
            if (DisModelTypeEnum.EB.getType().equalsIgnoreCase(modelType)) {
                if (!EPM_FIXEDDIM.contains(dimNumber)) {
                    allowableDrag.add(dimNumber);
                }
            }else{
                // This branch covers every other model type, EMR included. With no paramDim, the
                // BCM fixed dimensions are not draggable.
                if (paramDim==null){
                    if (!BCM_FIXEDDIM.contains(dimNumber)) {
                        allowableDrag.add(dimNumber);
                    }
                }else {
                    // With paramDim given, a dimension is blocked only if it is both BCM-fixed and
                    // in paramDim. With paramDim ["entity_f7"], "entity_f7" is blocked but
                    // "year_f7" is still added.
                    if (!(BCM_FIXEDDIM.contains(dimNumber)&&paramDim.contains(dimNumber))){
                        allowableDrag.add(dimNumber);
                    }
                }
            }
        }
        Map<String, Object> cache = new HashMap<>();
        cache.put(REALMODELID, Long.toString(modelId));
        cache.put(DIMF7MAP, dimF7Map);
        cache.put(DIM2NAMEANDMODEL, dim2NameAndModel);
        cache.put(ALLOWABLEDRAG, allowableDrag);
        cache.put(MODELTYPE, modelType);
        return cache;
    }

    /**
     * 获取固定参数维度
     * @param modelType 模型类型
     * @return 参数维度
     */
    public static List<String> getDefaultDimList(String modelType) {
        // Starts from BCM, then switches to EPM for EB and to an empty list for EMR, so any other
        // type gets BCM. A new mutable copy is returned, so callers can change it without touching
        // the constants.
        List<String> paramDim = new ArrayList<>(DiscTemplateEditPluginHelper.BCM_FIXEDDIM);
        if (DisModelTypeEnum.EB.getType().equalsIgnoreCase(modelType) ){
            paramDim = new ArrayList<>(DiscTemplateEditPluginHelper.EPM_FIXEDDIM);
        } else if (DisModelTypeEnum.EMR.getType().equalsIgnoreCase(modelType) ){
            paramDim = new ArrayList<>(DiscTemplateEditPluginHelper.EMR_FIXEDDIM);
        }
        return paramDim;
    }

    /**
     * @param plugin
     * @return dim number_f7 -> dimension id
     */
    public static Map<String, Long> getDIF7Map(AbstractBaseFormPlugin plugin) {
        // A missing or empty cache value yields a new empty map, not null.
        String data = plugin.getPageCache().get(DIMF7MAP);
        if (StringUtils.isEmpty(data)) {
            return new LinkedHashMap<>(1);
        }
        Map<String, Long> f7DimMap= (Map<String, Long>) plugin.deSerializedBytes(data);
        return f7DimMap;
    }

    /**
     * @param plugin
     * @return dim number_f7 -> {id,name,number}
     */
    public static Map<String, Map<String, String>> getDim2nameAndModelMember(AbstractBaseFormPlugin plugin) {
        String data = plugin.getPageCache().get(DIM2NAMEANDMODELMEMBER);
        if (StringUtils.isEmpty(data)) {
            return new LinkedHashMap<>(1);
        }
        Map<String, Map<String, String>> dim2nameAndModelMember = (Map<String, Map<String, String>>) plugin.deSerializedBytes(data);
        return dim2nameAndModelMember;
    }

    /**
     * Returns the deserialized snapshot with "viewId" added. Only this returned copy is changed;
     * the page cache is not written back.
     */
    public static Map<String, Map<String, String>> getDim2nameAndModelMemberBySave(AbstractBaseFormPlugin plugin) {
        Map<String, Map<String, String>> dim2nameAndModelMember = getDim2nameAndModelMember(plugin);
        Map<String, DimMemberInfo> dimTempMap = F7PluginHelper.getTempMemberMap(plugin);
        for (Map.Entry<String, Map<String, String>> entry : dim2nameAndModelMember.entrySet()) {
            // Dimensions saved with no selected member have a null value and are skipped.
            if (entry.getValue()==null){
                continue;
            }
            Map<String, String> member = entry.getValue();
            Long memeberId = LongUtil.toLong(member.get("id"));
            DimMemberInfo tempMember = dimTempMap.get(entry.getKey());
            // The view id is copied only when the temp member is the same member as in the
            // snapshot and its view id is a valid long.
            if (tempMember!=null&&tempMember.getId().equals(memeberId)&&LongUtil.isvalidLong(tempMember.getViewId())){
                member.put("viewId", tempMember.getViewId().toString());
            }
        }
        return dim2nameAndModelMember;
    }

    /**
     * Iterates the keys cached by initCache. If that cache is empty, an empty snapshot is stored.
     */
    public static void saveCacheDimMember(AbstractBaseFormPlugin plugin) {
        Map<String, Map<String, String>> memberCacheList = new HashMap<>(2);
        Map<String, Pair<String,String>> dim2NameAndModel = getDim2NameAndModel(plugin);
        for (Map.Entry<String, Pair<String, String>> entry : dim2NameAndModel.entrySet()) {
            String  dimNumber = entry.getKey();
            // Each "_f7" key is also a field name on the form model, and its value is read as a
            // DynamicObject.
            DynamicObject dy = (DynamicObject)plugin.getView().getModel().getValue(dimNumber);
            if (dy==null){
                // The key is kept with a null value, so the snapshot still lists every dimension.
                memberCacheList.put(dimNumber, null);
                continue;
            }
            Map<String, String> memberMap = new HashMap<>(2);
            memberMap.put("id", dy.getString("id"));
            memberMap.put("name", dy.getString("name"));
            memberMap.put("number", dy.getString("number"));
            memberCacheList.put(dimNumber, memberMap);
        }

        // The whole snapshot is replaced each time this is called.
        plugin.getPageCache().put(DIM2NAMEANDMODELMEMBER, plugin.toByteSerialized(memberCacheList));
    }

    /**
     * @param plugin
     * @return dim number_f7 -> {name,entityName}
     */
    public static Map<String, Pair<String, String>> getDim2NameAndModel(AbstractBaseFormPlugin plugin) {
        String data = plugin.getPageCache().get(DIM2NAMEANDMODEL);
        if (StringUtils.isEmpty(data)) {
            return new LinkedHashMap<>(1);
        }
        Map<String, Pair<String, String>> dim2NameAndModel = (Map<String, Pair<String, String>>) plugin.deSerializedBytes(data);
        return dim2NameAndModel;
    }

    /**
     * 获取参数描述信息
     */
    public static Map<String, String> getParamDimMap(AbstractBaseFormPlugin plugin) {
        // The value comes only from saveParamDimMap, and an empty map is returned before it has
        // run.
        String data = plugin.getPageCache().get(PARAMDIMMAP);
        if (StringUtils.isEmpty(data)) {
            return new HashMap<>(1);
        }
        Map<String, String> paramDimMap = (Map<String, String>) plugin.deSerializedBytes(data);
        return paramDimMap;
    }

    public static void saveParamDimMap(AbstractBaseFormPlugin plugin, Map<String, String> paramDimMap) {
        // A null argument leaves the existing cached map in place, while an empty map does
        // overwrite it.
        if (paramDimMap==null){
            return;
        }

        plugin.getPageCache().put(PARAMDIMMAP, plugin.toByteSerialized(paramDimMap));
    }
}
