/*
 * Static helpers behind the analysis designer, "my analysis" and theme analysis pages. They load
 * and save page, query and component configurations stored as JSON in chapter, module-repository,
 * my-analysis and theme-board records, and build the JSON the front end receives. A design session
 * starts in getDataInit, which reads stored modules through getQueryConfig or falls back to
 * defaults. It ends in save, which rewrites every chapter module in one transaction. Preview
 * requests go through previewDesign or openPreviewParamView: they either return the finished JSON
 * from previewResult or previewModuleResult at once, or open the far_preview_config modal and
 * return an empty string. Default members picked during preview are written back by the
 * save...DefaultParam methods, and dsF7Result and datasetFormulaResult turn a chosen dataset into
 * the property-panel payload.
 */
package kd.epm.far.formplugin.faranalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.dataset.dto.ColumnParamTypeEnum;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.dto.DatasetVarAndDim;
import kd.epm.far.business.common.dataset.filter.DatasetFilterHelper;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DmVariableTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.module.ModuleServiceHelper;
import kd.epm.far.business.far.enums.CardType;
import kd.epm.far.business.far.enums.DynamicControlSourceEnum;
import kd.epm.far.business.far.enums.ModuleEnum;
import kd.epm.far.business.far.enums.VariableTypeEnum;
import kd.epm.far.business.far.model.AnalysisDataHandler;
import kd.epm.far.business.fidm.module.DisclosureOldModuleHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.OpenStyleUtil;
import kd.epm.far.common.common.util.QFBuilder;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;
import kd.epm.far.formplugin.faranalysis.bizmodelanalysis.BizModelAnalysisHelpers;
import kd.epm.far.formplugin.faranalysis.components.AbstractCompoments;
import kd.epm.far.formplugin.faranalysis.components.ComponentsFactory;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisDesignVarsHelper;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisVariableHelper;

public class AnalysisServiceHelper {
    /**
     * Keys under which getResult groups plain variable values and dimension-variable objects
     * inside the member map it passes to previewResult; previewResult and previewThemeResult read
     * them back under the same keys, so both sides must change together.
     */
    public static final String VARINFO = "varinfo";
    public static final String VARTYPE = "vartype";
    public static final String DIMVARINFO = "dimvarinfo";
    /**
     * Key of the dimension and variable array inside every queryConfig JSON, shared by the
     * query-config readers and writers below.
     */
    public static final String DIMLIST = "dimList";
    public static final String DIMID = "dimid";
    /**
     * Lower-case dimension numbers that getDimList keeps for a new query config: the first list
     * when the model's modeltype is "1", the second when it is "2". getDimList compares them with
     * the lower-cased dimension number, so entries must stay lower case.
     */
    public static final List<String> BCM_FIXEDDIM = Arrays.asList("entity", "year", "period");
    public static final List<String> EPM_FIXEDDIM = Arrays.asList("entity", "budgetperiod", "version");

    /**
     * Creates the template's default chapter on demand: when none exists it is initialised first,
     * so the final lookup runs only after initialisation. previewSelect and previewWindow rely on
     * this.
     */
    public static Long getDefaultChapterId(Long dmModelId, Long templateId) {
        boolean havDefaultChapter = AnalysisDesignChapterServiceHelper.isHavDefaultChapter(dmModelId, templateId);
        if (!havDefaultChapter) {
            AnalysisDesignChapterServiceHelper.initDefaultChapter(dmModelId, templateId);
        }
        return AnalysisDesignChapterServiceHelper.getDefaultChapterId(dmModelId, templateId);
    }

    /**
     * 明细分析设计器初始化
     *
     * @param dmModelId
     * @param modelId
     * @param chapterId
     * @param isReset
     * @return
     */
    public static Object dataInit(Long dmModelId, Long modelId, Long chapterId, boolean isReset) {
        // Page config, query config and the component list come from the chapter record unless
        // isReset is set, in which case getDataInit falls back to defaults and an empty component
        // list.
        Map<String, Object> dataInit = getDataInit(dmModelId, modelId, chapterId, isReset);

        //获取本地全局或者局部变量
        List<Map<String, String>> localVarList = AnalysisVariableHelper.getChapterVariableList(dmModelId, chapterId);
        List<Map<String, String>> gbVarList = AnalysisVariableHelper.getGlobalVariableList(dmModelId);

        //变量整理合并统一处理格式
        List<Map<String, Object>> localNewVarList = AnalysisDesignVarsHelper.buildCommonVarParams(localVarList, dmModelId);
        // Local and global variables go through the same builder, so the designer receives both in
        // one common format.
        List<Map<String, Object>> gbNewVarList = AnalysisDesignVarsHelper.buildCommonVarParams(gbVarList, dmModelId);

        //本地或者全局数据集
        List<Map<String, String>> localDatasetList = DatasetServiceHelper.getChapterTreeList(dmModelId, chapterId, ApplicationTypeEnum.FAR.getAppnum());
        List<Map<String, String>> gbDatasetList = DatasetServiceHelper.getTreeList(dmModelId, ApplicationTypeEnum.FAR.getAppnum());

        //单F7维度基础数据
        List<Map<String, Object>> dimList = AnalysisSingleF7ServiceHelper.getDimList(dmModelId, modelId);
        //行业模板获取当前模型模块定义的枚举列表
        List<Map<String, Object>> moduleList = ModuleServiceHelper.getModuleList(dmModelId);

        // Merges the stored or default layout with the variable, dataset, dimension and module
        // lists and the current language tag into the designer's initial payload.
        return AnalysisDesignHelper.dataInit(dataInit.get("itemList"), dataInit.get("pageConfig"), dataInit.get("queryConfig"), gbNewVarList, localNewVarList, gbDatasetList, localDatasetList, dimList, moduleList, getI18n(), isReset, chapterId);
    }

    public static Map<String, Object> getDataInit(Long dmModelId, Long modelId, Long chapterId, boolean isReset) {

        // getQueryConfig fills realModules in place with every chapter module whose type is
        // neither page nor query config; with isReset it stays empty.
        List<JSONObject> realModules = Lists.newArrayListWithCapacity(1);
        Map<String, Object> config = getQueryConfig(isReset, chapterId, realModules);
        Object pageConfig = config.get("pageconfig");
        // A reset, or a chapter saved without a page module, yields no "pageconfig" entry, so a
        // default 1024×768 page config is built.
        if (Objects.isNull(pageConfig)) {
            pageConfig = getDefaultPageConfig();
        }

        Object queryConfig = config.get("queryconfig");
        // Without a stored query config a fresh one is built from the model's fixed dimensions. A
        // stored one is kept as it is, apart from the float-button default below.
        if (Objects.isNull(queryConfig)) {
            queryConfig = getDefaultQueryConfig(dmModelId, modelId);
        } else {
            JSONObject queryConfigObject = (JSONObject) queryConfig;
            queryConfigObject.getJSONArray(DIMLIST);
            //老数据中没有悬浮按钮默认为false
            JSONObject floatButtonObject = queryConfigObject.getJSONObject("floatButton");
            if (floatButtonObject != null) {
                if (floatButtonObject.getBoolean("hidden") == null) {
                    floatButtonObject.put("hidden", false);
                }
            }
        }
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(5);
        result.put("pageConfig", pageConfig);
        result.put("queryConfig", queryConfig);
        result.put("itemList", realModules);
        // chapterId is sent as a string, or as null when absent.
        result.put("chapterId", Objects.isNull(chapterId) ? null : chapterId.toString());
        return result;
    }

    /**
     * Sorts the chapter's module entries by the "type" inside each module's properties JSON. Page
     * and query configs go into the returned map under "pageconfig" and "queryconfig"; every other
     * module is appended to realModules in entry order. If several modules share the page or query
     * type, the last one wins. With isReset true nothing is loaded, and a chapter that is not
     * found has the same result: an empty map.
     */
    public static Map<String, Object> getQueryConfig(boolean isReset, Long chapterId, List<JSONObject> realModules) {
        Map<String, Object> config = Maps.newHashMapWithExpectedSize(2);
        if (!isReset) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("fidm_chapter", "entryentity.key, entryentity.module,entryentity.module.type,entryentity.module.number,entryentity.module.name,entryentity.module.properties", new QFilter("id", QCP.equals, chapterId).toArray());
            if (Objects.nonNull(dynamicObject)) {
                DynamicObjectCollection modules = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject m : modules) {
                    String jsonStr = m.getString("module.properties");
                    // Modules with empty properties are skipped rather than parsed, so they appear
                    // neither in the config map nor in realModules.
                    if (StringUtils.isEmpty(jsonStr)) {
                        continue;
                    }
                    JSONObject jsonObject = JSON.parseObject(jsonStr);
                    if (ModuleEnum.Analysis_PAGE.getNumber().equals(jsonObject.getString("type"))) {
                        config.put("pageconfig", jsonObject);
                    } else if (ModuleEnum.Analysis_QUERY.getNumber().equals(jsonObject.getString("type"))) {
                        config.put("queryconfig", jsonObject);
                    } else {
                        realModules.add(jsonObject);
                    }
                }
            }
        }
        return config;
    }

    /**
     * 获取模板中心模板组件JSON,重置查询配置
     *
     * @param dmModelId
     * @param modelId
     * @param moduleId
     * @param realModules
     * @return
     */
    public static JSONObject setItemListAndQueryConfig(Long dmModelId, Long modelId, Long moduleId, List<JSONObject> realModules) {
        // Loads the module from the repository by id. If it does not exist, realModules stays
        // unchanged and only the default query config is returned.
        DynamicObject moduleDy = BusinessDataServiceHelper.loadSingle(moduleId, "fidm_modulerepository");
        JSONObject queryConfig = null;
        if (Objects.nonNull(moduleDy)) {
            String moduleProperties = moduleDy.getString("properties");
            //qf列表数据转换为分析集成的JSON格式数据
            String type = moduleDy.getString("type");
            // Module types listed in FIDMCOMBOITEM are first converted to the new disclosure
            // format from id, name, number, parent catalog, type and properties, then reshaped by
            // the type-specific component into analysis JSON. A null conversion becomes an empty
            // string before reshaping.
            if (ModuleServiceHelper.FIDMCOMBOITEM.contains(type)) {
                AbstractCompoments compoments = ComponentsFactory.getInstance(moduleDy);
                Map<String, Object> moduleMap = new HashMap<>(2);
                moduleMap.put("id", moduleDy.getString("id"));
                moduleMap.put("name", moduleDy.getString("name"));
                moduleMap.put("number", moduleDy.getString("number"));
                moduleMap.put("parent", moduleDy.getString("catalog.id"));
                moduleMap.put("type", moduleDy.getString("type"));
                moduleMap.put("properties", moduleDy.getString("properties"));
                JSONObject moduleControl = DisclosureOldModuleHelper.converToNewVersion(dmModelId, 0L, moduleMap);
                moduleProperties = moduleControl == null ? "" : moduleControl.toJSONString();
                moduleProperties = compoments.changeToAnalysisProporties(moduleProperties, dmModelId, modelId, 0L);
            }

            try {
                // Properties starting with '[' hold several components, and each element is
                // appended; otherwise the whole string is one component. An empty string throws
                // here, and any exception leads to a second single-object parse in the catch
                // block.
                if (moduleProperties.charAt(0) == '[') {
                    JSONArray itemList = JSON.parseArray(moduleProperties);
                    for (Object o : itemList) {
                        realModules.add((JSONObject) o);
                    }
                } else {
                    realModules.add(JSON.parseObject(moduleProperties));
                }
            } catch (Exception e) {
                //JSON串模板中心直接引用组件的时候的后缀存在问题，先异常处理
                realModules.add(JSON.parseObject(moduleProperties));
            }
        }
        // queryConfig is not assigned above, so the result is a freshly generated default query
        // config whose dimList is replaced by an empty list.
        if (Objects.isNull(queryConfig)) {
            queryConfig = (JSONObject) getDefaultQueryConfig(dmModelId, modelId);
            queryConfig.put(DIMLIST, new ArrayList<>());
        }
        return queryConfig;
    }

    /**
     * 单F7从预览界面过来缓存缺省维度成员
     *
     * @param dmModelId      模型id
     * @param chapterId      章节模块查询维度配置章节
     * @param shortDimNumber 维度查询编码
     * @param memberMap      维度对外数据格式
     */
    public static boolean saveDesginDefaultParam(Long dmModelId, Long chapterId, String shortDimNumber, Map<String, Object> memberMap) {
        // The chapter must belong to dmModelId as well as match chapterId; otherwise false is
        // returned and nothing is written.
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", QCP.equals, chapterId);
        String colStr = "entryentity.key, entryentity.module,entryentity.module.id,entryentity.module.type,entryentity.module.number,entryentity.module.name,entryentity.module.properties";
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle("fidm_chapter", colStr, new QFilter[]{filter});

        if (Objects.isNull(chapter)) {
            return false;
        }
        DynamicObjectCollection anlysisList = chapter.getDynamicObjectCollection("entryentity");
        if (anlysisList.size() == 0) {
            return false;
        }
        // The query-config entry is found by the module's type column, not by the "type" inside
        // its JSON as in getQueryConfig. Only the first match returned by findAny is updated.
        DynamicObject anlysis = anlysisList.stream().filter(x -> ModuleEnum.Analysis_QUERY.getType().equals(x.getString("module.type"))).findAny().orElse(null);
        if (Objects.nonNull(anlysis)) {
            String queryConfigStr = anlysis.getString("module.properties");
            if (!StringUtils.isEmpty(queryConfigStr)) {
                JSONObject queryConfig = JSONObject.parseObject(queryConfigStr);
                if (Objects.nonNull(queryConfig.get(DIMLIST))) {
                    JSONArray dimListObject = queryConfig.getJSONArray(DIMLIST);
                    for (Object dim : dimListObject) {
                        JSONObject dimObject = (JSONObject) dim;
                        String shortNumber = dimObject.getString("shortNumber");
                        // Only the first dimension whose shortNumber matches is changed. An empty
                        // memberMap removes an existing "member" key; if no member existed, the
                        // empty map is stored. A non-empty map replaces the member. Example:
                        // shortNumber "entity", memberMap {} and stored member {id:1} gives the
                        // key removed.
                        if (Objects.nonNull(shortNumber) && shortNumber.equals(shortDimNumber)) {
                            if (memberMap.isEmpty() && Objects.nonNull(dimObject.get("member"))) {
                                dimObject.remove("member");
                            } else {
                                dimObject.put("member", memberMap);
                            }
                            break;
                        }
                    }
                    // 保存
                    try (TXHandle tx = TX.required()) {
                        try {
                            DynamicObject module;
                            module = BusinessDataServiceHelper.loadSingle("fidm_modulerepository",
                                    "id,type,number,name,properties", new QFilter[]{new QFilter("id", QCP.equals, anlysis.getLong("module.id"))});
                            module.set("properties", queryConfig.toJSONString());
                            SaveServiceHelper.save(new DynamicObject[]{module});
                        } catch (Exception e) {
                            tx.markRollback();
                            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
                        }
                    }
                    // true is returned whenever dimList was present and the save succeeded, even
                    // when no dimension matched shortDimNumber; the config is then saved
                    // unchanged.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 我的分析缺省数据参数加载
     *
     * @param dmModelId
     * @param modelId
     * @param myAnlysisId
     * @return
     */
    public static String getDataInitByMyAnlysis(Long dmModelId, Long modelId, Long myAnlysisId, boolean modelFilter) {
        // With modelFilter false the record is loaded by id alone and dmModelId is ignored; the
        // three-argument overload always filters by model as well.
        QFilter filter = new QFilter("id", QCP.equals, myAnlysisId);
        if (modelFilter) {
            filter.and("model", QCP.equals, dmModelId);
        }
        DynamicObject myAnlysis = QueryServiceHelper.queryOne("far_myanalysis", "viewdata,defaultparam", new QFilter[]{filter});
        if (Objects.nonNull(myAnlysis)) {
            String viewdataStr = myAnlysis.getString("viewdata");
            String defaultparamStr = myAnlysis.getString("defaultparam");
            Map<String, Object> dimMemberList = new HashMap<>(5);
            // defaultparam holds a JSON map from dimension short number to the chosen member. An
            // empty value leaves an empty map, so previewResult finds no missing members.
            if (!StringUtils.isEmpty(defaultparamStr)) {
                dimMemberList = SerializationUtils.fromJsonString(defaultparamStr, Map.class);
            }
            // previewResult applies those members to the stored viewdata and returns the finished
            // JSON string.
            return previewResult(viewdataStr, dimMemberList);
        }
        // When no record matches, the caller still receives valid JSON: default page and query
        // configs, an empty component list and the language tag.
        Map<String, Object> result = new HashMap<>(5);
        List<JSONObject> realModules = new ArrayList<>();
        result.put("pageConfig", getDefaultPageConfig());
        result.put("queryConfig", getDefaultQueryConfig(dmModelId, modelId));
        result.put("itemList", realModules);
        result.put("i18n", getI18n());
        return JSON.toJSONString(result);
    }

    public static String getDataInitByMyAnlysis(Long dmModelId, Long modelId, Long myAnlysisId) {
        return getDataInitByMyAnlysis(dmModelId, modelId, myAnlysisId, true);
    }

    /**
     * 单F7从预览界面过来缓存缺省维度成员
     *
     * @param dmModelId      模型id
     * @param myAnlysisId    我的分析id
     * @param shortDimNumber 维度查询编码
     * @param memberMap      维度对外数据格式
     */
    public static boolean saveMyAnlysisDefaultParam(Long dmModelId, Long myAnlysisId, String shortDimNumber, Map<String, Object> memberMap) {
        // Unlike saveDesginDefaultParam, only a short number that already exists as a key in
        // defaultparam is overwritten. An unknown key or empty defaultparam returns false and
        // saves nothing. Example: defaultparam {"entity":null} with shortDimNumber "entity" is
        // replaced, saved and returns true; with shortDimNumber "year" it returns false.
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", QCP.equals, myAnlysisId);
        DynamicObject myAnlysis = BusinessDataServiceHelper.loadSingle("far_myanalysis", "id,defaultparam", new QFilter[]{filter});
        if (Objects.nonNull(myAnlysis)) {
            String defaultparamStr = myAnlysis.getString("defaultparam");
            Map<String, Object> dimMemberList = new HashMap<>(5);
            if (!StringUtils.isEmpty(defaultparamStr)) {
                dimMemberList = SerializationUtils.fromJsonString(defaultparamStr, Map.class);
                if (dimMemberList.containsKey(shortDimNumber)) {
                    dimMemberList.put(shortDimNumber, memberMap);
                    myAnlysis.set("defaultparam", SerializationUtils.toJsonString(dimMemberList));
                    SaveServiceHelper.save(new DynamicObject[]{myAnlysis});
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断主题分析数据是否存在。
     *
     * @param dmModelId
     * @param themeAnlysisId
     * @return
     */
    public static boolean isExistThemeData(Long dmModelId, Long themeAnlysisId) {
        // The theme counts as existing only if it also belongs to dmModelId.
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", QCP.equals, themeAnlysisId);
        return Objects.nonNull(QueryServiceHelper.queryOne("far_themeanalysis", "id", new QFilter[]{filter}));
    }

    /**
     * 判断我的分析主题是否存在。
     *
     * @param dmModelId
     * @param myAnlysisId
     * @return
     */
    public static boolean isExistMyAnalysisData(Long dmModelId, Long myAnlysisId) {
        // The record counts as existing only if it also belongs to dmModelId.
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", QCP.equals, myAnlysisId);
        return Objects.nonNull(QueryServiceHelper.queryOne("far_myanalysis", "id", new QFilter[]{filter}));
    }

    /**
     * 根据主题分析id 获取主题信息、看板列表和当前看板
     *
     * @param dmModelId
     * @param themeAnlysisId
     * @param boardId
     * @param isEmr
     * @return
     */
    private static Map<String, Object> getThemeData(Long dmModelId, Long themeAnlysisId, String boardId, boolean isEmr) {
        // Result keys: id, number, name, description and viewdata of the theme (only when it is
        // found); pageList of boards in "sequence" order; currentPage when at least one board
        // exists.
        Map<String, Object> result = new HashMap<>(6);
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", QCP.equals, themeAnlysisId);
        DynamicObject themeAnlysis = QueryServiceHelper.queryOne("far_themeanalysis", "id,number,name,description,viewdata", new QFilter[]{filter});
        if (Objects.nonNull(themeAnlysis)) {
            result.put("id", themeAnlysis.getString("id"));
            result.put("number", themeAnlysis.getString("number"));
            result.put("name", themeAnlysis.getString("name"));
            result.put("description", themeAnlysis.getString("description"));
            result.put("viewdata", themeAnlysis.getString("viewdata"));
        }
        List<Map<String, Object>> pageList = new ArrayList<>(6);
        QFilter boardfilter = new QFilter("model", "=", dmModelId);
        boardfilter.and("themeanalysis", "=", themeAnlysisId);
        DynamicObjectCollection boardAnlysisList;
        // EMR themes read a separate board entity that also carries bizmodel, exposed as
        // bizModelId on each board map.
        if (isEmr) {
            boardAnlysisList = QueryServiceHelper.query("far_themeanalysiboard_emr", "id,name,number,bizmodel", new QFilter[]{boardfilter}, "sequence");
        } else {
            boardAnlysisList = QueryServiceHelper.query("far_themeanalysisboard", "id,name,number", new QFilter[]{boardfilter}, "sequence");
        }

        Map<String, Object> currentBoard = new HashMap<>(3);
        boolean isFirst = true;
        for (DynamicObject m : boardAnlysisList) {
            Map<String, Object> board = new HashMap<>(3);
            board.put("id", m.getString("id"));
            board.put("number", m.getString("number"));
            board.put("name", m.getString("name"));
            if (isEmr) {
                board.put("bizModelId", m.getString("bizmodel"));
            }
            pageList.add(board);
            //boardId指定和第一次指定
            if (isFirst || m.getString("id").equals(boardId)) {
                currentBoard = board;
                isFirst = false;
            }
        }
        result.put("pageList", pageList);
        // With no boards isFirst stays true, and currentPage is left out entirely rather than sent
        // as an empty map.
        if (!isFirst) {
            result.put("currentPage", currentBoard);
        }
        return result;
    }

    /**
     * 根据主题分析id 获取主题及所有看板数据
     *
     * @param dmModelId      模型id
     * @param themeAnlysisId 主题分析id
     * @param isEmr
     * @return 主题信息及页面配置
     */
    public static Map<String, Object> getDataEditByThemeAnalysis(Long dmModelId, Long themeAnlysisId, boolean isEmr) {
        // An empty boardId makes the first board current.
        Map<String, Object> themeAnalysis = getThemeData(dmModelId, themeAnlysisId, "", isEmr);
        // Boards get data only when the theme itself was found; otherwise pageList is still
        // returned, without data_init.
        if (Objects.nonNull(themeAnalysis.get("id"))) {
            List<Map<String, Object>> pageList = (List<Map<String, Object>>) themeAnalysis.get("pageList");
            //1.获取所有页面数据缺省数据
            for (Map<String, Object> page : pageList) {
                // Each board's stored viewdata is rendered with that board's own default members;
                // a board that fails to load gets no data_init key.
                Object resultObject = getPageDataThemeAnalysis(dmModelId, LongUtil.toLong(page.get("id")));
                if (Objects.nonNull(resultObject)) {
                    page.put("data_init", resultObject);
                }
            }
        }
        Map<String, Object> result = new HashMap<>(5);
        Object viewdataTag = themeAnalysis.get("viewdata");
        // A theme without viewdata gets the theme default page config with tab and switching
        // settings; otherwise only the pageConfig part of the stored viewdata is used.
        if (Objects.isNull(viewdataTag) || StringUtils.isEmpty(viewdataTag.toString())) {
            result.put("pageConfig", getThemeDefaultPageConfig());
        } else {
            JSONObject viewData = JSON.parseObject(viewdataTag.toString());
            result.put("pageConfig", viewData.get("pageConfig"));
        }
        // viewdata is removed from the theme map because its pageConfig is already returned at top
        // level.
        themeAnalysis.remove("viewdata");
        result.put("i18n", getI18n());
        result.put("theme", themeAnalysis);
        return result;
    }

    /**
     * 主题分析单独页面展示数据格式转换
     *
     * @param dmModelId
     * @param boardId
     * @return
     */
    private static Object getPageDataThemeAnalysis(Long dmModelId, Long boardId) {
        // Renders one board: its viewdata and stored default members go through
        // previewThemeResult, and the JSON string is parsed back into an object so it can nest
        // inside the page map. Returns null when the board is not in dmModelId.
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", QCP.equals, boardId);
        DynamicObject themeAnlysis = BusinessDataServiceHelper.loadSingle("far_themeanalysisboard", "viewdata,defaultparam", new QFilter[]{filter});
        if (Objects.nonNull(themeAnlysis)) {
            String viewdataStr = themeAnlysis.getString("viewdata");
            String defaultparamStr = themeAnlysis.getString("defaultparam");
            Map<String, Object> dimMemberList = new HashMap<>(5);
            if (!StringUtils.isEmpty(defaultparamStr)) {
                dimMemberList = SerializationUtils.fromJsonString(defaultparamStr, Map.class);
            }
            String previewResultStr = previewThemeResult(viewdataStr, dimMemberList);
            return JSON.parseObject(previewResultStr);
        }
        return null;
    }

    /**
     * 单F7从预览界面过来缓存缺省维度成员
     *
     * @param dmModelId      模型id
     * @param boardId        看板分析Id
     * @param shortDimNumber 维度查询编码
     * @param memberMap      维度对外数据格式
     */
    public static boolean saveThemeAnlysisDefaultParam(Long dmModelId, Long boardId, String shortDimNumber, Map<String, Object> memberMap) {
        // Same rule as saveMyAnlysisDefaultParam: only a key already present in the board's
        // defaultparam is overwritten, otherwise false.
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", "=", boardId);
        DynamicObject themeBoard = BusinessDataServiceHelper.loadSingle("far_themeanalysisboard",
                "id,defaultparam", new QFilter[]{filter});
        if (Objects.nonNull(themeBoard)) {
            String defaultparamStr = themeBoard.getString("defaultparam");
            Map<String, Object> dimMemberList = new HashMap<>(5);
            if (!StringUtils.isEmpty(defaultparamStr)) {
                dimMemberList = SerializationUtils.fromJsonString(defaultparamStr, Map.class);
                if (dimMemberList.containsKey(shortDimNumber)) {
                    dimMemberList.put(shortDimNumber, memberMap);
                    themeBoard.set("defaultparam", SerializationUtils.toJsonString(dimMemberList));
                    SaveServiceHelper.save(new DynamicObject[]{themeBoard});
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 主题分析保存
     *
     * @param dmModelId      模型id
     * @param themeAnlysisId 主题分析id
     * @param eventArgs      主题分析缺省获取到的viewData的数据
     */
    public static boolean themeSave(Long dmModelId, Long themeAnlysisId, String eventArgs) {
        // eventArgs is the edited theme payload: pageConfig, plus a theme object whose id must
        // equal themeAnlysisId and whose pageList lists the boards to keep, in display order.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
        JSONObject themeObject = jsonObject.getJSONObject("theme");
        if (Objects.isNull(themeObject)) {
            throw new KDBizException(ResManager.loadKDString("主题对象不存在。",
                    "AnalysisServiceHelper_3", "epm-far-formplugin"));
        }
        if (!themeAnlysisId.toString().equals(themeObject.getString("id"))) {
            throw new KDBizException(ResManager.loadKDString("主题数据不一致",
                    "AnalysisServiceHelper_4", "epm-far-formplugin"));
        }
        JSONArray themePageListObject = themeObject.getJSONArray("pageList");
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", "=", themeAnlysisId);
        DynamicObject themeAnlysis = BusinessDataServiceHelper.loadSingle("far_themeanalysis", "id,number,name,viewdata", new QFilter[]{filter});
        if (Objects.isNull(themeAnlysis)) {
            throw new KDBizException(ResManager.loadKDString("主题对象不存在。",
                    "AnalysisServiceHelper_3", "epm-far-formplugin"));
        }
        //保存主题页面数据配置
        Map<String, Object> saveViewdata = new HashMap<>(2);
        saveViewdata.put("pageConfig", pageConfig);
        themeAnlysis.set("viewdata", JSON.toJSONString(saveViewdata));

        QFilter boardfilter = new QFilter("model", "=", dmModelId);
        boardfilter.and("themeanalysis", "=", themeAnlysisId);
        DynamicObject[] boardAnlysisList = BusinessDataServiceHelper.load("far_themeanalysisboard", "id,name,number,viewdata,sequence", new QFilter[]{boardfilter});
        // A theme without any stored board returns false before anything is written, including the
        // theme's own pageConfig.
        if (boardAnlysisList.length == 0) {
            return false;
        }
        //1.看板页面数据删除
        List<Long> deleteIdList = new ArrayList<>(5);
        List<DynamicObject> saveBoardList = new ArrayList<>(10);
        int sequence = 0;
        // Payload pages that match a stored board are numbered 1, 2, 3… in payload order, renamed
        // and given their data_init as viewdata; ids not found in storage are skipped. Each
        // matched page must carry data_init. Example: payload [B, X, A] with stored A, B, C gives
        // B sequence 1, A sequence 2, and X skipped.
        for (Object page : themePageListObject) {
            JSONObject pageObject = (JSONObject) page;
            String boardId = pageObject.getString("id");
            DynamicObject findBoard = Arrays.stream(boardAnlysisList).filter(x -> Objects.equals(x.getString("id"), boardId)).findAny().orElse(null);
            if (Objects.nonNull(findBoard)) {
                sequence++;
                findBoard.set("name", pageObject.getString("name"));
                findBoard.set("viewdata", pageObject.getJSONObject("data_init").toJSONString());
                findBoard.set("sequence", sequence);
                saveBoardList.add(findBoard);
            }
        }
        // Stored boards missing from the payload are deleted; in the example above C is removed.
        for (DynamicObject board : boardAnlysisList) {
            String boardId = board.getString("id");
            DynamicObject findBoard = saveBoardList.stream().filter(x -> Objects.equals(x.getString("id"), boardId)).findAny().orElse(null);
            if (Objects.isNull(findBoard)) {
                deleteIdList.add(LongUtil.toLong(boardId));
            }
        }
        // Deletion, board saves and the theme save share one transaction; any failure rolls all of
        // them back and is rethrown as KDBizException.
        try (TXHandle tx = TX.required()) {
            try {
                if (deleteIdList.size() > 0) {
                    DeleteServiceHelper.delete("far_themeanalysisboard", new QFilter[]{new QFilter("id", "in", deleteIdList)});
                }
                if (saveBoardList.size() > 0) {
                    SaveServiceHelper.save(saveBoardList.toArray(new DynamicObject[]{}));
                }
                SaveServiceHelper.save(new DynamicObject[]{themeAnlysis});
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }

        }
        return true;
    }

    /**
     * 明细分析设计器保存
     *
     * @param dmModelId
     * @param chapterId
     * @param eventArgs
     * @return
     */
    public static boolean save(Long dmModelId, Long chapterId, String eventArgs) {
        // eventArgs carries pageConfig, queryConfig and itemList; each component and both configs
        // become one module-repository row and one chapter entry.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
        JSONObject queryConfig = jsonObject.getJSONObject("queryConfig");
        JSONArray itemList = jsonObject.getJSONArray("itemList");

        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        DynamicObjectCollection chapterModules = chapter.getDynamicObjectCollection("entryentity");
        // Ids of the modules currently linked to the chapter, with zero ids dropped and duplicates
        // removed, are collected before the entries are cleared, so the old rows can still be
        // deleted.
        List<Long> moduleIds = chapterModules.stream().map(e -> e.getLong("module.id")).filter(e -> !e.equals(0L)).distinct().collect(Collectors.toList());
        DynamicObject template = BusinessDataServiceHelper.loadSingle(chapter.getLong("template.id"), "fidm_template");

        List<Long> deleteModules = new ArrayList<>(10);
        List<DynamicObject> saveModules = new ArrayList<>(10);
        // The chapter's entries are rebuilt from scratch: components in itemList order, then the
        // query config, then the page config.
        chapterModules.clear();

        for (Object item : itemList) {
            JSONObject itemObject = (JSONObject) item;
            saveToModule(deleteModules, chapterModules, saveModules, itemObject);
        }
        saveToModule(deleteModules, chapterModules, saveModules, queryConfig);
        saveToModule(deleteModules, chapterModules, saveModules, pageConfig);

        // The template is stamped with the current user and time on every design save.
        template.set("modifier", RequestContext.get().getCurrUserId());
        template.set("modifytime", TimeServiceHelper.now());

        if (saveModules.size() > 0) {
            // Ids of the modules about to be saved are added too, so a component that kept its id
            // is deleted and inserted again rather than updated. Example: old ids {1,2} and
            // payload ids {2,3} delete {1,2,3}, then save 2 and 3.
            moduleIds.addAll(saveModules.stream().map(e -> e.getLong("id")).filter(e -> !e.equals(0L)).distinct().collect(Collectors.toList()));
            moduleIds = moduleIds.stream().distinct().collect(Collectors.toList());
        }

        // Module delete-then-save, the chapter save and the template save run in one transaction.
        // Any exception marks a rollback and surfaces as KDBizException, so a failed save leaves
        // the previous layout in place.
        try (TXHandle tx = TX.required()) {
            try {
                if (moduleIds.size() > 0) {
                    DeleteServiceHelper.delete("fidm_modulerepository", new QFilter[]{new QFilter("id", "in", moduleIds)});
                }
                SaveServiceHelper.save(saveModules.toArray(new DynamicObject[]{}));
                SaveServiceHelper.save(new DynamicObject[]{chapter});
                SaveServiceHelper.save(new DynamicObject[]{template});
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }

        }
        return true;
    }

    /**
     * @param deleteModules
     * @param chapterModules
     * @param saveModules
     * @param itemObject
     */
    public static void saveToModule(List<Long> deleteModules, DynamicObjectCollection chapterModules, List<DynamicObject> saveModules, JSONObject itemObject) {
        // Builds a module row from one component JSON, keeping the component's own id so the
        // chapter entry can point to it. The type is resolved from the JSON "type" number through
        // ModuleEnum, datasetid is 0 without a dataset, and the full JSON becomes properties.
        DynamicObject module = BusinessDataServiceHelper.newDynamicObject("fidm_modulerepository");
        //存在当前模型中的历史模块复制过来的模块模块列表中的id会不一致
        module.set("id", itemObject.getString("id"));
        module.set("number", itemObject.getString("number"));
        module.set("name", itemObject.getString("name"));
        module.set("type", ModuleEnum.getModuleByNumber(itemObject.getString("type")).getType());
        module.set("datasetid", getDatasetId(itemObject));
        module.set("scope", "2");
        module.set("properties", itemObject.toJSONString());

        // deleteModules receives the component id; save() decides what to delete from its own
        // moduleIds list.
        deleteModules.add(itemObject.getLong("id"));

        // A new chapter entry points to the module by id, with an empty key and a fresh global id;
        // entries are appended in call order.
        DynamicObject dyn = new DynamicObject(chapterModules.getDynamicObjectType());
        dyn.set("module", itemObject.getString("id"));
        dyn.set("key", "");
        dyn.set("id", GlobalIdUtil.genGlobalLongId());
        chapterModules.add(dyn);

        saveModules.add(module);
    }

    /**
     * A query-config entry without a "vartype" key is treated as a single-F7 dimension; entries
     * with vartype are variables.
     */
    public static Boolean isF7Var(JSONObject itemObject) {
        if (itemObject.get(VARTYPE) != null) {
            return false;
        }
        return true;
    }

    /**
     * Decides whether the preview can be built right away. With isNeedSelectWindow true it returns
     * "" at once. Otherwise it collects each F7 dimension's member under its shortNumber, plain
     * variable defaults under VARINFO and dimension-variable objects under DIMVARINFO. If every F7
     * dimension has a member it returns previewResult; if not, it returns "emptydimmember" when
     * isEmptyDimMember is set, else "".
     */
    private static String getResult(JSONObject jsonObject, boolean isNeedSelectWindow, String eventArgs, boolean isEmptyDimMember) {
        JSONArray dimListObject = jsonObject.getJSONObject("queryConfig").getJSONArray(DIMLIST);
        boolean needSelected = isNeedSelectWindow;
        if (!needSelected) {
            Map<String, Object> memberInfo = Maps.newHashMapWithExpectedSize(10);
            Map<String, String> varInfo = Maps.newHashMapWithExpectedSize(4);
            Map<String, JSONObject> dimVarInfo = Maps.newHashMapWithExpectedSize(4);
            if (dimListObject.size() > 0) {
                for (Object item : dimListObject) {
                    JSONObject itemObject = (JSONObject) item;
                    JSONObject memberObject = itemObject.getJSONObject("member");
                    // Example: dimList [{shortNumber:"entity",member:{id:"1"}}, {vartype:…,
                    // number:"V1", defaultvalue:"5"}] gives memberInfo {entity:{id,number,name},
                    // varinfo:{V1:"5"}}.
                    if (isF7Var(itemObject)) {
                        // A missing member sets needSelected, but the loop goes on; the remaining
                        // entries are still scanned, though the collected values are then
                        // discarded.
                        if (Objects.isNull(memberObject)) {
                            needSelected = true;
                            continue;
                        }
                        Map<String, Object> member = Maps.newHashMapWithExpectedSize(3);
                        member.put("id", memberObject.getString("id"));
                        member.put("number", memberObject.getString("number"));
                        member.put("name", memberObject.getString("name"));
                        memberInfo.put(itemObject.getString("shortNumber"), member);
                    } else {
                        String dimId = itemObject.getString(DIMID);
                        String varNum = itemObject.getString("number");
                        String defaultValue = itemObject.getString("defaultvalue");
                        //维度变量
                        if (Objects.nonNull(dimId)) {
                            dimVarInfo.put(varNum, itemObject);
                        } else {
                            //普通变量
                            varInfo.put(varNum, defaultValue);
                        }
                    }
                }
            }
            if (!needSelected) {
                //普通变量和维度变量有值
                if (varInfo.size() > 0) {
                    memberInfo.put(VARINFO, varInfo);
                }
                if (dimVarInfo.size() > 0) {
                    memberInfo.put(DIMVARINFO, dimVarInfo);
                }
                return previewResult(eventArgs, memberInfo);
            } else if (isEmptyDimMember && needSelected) {
                return "emptydimmember";
            }
        }
        return "";
    }

    /**
     * Preview path: an empty result means the caller must open the parameter window.
     */
    public static String getPreviwResult(JSONObject jsonObject, boolean isNeedSelectWindow, String eventArgs) {
        return getResult(jsonObject, isNeedSelectWindow, eventArgs, false);
    }

    /**
     * Search path: never forces the window, and asks for the "emptydimmember" marker when a
     * dimension lacks a member.
     */
    private static String getDimListResult(JSONObject jsonObject, String eventArgs) {
        return getResult(jsonObject, false, eventArgs, true);
    }

    /**
     * 获取封装信息,用于预览选择查询组件默认行为
     */
    public static String previewSelect(AbstractFormPlugin plugin, Long dmModelId, Long modelId, String pageId, Long templateId) {
        // Finds the template's default chapter, creating it if missing, and loads its stored
        // layout.
        Long defaultChapterId = getDefaultChapterId(dmModelId, templateId);
        Map<String, Object> dataInit = getDataInit(dmModelId, modelId, defaultChapterId, false);
        List<JSONObject> itemList = (List<JSONObject>) dataInit.get("itemList");
        for (Object o : itemList) {
            JSONObject item = (JSONObject) o;
            JSONObject dataSet = item.getJSONObject("dataset");
            // A component whose dataset object has content but no id is not yet bound to a
            // dataset, so preview is refused with a message. An empty dataset object, or no
            // dataset at all, passes.
            if (Objects.nonNull(dataSet) && !dataSet.isEmpty() && StringUtils.isEmpty(dataSet.getString("id"))) {
                throw new KDBizException(ResManager.loadKDString("当前看板存在没有选择数据集的组件，请先编辑再预览。",
                        "AnalysisServiceHelper_13", "epm-far-formplugin"));
            }
        }
        // "normal" marks a template preview; convertModelId returns 0 for this marker instead of
        // looking up a module id.
        dataInit.put("primaryKey", "normal");
        // previewList is called with isNeedSelectWindow true, so getResult returns "" and the
        // parameter window always opens.
        return previewList(plugin, dmModelId, pageId, JSON.toJSONString(dataInit), true);
    }


    /**
     * 获取封装信息,用于预览选择查询组件默认行为
     */
    public static String preview(AbstractFormPlugin plugin, Long dmModelId, String pageId, String eventArgs, boolean isNeedSelectWindow) {
        // Same as previewList except that no preview source is passed, so the window gets no
        // "previewsource" parameter.
        return previewDesign(plugin, dmModelId, pageId, eventArgs, isNeedSelectWindow, "far_preview_config", "");
    }

    public static String previewList(AbstractFormPlugin plugin, Long dmModelId, String pageId, String eventArgs, boolean isNeedSelectWindow) {
        return previewDesign(plugin, dmModelId, pageId, eventArgs, isNeedSelectWindow, "far_preview_config", DynamicControlSourceEnum.DESIGNANALYSIS.getSourceName());
    }

    /**
     * 获取封装信息,用于查询动作使用
     */
    public static String doSearch(String eventArgs) {
        // Returns the rendered preview JSON when every F7 dimension has a member, "emptydimmember"
        // when one is missing, and "" otherwise.
        return searchDimList(eventArgs);
    }

    private static String searchDimList(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String previewResult = getDimListResult(jsonObject, eventArgs);
        if (StringUtils.isNotEmpty(previewResult)) {
            return previewResult;
        }
        return "";
    }


    /**
     * @param plugin
     * @param dmModelId            模型Id
     * @param pageId               页面ID
     * @param eventArgs            eventArgs
     * @param isNeedSelectWindow   参数变量
     * @param formId               窗口ID
     * @param previewSource
     * @return
     */
    public static String previewDesign(AbstractFormPlugin plugin, Long dmModelId, String pageId, String eventArgs, boolean isNeedSelectWindow, String formId, String previewSource) {
        // When getResult has already produced the preview (every dimension filled and
        // isNeedSelectWindow false), that result is returned and no window opens.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String previewResult = getPreviwResult(jsonObject, isNeedSelectWindow, eventArgs);
        if (StringUtils.isNotEmpty(previewResult)) {
            return previewResult;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", dmModelId);
        params.put("previewData", eventArgs);
        // Any non-empty previewSource sends the design-analysis source name as "previewsource".
        if (StringUtils.isNotEmpty(previewSource)) {
            params.put("previewsource", DynamicControlSourceEnum.DESIGNANALYSIS.getSourceName());
        }
        params.put("chapterId", jsonObject.get("chapterId"));
        FormShowParameter formShowParameter = new FormShowParameter();
        // The opened form is always far_preview_config, while the close callback is keyed by the
        // formId argument.
        formShowParameter.setFormId("far_preview_config");
        formShowParameter.setCustomParams(params);
        formShowParameter.setParentPageId(pageId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, formId);
        formShowParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(formShowParameter);
        // An empty string means no preview JSON was produced here; a modal window was opened
        // instead.
        return "";
    }

    /**
     * 获取封装信息,用于预览选择查询组件默认参数后展示数据
     *
     * @return
     */
    public static String previewResult(String eventArgs, Map<String, Object> memberSource) {
        //获取映射值
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // memberSource maps dimension short numbers to member maps and may also hold VARINFO and
        // DIMVARINFO entries; the stored itemList is expected to exist.
        JSONArray itemListObject = jsonObject.getJSONArray("itemList");
        boolean notSelectDefaultParam = false;

        // Any null value in memberSource marks defaults as missing. Every value is cast to a map,
        // including the VARINFO and DIMVARINFO entries.
        for (Map.Entry<String, Object> entry : memberSource.entrySet()) {
            Map<String, Object> memberMap = (Map<String, Object>) entry.getValue();
            if (Objects.isNull(memberMap)) {
                notSelectDefaultParam = true;
            }
        }
        // Components bound to a dataset either get an error asking for default members or lose
        // their cached "data"; components without a dataset are left alone.
        for (Object item : itemListObject) {
            JSONObject itemObject = (JSONObject) item;
            JSONObject datasetObject = itemObject.getJSONObject("dataset");
            if (Objects.nonNull(datasetObject)) {
                if (notSelectDefaultParam) {
                    Map<String, Object> error = new HashMap<>();
                    error.put("msg", ResManager.loadKDString("请设置默认的维度成员。",
                            "AnalysisServiceHelper_6", "epm-far-formplugin"));
                    itemObject.put("error", error);
                } else {
                    itemObject.remove("data");
                }
            }
        }
        JSONArray dimList = jsonObject.getJSONObject("queryConfig").getJSONArray(DIMLIST);
        // dimList is rewritten only when VARINFO or DIMVARINFO is present. This also gates the
        // per-shortNumber member override below, so a memberSource holding only dimension members
        // leaves dimList untouched.
        if (Objects.nonNull(memberSource.get(VARINFO)) || Objects.nonNull(memberSource.get(DIMVARINFO))) {
            Map<String, String> varInfo = (Map<String, String>) memberSource.get(VARINFO);
            Map<String, JSONObject> dimVarInfo = (Map<String, JSONObject>) memberSource.get(DIMVARINFO);
            if (Objects.nonNull(dimList)) {
                dimList.forEach(dim -> {
                    JSONObject dimObject = (JSONObject) dim;
                    // Variables are matched by "number", dimension members by "shortNumber".
                    String globalNum = dimObject.getString("number");
                    //普通变量
                    if (Objects.nonNull(varInfo) && Objects.nonNull(varInfo.get(globalNum))) {
                        dimObject.put("defaultvalue", varInfo.get(globalNum));
                    }
                    //维度变量
                    if (Objects.nonNull(dimVarInfo) && Objects.nonNull(dimVarInfo.get(globalNum))) {
                        JSONObject dimVarObject = dimVarInfo.get(globalNum);
                        String memeberName = dimVarObject.getString("membername");
                        String memberNumber = dimVarObject.getString("membernum");
                        String defaultValue = dimVarObject.getString("defaultvalue");
                        JSONObject member = (JSONObject) dimVarObject.get("member");
                        dimObject.put("membername", memeberName);
                        dimObject.put("membernum", memberNumber);
                        dimObject.put("defaultvalue", defaultValue);
                        dimObject.put("member", member);
                    }
                    String shortNumber = dimObject.getString("shortNumber");
                    // A non-null member in memberSource for this shortNumber replaces whatever
                    // member the variable step wrote.
                    if (Objects.nonNull(memberSource.get(shortNumber))) {
                        dimObject.put("member", memberSource.get(shortNumber));
                    }
                });
            }
        }
        jsonObject.put("i18n", getI18n());
        // primaryKey is written back as a string; a missing key becomes null.
        jsonObject.put("primaryKey", jsonObject.getString("primaryKey"));
        return jsonObject.toJSONString();
    }

    /**
     * 获取封装信息,用于预览选择查询组件默认参数后展示数据
     *
     * @return
     */
    public static String previewThemeResult(String eventArgs, Map<String, Object> memberSource) {
        //获取映射值
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // Same variable and member merge as previewResult, but without the dataset-component pass:
        // items keep their cached data and get no missing-member error.
        JSONArray dimList = jsonObject.getJSONObject("queryConfig").getJSONArray(DIMLIST);
        if (Objects.nonNull(memberSource.get(VARINFO)) || Objects.nonNull(memberSource.get(DIMVARINFO))) {
            Map<String, String> varInfo = (Map<String, String>) memberSource.get(VARINFO);
            Map<String, JSONObject> dimVarInfo = (Map<String, JSONObject>) memberSource.get(DIMVARINFO);
            if (Objects.nonNull(dimList)) {
                dimList.forEach(dim -> {
                    JSONObject dimObject = (JSONObject) dim;
                    String globalNum = dimObject.getString("number");
                    //普通变量
                    if (Objects.nonNull(varInfo) && Objects.nonNull(varInfo.get(globalNum))) {
                        dimObject.put("defaultvalue", varInfo.get(globalNum));
                    }
                    //维度变量
                    if (Objects.nonNull(dimVarInfo) && Objects.nonNull(dimVarInfo.get(globalNum))) {
                        JSONObject dimVarObject = dimVarInfo.get(globalNum);
                        String memeberName = dimVarObject.getString("membername");
                        String memberNumber = dimVarObject.getString("membernum");
                        String defaultValue = dimVarObject.getString("defaultvalue");
                        JSONObject member = (JSONObject) dimVarObject.get("member");
                        dimObject.put("membername", memeberName);
                        dimObject.put("membernum", memberNumber);
                        dimObject.put("defaultvalue", defaultValue);
                        dimObject.put("member", member);
                    }
                    String shortNumber = dimObject.getString("shortNumber");
                    if (Objects.nonNull(memberSource.get(shortNumber))) {
                        dimObject.put("member", memberSource.get(shortNumber));
                    }
                });
            }
        }
        jsonObject.put("i18n", getI18n());
        jsonObject.put("primaryKey", jsonObject.getString("primaryKey"));
        return jsonObject.toJSONString();
    }

    /**
     * 获取封装信息,用于预览选择查询组件默认行为
     */
    public static String previewModule(AbstractFormPlugin plugin, Long dmModelId, Long modelId, String pageId, Long moduleId) {
        //封装数据
        Map<String, Object> dataInit = getMoudleDataInit(dmModelId, modelId, moduleId);
        // The module is previewed on its own, with "normal" as primaryKey and the module-analysis
        // source name, through openPreviewParamView.
        dataInit.put("primaryKey", "normal");
        return openPreviewParamView(plugin, dmModelId, pageId, JSON.toJSONString(dataInit), DynamicControlSourceEnum.MODULEANALYSIS.getSourceName());
    }

    /**
     * Builds a single-module preview payload: default page config, a default query config with an
     * empty dimList, and the module's components in itemList.
     */
    public static Map<String, Object> getMoudleDataInit(Long dmModelId, Long modelId, Long moduleId) {

        Object pageConfig = getDefaultPageConfig();
        List<JSONObject> realModules = Lists.newArrayListWithCapacity(1);
        JSONObject queryConfig = setItemListAndQueryConfig(dmModelId, modelId, moduleId, realModules);
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(5);
        result.put("pageConfig", pageConfig);
        result.put("queryConfig", queryConfig);
        result.put("itemList", realModules);
        return result;
    }

    /**
     * 获取封装信息,用于预览选择查询组件默认参数后展示数据
     *
     * @return
     */
    public static String previewModuleResult(String eventArgs) {
        //获取映射值
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // Each component bound to a dataset loses its cached "data"; a payload without itemList
        // only gets i18n and primaryKey set.
        JSONArray itemListObject = jsonObject.getJSONArray("itemList");
        if (Objects.nonNull(itemListObject)) {
            for (Object item : itemListObject) {
                JSONObject itemObject = (JSONObject) item;
                JSONObject datasetObject = itemObject.getJSONObject("dataset");
                if (Objects.nonNull(datasetObject)) {
                    itemObject.remove("data");
                }
            }
        }
        jsonObject.put("i18n", getI18n());
        jsonObject.put("primaryKey", jsonObject.getString("primaryKey"));
        return jsonObject.toJSONString();
    }

    /**
     * @param dmModelId    模型
     * @param pageId       pageId
     * @param eventArgs    数据
     * @param previewSource
     * @return
     */
    public static String openPreviewParamView(AbstractFormPlugin plugin, Long dmModelId, String pageId, String eventArgs, String previewSource) {
        // Decides whether a module preview needs the parameter window. The component examined is
        // the first element of itemList, or "item" when itemList is absent.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONArray itemListInfo = jsonObject.getJSONArray("itemList");
        JSONObject itemList = null;
        if (Objects.nonNull(itemListInfo)) {
            itemList = (JSONObject) itemListInfo.get(0);
        }
        //判断是否单个模块，在逻辑处理
        if (itemList == null) {
            itemList = jsonObject.getJSONObject("item");
        }
        JSONArray dimList = jsonObject.getJSONObject("queryConfig").getJSONArray(DIMLIST);
        JSONObject dataSet = itemList.getJSONObject("dataset");
        List<Map<String, Object>> variableList = Lists.newArrayListWithCapacity(4);
        List<String> curShortList = Lists.newArrayListWithCapacity(4);
        List<String> cursShortList = Lists.newArrayListWithCapacity(4);
        Long dataSetId;
        dataSetId = null;
        // With a dataset, dimList is rebuilt from the dataset's own variables and dimParams,
        // replacing whatever the query config held, and the dataset's variables and cur/curs short
        // numbers are fetched.
        if (Objects.nonNull(dataSet)) {
            dimList.clear();
            addDimListVarInfo(dataSet, dmModelId, dimList);
            dataSetId = dataSet.getLong("id");
            Boolean isISC = Boolean.FALSE;
            // The dataset counts as ISC metadata when dataSrcType is exactly
            // "isc_metadata_schema"; the flag is passed to getVarAndDimVar.
            if (Objects.nonNull(dataSet.getString("dataSrcType")) && "isc_metadata_schema".equals(dataSet.getString("dataSrcType"))) {
                isISC = Boolean.TRUE;
            }

            DatasetVarAndDim result = DatasetServiceHelper.getVarAndDimVar(dmModelId, dataSetId, 0L, true, isISC, 0L);
            variableList = result.getVariableList();
            curShortList = result.getCurShortNumberList();
            cursShortList = result.getCursShortNumberList();
            JSONArray varParams = dataSet.getJSONArray("varParams");
            // Each varParam whose paramtype is "cur" adds its number to curShortList, so such
            // parameters also force the window.
            for (Object varParam : varParams) {
                JSONObject varInfo = (JSONObject) varParam;
                String varNum = varInfo.getString("number");
                String paramType = varInfo.getString("paramtype");
                if ("cur".equals(paramType)) {
                    curShortList.add(varNum);
                }
            }
        }

        // Only with no dimensions, variables or cur/curs parameters is the preview rendered
        // directly, after moduleStyleRest normalises the layout and cached data is stripped.
        // Example: a module from getMoudleDataInit without a dataset has an empty dimList and
        // empty lists, so it is returned at once.
        if (dimList.isEmpty() && variableList.isEmpty() && curShortList.isEmpty() && cursShortList.isEmpty()) {
            //无须弹出参数设置窗口
            return previewModuleResult(moduleStyleRest(eventArgs));
        }
        // Otherwise the parameter window opens and "" is returned.
        setModulePreviewForm(dmModelId, variableList, jsonObject, plugin, pageId, previewSource, dataSetId);
        return "";
    }

    /**
     * Appends the dataset's variables to dimList, converted first to the global variable structure
     * of the model's underlying modelId and then to the common variable format, followed by the
     * dataset's dimParams entries unchanged.
     */
    private static void addDimListVarInfo(JSONObject dataSet, Long dmModelId, JSONArray dimList) {
        Long dataSetId = dataSet.getLong("id");
        DynamicObject[] dynamicObjectCollection = DatasetServiceHelper.queryDatasetVariable(dataSetId, null, 0L);
        if (dynamicObjectCollection != null && dynamicObjectCollection.length > 0) {
            ModelInfo dmmodel = new ModelStrategyEx(dmModelId).getModel().getModelInfo();
            if (Objects.nonNull(dmmodel)) {
                Long modelId = dmmodel.getModelId();
                DynamicObjectCollection newDynamicObjectCollection = new DynamicObjectCollection();
                // addAll returns true when the collection changed, which here means at least one
                // variable was added.
                boolean existCollection = newDynamicObjectCollection.addAll(Arrays.asList(dynamicObjectCollection));
                if (existCollection) {
                    // 转换为BCM 标准变量结构
                    List<Map<String, String>> sourceData = AnalysisVariableHelper
                            .setVarStructure(newDynamicObjectCollection, modelId, AnalysisVariableHelper.VariableType.GLOBAL.getType());
                    List<Map<String, Object>> dimVarList = AnalysisDesignVarsHelper.buildCommonVarParams(sourceData, modelId);
                    dimVarList.forEach(divVar -> dimList.add(divVar));
                }
            }
        }
        // dimParams is expected to be present on the dataset JSON.
        if (dataSet.getJSONArray("dimParams").size() > 0) {
            dataSet.getJSONArray("dimParams").forEach(dataset -> {
                JSONObject dateSetObject = (JSONObject) dataset;
                dimList.add(dateSetObject);
            });
        }
    }


    /**
     * Reads the source model id and dataset id from a single-dataset record and returns that
     * dataset's dimension list with member names.
     */
    public static Object singleDatasetResolve(DynamicObject singleDB) {
        Long datasetSrcModelId = singleDB.getLong("datasrcid");
        Long datasetId = singleDB.getLong("dataset.id");
        List<Map<String, Object>> sourceColumnMapList = new DatasetServiceHelper().getDimListWithMemberName(datasetId, true, datasetSrcModelId);
        return sourceColumnMapList;
    }

    /**
     * Opens far_preview_config as a modal with the serialised preview JSON, variables, source and
     * dataset id; the close callback uses the same form id.
     */
    private static void setModulePreviewForm(Long dmModelId, List<Map<String, Object>> variableList, JSONObject jsonObject, AbstractFormPlugin plugin, String pageId, String previewSource, Long datasetId) {
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", dmModelId);
        params.put("previewData", SerializationUtils.toJsonString(jsonObject));
        params.put("variablelist", variableList);
        params.put("previewsource", previewSource);
        params.put("dataset_id", datasetId);
        //封装数据达到变量预览和查询组件一致
        params.put("chapterId", jsonObject.get("chapterId"));
        String formId = "far_preview_config";
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(params);
        formShowParameter.setParentPageId(pageId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, formId);
        formShowParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(formShowParameter);
    }


    /**
     * 组件数据集获取数据回来
     *
     * @param eventArgs
     * @return
     */
    public static JSONObject getItemSourceData(String eventArgs) {
        // AnalysisCalcHelper.getDsSourceData fills the parsed object in place, and that same
        // object is returned.
        JSONObject jb = JSON.parseObject(eventArgs);
        AnalysisCalcHelper.getDsSourceData(jb);
        return jb;
    }

    /**
     * 计算模块内容
     *
     * @param dmModelId
     * @param eventArgs
     * @return
     */
    public static JSONObject moduleCalcute(Long dmModelId, String eventArgs, AnalysisDataHandler anaLysisDataHandler) {
        // Recomputes one component, removing stale "data" first. With a dataset, preview data is
        // queried: an "errorMsg" becomes the component's error, otherwise any earlier error is
        // cleared, and returned "data" is attached. Without a dataset the component is returned
        // with data removed and its old error kept.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject itemObject = jsonObject.getJSONObject("item");
        //参数变量修改，取消报错信息
        Map<String, Object> error = new HashMap<>();
        itemObject.remove("data");
        JSONObject datasetObject = itemObject.getJSONObject("dataset");
        if (Objects.nonNull(datasetObject)) {
            //查询数据集
            Map<String, Object> dataMap = AnalysisCalcHelper.getPreviewDataSetInfo(dmModelId, jsonObject, anaLysisDataHandler);
            if (dataMap.containsKey("errorMsg")) {
                error.put("msg", dataMap.get("errorMsg").toString());
            }else{
                itemObject.remove("error");
            }
            if (dataMap.containsKey("data")) {
                itemObject.put("data", dataMap.get("data"));
            }
        }
        //error信息是否有，给报错信息
        if (error.size() > 0) {
            itemObject.put("error", error);
        }
        return itemObject;
    }

    /**
     * 智能组件预览数据
     *
     * @param eventArgs
     * @return
     */
    public static JSONObject moduleAiCalcute(String eventArgs, DatasetDto dto, AnalysisDataHandler anaLysisDataHandler) {
        // Same flow as moduleCalcute, with the dataset replaced by dto; a null dto returns the
        // component with only its data removed.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject itemObject = jsonObject.getJSONObject("item");
        //参数变量修改，取消报错信息
        Map<String, Object> error = new HashMap<>();
        itemObject.remove("data");
        if (Objects.nonNull(dto)) {
            //查询数据集
            Map<String, Object> dataMap = AnalysisCalcHelper.getAiPreviewDataSetInfo(jsonObject, dto, null, anaLysisDataHandler);
            if (dataMap.containsKey("errorMsg")) {
                error.put("msg", dataMap.get("errorMsg").toString());
            }else{
                itemObject.remove("error");
            }
            if (dataMap.containsKey("data")) {
                itemObject.put("data", dataMap.get("data"));
            }
        }
        //error信息是否有，给报错信息
        if (error.size() > 0) {
            itemObject.put("error", error);
        }
        return itemObject;
    }

    /**
     * 智能单项预览
     *
     * @param eventArgs
     * @return
     */
    public static JSONObject moduleSingleAiCalcute(String eventArgs, Object data) {
        // Always queries, passing the supplied data instead of a dataset definition and no data
        // handler.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject itemObject = jsonObject.getJSONObject("item");
        //参数变量修改，取消报错信息
        Map<String, Object> error = new HashMap<>();
        itemObject.remove("data");
        //查询数据集
        Map<String, Object> dataMap = AnalysisCalcHelper.getAiPreviewDataSetInfo(jsonObject, null, data, null);
        if (dataMap.containsKey("errorMsg")) {
            error.put("msg", dataMap.get("errorMsg").toString());
        }else{
            itemObject.remove("error");
        }
        if (dataMap.containsKey("data")) {
            itemObject.put("data", dataMap.get("data"));
        }
        //error信息是否有，给报错信息
        if (error.size() > 0) {
            itemObject.put("error", error);
        }
        return itemObject;
    }

    /**
     * 打开预览窗口
     * 轻分析用户快速设置默认参数
     *
     * @param plugin
     * @param dmModelId
     */
    public static void previewWindow(AbstractFormPlugin plugin, Long dmModelId, String previewResult, Long templateId, String appId) {
        //快速设置默认参数
        JSONObject queryConfig = JSONObject.parseObject(previewResult).getJSONObject("queryConfig");
        // When the result has a query config, each dimension's current member is saved as the
        // default of the template's default chapter. A dimension without a member is saved with an
        // empty map, which removes any stored default. queryConfig must carry dimList.
        if (Objects.nonNull(queryConfig)) {
            Long defaultChapterId = getDefaultChapterId(dmModelId, templateId);
            JSONArray dimListObject = queryConfig.getJSONArray(DIMLIST);
            for (Object dim : dimListObject) {
                JSONObject dimObject = (JSONObject) dim;
                String shortNumber = dimObject.getString("shortNumber");
                JSONObject memberObject = dimObject.getJSONObject("member");
                Map<String, Object> memberMap = Collections.EMPTY_MAP;
                if (Objects.nonNull(memberObject)) {
                    memberMap = SerializationUtils.fromJsonString(memberObject.toJSONString(), Map.class);
                }
                saveDesginDefaultParam(dmModelId, defaultChapterId, shortNumber, memberMap);
            }
        }
        String formId = "far_analysispreviewresult";
        FormShowParameter formShowParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        formShowParameter.setCustomParams(customParams);
        // EMR applications open a different result form, which also receives the template's
        // business model id.
        if (ApplicationTypeEnum.EMR.getAppnum().equals(appId)) {
            formId = "far_modelanalyprevresult";
            formShowParameter.setCustomParam("bizModelId", BizModelAnalysisHelpers.getBizModelIdByTemplateId(templateId));
        }
        IFormView parentView = plugin.getView().getViewNoPlugin(plugin.getView().getFormShowParameter().getParentPageId());
        // The page id is a new global id plus the form id, so each preview opens in its own tab.
        String newPageId = GlobalIdUtil.genGlobalLongId() + "_" + formId;
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParam("dmmodelid", dmModelId);
        formShowParameter.setCustomParam("templateId", templateId);
        formShowParameter.setCustomParam("appId", appId);
        formShowParameter.setCustomParam("previewResultStr", previewResult);
        // The tab opens in the main page area of the parent view; when the parent view cannot be
        // found, nothing is shown.
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, parentView, plugin.getView().getFormShowParameter().getAppId());
        formShowParameter.setCaption(ResManager.loadKDString("预览", "AnalysisServiceHelper_0", "epm-far-formplugin"));
        formShowParameter.setPageId(newPageId);
        if (parentView != null) {
            parentView.showForm(formShowParameter);
            // The form was shown on the parent view, not on the plugin's own view, so
            // sendFormAction forwards the parent view's queued actions from the current request.
            plugin.getView().sendFormAction(parentView);
        }
    }

    /**
     * 打开预览组件窗口
     *
     * @param plugin
     * @param dmModelId
     * @param previewResult
     * @param scope
     */
    public static void openPreviewModuleView(AbstractFormPlugin plugin, Long dmModelId, String previewResult, String scope) {
        // Opens a modal preview sized to the component being previewed.
        String formId = "far_module_preview";
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(4);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.setCustomParam("dmmodelid", dmModelId);
        JSONObject jsonObject = JSONObject.parseObject(previewResult);
        JSONArray modules = jsonObject.getJSONArray("itemList");
        JSONObject module = new JSONObject();

        // A single component is previewed directly; otherwise the first top-level one (pid "0") is
        // used. If none qualifies, module stays an empty object, its h and w are missing, and the
        // unsupported-preview error is thrown.
        if (modules.size() == 1) {
            module = (JSONObject) modules.get(0);
        } else {
            for (Object o : modules) {
                if (o instanceof JSONObject && "0".equals(((JSONObject) o).get("pid"))) {
                    module = (JSONObject) o;
                    break;
                }
            }
        }

        String moduleType = module.getString("type");
        // Components of type "10" are rejected with the report-slice message.
        if ("10".equals(moduleType)) {
            throw new KDBizException(ResManager.loadKDString("报表切片类型组件无法预览。",
                    "AnalysisServiceHelper_11", "epm-far-formplugin"));
        }

        if (Objects.isNull(module.get("h")) || Objects.isNull(module.get("w"))) {
            throw new KDBizException(ResManager.loadKDString("当前组件不支持预览。",
                    "AnalysisServiceHelper_12", "epm-far-formplugin"));
        }

        //add modulecgTheme
        addModuleCGTheme(jsonObject, modules, CardType.MODULE.getType());
        // The first component's CGTheme has just been copied into pageConfig, so it travels inside
        // the serialised payload.
        formShowParameter.setCustomParam("previewResultStr", JSONObject.toJSONString(jsonObject));

        // The dialog is 56px taller and 18px wider than the component. Example: h=300 and w=400
        // give a 356px high, 418px wide window.
        Integer minHeight = (int) module.get("h") + 56;
        Integer minWidth = (int) module.get("w") + 18;

        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight(minHeight + "px");
        inlineStyleCss.setWidth(minWidth + "px");
        formShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("组件预览", "AnalysisServiceHelper_9", "epm-far-formplugin"));
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * 单F7查询结果
     *
     * @param dmModelId
     * @param modelId
     * @param chapterId
     * @param newVaule
     * @return
     */
    public static Object dsF7Result(Long dmModelId, Long modelId, Long chapterId, DynamicObject newVaule, String primaryKey) {
        // Builds the property-panel payload for a dataset chosen in the single F7: columns,
        // variable parameters and dimension parameters. Returns null when nothing was chosen or
        // the dataset no longer exists.
        if (!Objects.nonNull(newVaule)) {
            return null;
        }
        Long datasetId = newVaule.getLong("id");

        DynamicObject dataset = BusinessDataServiceHelper.loadSingle(datasetId, "fidm_dataset");
        if (dataset == null) {
            return null;
        }
        String type = dataset.getString("type");
        List<Map<String, Object>> columnList = Lists.newArrayListWithExpectedSize(10);
        List<Map<String, Object>> dimParamList = Lists.newArrayListWithExpectedSize(10);
        List<Map<String, Object>> variableList = Lists.newArrayListWithExpectedSize(10);
        Boolean isMetaDataSet = DatasetUtil.isMetadataDataSet(datasetId);
        Boolean isExtDataSet = DatasetUtil.isExtDataSet(datasetId);
        // Metadata datasets take their columns from the custom definition and derive parameters
        // through setMetadataParamOrVarList; other datasets go through expression checking and the
        // dimension matching below.
        if (isMetaDataSet) {
            columnList = DatasetUtil.getColumnsByCustom(datasetId);
            DatasetVarAndDim varAndDimResult = DatasetServiceHelper.getVarAndDimVar(dmModelId, datasetId, chapterId, false, true, 0L);
            setMetadataParamOrVarList(varAndDimResult, variableList, dimParamList, columnList);

        } else {
            DatasetExpressionHelper.checkExpression(dmModelId, datasetId);
            // Type "2" datasets get filter columns whose id is replaced by their number, so later
            // lookups key on numbers.
            if ("2".equals(type)) {
                columnList = DatasetFilterHelper.invokeDatasetFilterColumn(dmModelId, datasetId);
                //属性列id使用编码
                columnList.forEach(m -> {
                    m.put("id", m.get("number").toString());
                });
            }
            List<Map<String, Object>> dimList = AnalysisSingleF7ServiceHelper.getDimList(dmModelId, modelId);
            DatasetVarAndDim varAndDimResult = DatasetServiceHelper.getVarAndDimVar(dmModelId, datasetId, chapterId, false);
            List<Map<String, Object>> varSourceList = varAndDimResult.getVariableList();
            List<String> curShortNumberList = varAndDimResult.getCurShortNumberList();
            List<String> cursShortNumberList = varAndDimResult.getCursShortNumberList();
            // Each variable starts with no modified value and paramtype "var".
            for (Map<String, Object> varObject : varSourceList) {
                varObject.put("modifyvalue", null);
                varObject.put("paramtype", "var");
                // Dimension-type variables are linked to the model dimension whose id equals
                // disc_dim; without a match the first model dimension is used. dimShortNumber
                // copies that dimension's short number.
                if (varObject.get("valuetype").equals(DmVariableTypeEnum.DIM.getIndex())) {
                    Map<String, Object> findDim = dimList.stream().filter(m -> (m.get("id").equals(varObject.get("disc_dim")))).findAny().orElse(null);
                    if (Objects.nonNull(findDim)) {
                        varObject.put("dim", findDim);
                    } else {
                        varObject.put("dim", dimList.get(0));
                    }
                    Map<String, Object> dim = (Map<String, Object>) varObject.get("dim");
                    if (Objects.nonNull(dim)) {
                        varObject.put("dimShortNumber", dim.get("shortNumber"));
                    }
                }
                List<Map<String, Object>> entryentity = new ArrayList<>();
                // Enum entries are turned from DynamicObjects into plain maps with localised
                // number and name, so the variable can be serialised into JSON.
                if (Objects.nonNull(varObject.get("entryentity"))) {
                    for (DynamicObject entry : (DynamicObjectCollection) varObject.get("entryentity")) {
                        Map<String, Object> newItem = new HashMap<>(3);
                        newItem.put("id", entry.getString("id"));
                        newItem.put("enum_number", new LocaleString(entry.getString("enum_number")).getLocaleValue());
                        newItem.put("enum_name", new LocaleString(entry.getString("enum_name")).getLocaleValue());
                        entryentity.add(newItem);
                    }
                    varObject.put("entryentity", entryentity);
                }
                variableList.add(varObject);
            }

            // For external datasets the stored column structure is parsed; a parse error is
            // rethrown as KDBizException with the parser's message.
            if (isExtDataSet) {
                //获取数据表的结构信息
                DynamicObject datasetSingle = DatasetDataReader.getSingleDS(datasetId, false);
                String data = datasetSingle.getString("data");
                List<String> extCurShortNumberList = Lists.newArrayListWithExpectedSize(10);
                List<String> extCursShortNumberList = Lists.newArrayListWithExpectedSize(10);
                //根据数据表的结构信息获取维度结构
                DatasetDataVo datasetDataVo = null;
                try {
                    datasetDataVo = JSON.parseObject(data, new TypeReference<DatasetDataVo>() {

                    });
                } catch (Exception exception) {
                    throw new KDBizException(exception.getMessage());
                }
                List<DatasetPropertyVo> datasetPropertyVoList = datasetDataVo.getColumns();
                if (datasetPropertyVoList.size() > 0) {
                    for (DatasetPropertyVo datasetPropertyVo : datasetPropertyVoList) {
                        String number = datasetPropertyVo.getNumber();
                        String source = datasetPropertyVo.getSource();
                        Integer paramType = datasetPropertyVo.getParamType();
                        // Only columns whose source is "extend" and that carry a paramType become
                        // parameters: CUR ones as "cur", CURS ones as "curs". Each gets valuetype
                        // "1" and the column number as its name.
                        if ("extend".equals(source) && Objects.nonNull(paramType)) {
                            if (ColumnParamTypeEnum.CUR.getCode() == paramType) {
                                extCurShortNumberList.add(number);
                            } else if (ColumnParamTypeEnum.CURS.getCode() == paramType) {
                                extCursShortNumberList.add(number);
                            }
                        }
                    }
                }
                //需要添加到参数表里面去
                for (String shortNumber : extCurShortNumberList) {
                    Map<String, Object> varObject = new HashMap<>();
                    varObject.put("valuetype", "1");
                    varObject.put("number", shortNumber);
                    varObject.put("name", shortNumber);
                    varObject.put("paramtype", "cur");
                    dimParamList.add(varObject);
                }

                for (String shortNumber : extCursShortNumberList) {
                    Map<String, Object> varObject = new HashMap<>();
                    varObject.put("valuetype", "1");
                    varObject.put("number", shortNumber);
                    varObject.put("name", shortNumber);
                    varObject.put("paramtype", "curs");
                    dimParamList.add(varObject);
                }

            }

            // cur short numbers are matched case-insensitively against the model's dimensions, and
            // a match gets an empty single "member" map. Short numbers without a match add
            // nothing. The matched map from dimList is modified in place.
            for (String shortNumber : curShortNumberList) {
                Map<String, Object> findDim = dimList.stream().filter(m -> (shortNumber.equalsIgnoreCase(m.get("shortNumber").toString()))).findAny().orElse(null);
                if (Objects.nonNull(findDim)) {
                    findDim.put("member", new LinkedHashMap<>(1));
                    dimParamList.add(findDim);
                }
            }
            // curs matches get an empty "members" list and isDim "2" before being added.
            for (String shortNumber : cursShortNumberList) {
                Map<String, Object> findDim = dimList.stream().filter(m -> (shortNumber.equalsIgnoreCase(m.get("shortNumber").toString()))).findAny().orElse(null);
                if (Objects.nonNull(findDim)) {
                    findDim.put("members", new ArrayList<>(0));
                    findDim.put("isDim", "2");
                    dimParamList.add(findDim);
                }
            }
        }

        JSONObject dataObj = new JSONObject();
        dataObj.put("id", newVaule.getString("id"));
        dataObj.put("name", newVaule.getString("name"));
        dataObj.put("number", newVaule.getString("number"));
        dataObj.put("type", type);
        dataObj.put("columns", columnList);
        dataObj.put("varParams", variableList);
        dataObj.put("dimParams", dimParamList);
        dataObj.put("datesetFilterItems", new ArrayList<>());
        // Types other than "3" also report their data source type, resolved from the dataset's
        // disclosure model.
        if (!"3".equals(type)) {
            DynamicObject discModel = dataset.getDynamicObject("discmodel");
            String dataSrcType = DatasetServiceHelper.getDataSourceTypeOfSingleDS(datasetId, discModel);
            dataObj.put("dataSrcType", dataSrcType);
        }
        return AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_DS_F7_RESULT, dataObj, primaryKey);
    }

    /**
     * For metadata datasets every variable is passed through with paramtype "var", and cur/curs
     * short numbers become text-type parameters named after the matching column.
     */
    private static void setMetadataParamOrVarList(DatasetVarAndDim varAndDimResult, List<Map<String, Object>> variableList, List<Map<String, Object>> dimParamList, List<Map<String, Object>> columnList) {
        List<Map<String, Object>> varSourceList = varAndDimResult.getVariableList();
        List<String> curShortNumberList = varAndDimResult.getCurShortNumberList();
        List<String> cursShortNumberList = varAndDimResult.getCursShortNumberList();
        for (Map<String, Object> varObject : varSourceList) {
            varObject.put("modifyvalue", null);
            varObject.put("paramtype", "var");
            variableList.add(varObject);
        }
        setDimParamList(curShortNumberList, dimParamList, columnList, "cur");
        setDimParamList(cursShortNumberList, dimParamList, columnList, "curs");
    }

    private static void setDimParamList(List<String> shortNumberList, List<Map<String, Object>> dimParamList, List<Map<String, Object>> columnList, String paramType) {
        if (Objects.nonNull(shortNumberList) && shortNumberList.size() > 0) {
            for (String shortNumber : shortNumberList) {
                Map<String, Object> dimObject = Maps.newHashMapWithExpectedSize(4);
                dimObject.put("valuetype", VariableTypeEnum.TEXT.getStringCode());
                dimObject.put("number", shortNumber);
                // Example: shortNumber "org" with a column {number:"org", name:"Organisation"}
                // gives the name "Organisation"; without such a column the name is "org". Only the
                // first matching column counts.
                Map<String, Object> columnInfo = columnList.stream().filter(column -> column.get("number").equals(shortNumber)).findFirst().orElse(null);
                if (Objects.nonNull(columnInfo)) {
                    String name = (String) columnInfo.get("name");
                    dimObject.put("name", name);
                } else {
                    dimObject.put("name", shortNumber);
                }
                dimObject.put("paramtype", paramType);
                dimParamList.add(dimObject);
            }
        }
    }

    /**
     * 数据集计算公式和数据规则，界面用于提示
     *
     * @param newValue
     * @param primaryKey
     * @param cache
     * @return
     */
    public static Object datasetFormulaResult(DynamicObject newValue, String primaryKey, String cache, Long discModelId) {
        if (!Objects.nonNull(newValue)) {
            return null;
        }
        // The record is queried again by primary key in its own entity to read formulatype and the
        // single dataset id.
        DynamicObject searchAgainMulDataset = QueryServiceHelper.queryOne(newValue.getDataEntityType().getName(), "single.dataset.id,formulatype", new QFilter[]{new QFilter("id", QCP.equals, newValue.getPkValue())});
        JSONObject dataObj = new JSONObject();
        dataObj.put("id", newValue.getString("id"));
        dataObj.put("name", newValue.getString("name"));
        dataObj.put("number", newValue.getString("number"));
        dataObj.put("formulatype", searchAgainMulDataset.getString("formulatype"));
        // Only formula type "1" has a single dataset, whose data source type is added.
        if ("1".equals(searchAgainMulDataset.getString("formulatype"))) {
            String dataSrcType = DatasetServiceHelper.getDataSourceTypeOfSingleDS(searchAgainMulDataset.getLong("single.dataset.id"), discModelId.longValue());
            dataObj.put("dataSrcType", dataSrcType);
        }
        // cache is a JSON map; its "mark" value, when present, is passed through unchanged.
        if (StringUtils.isNotBlank(cache)) {
            Map<String, Object> map = SerializationUtils.fromJsonString(cache, Map.class);
            if (map.containsKey("mark")) {
                dataObj.put("mark", map.get("mark"));
            }
        }
        return AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_DATASET_FORMULA_RESULT, dataObj, primaryKey);
    }

    /**
     * 保存模块
     *
     * @param dmModelId
     * @param pageId
     * @param eventArgs
     */
    public static void saveModule(AbstractBaseFormPlugin plugin, Long dmModelId, String pageId, String eventArgs) {
        // Opens the save-as window for a component; the component JSON is passed as itemJsonData,
        // and the close callback uses the same form id.
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", dmModelId);
        params.put("itemJsonData", eventArgs);
        String formId = "far_module_reportity_bak";
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(params);
        formShowParameter.setParentPageId(pageId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("组件另存为", "AnalysisServiceHelper_1", "epm-far-formplugin"));
        CloseCallBack closeCallBack = new CloseCallBack(plugin, formId);
        formShowParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * 组件库组件分类添加组件
     *
     * @param dmModelId
     * @param chapterId
     * @param eventArgs
     * @return
     */
    public static Object moduleAddItem(Long dmModelId, Long chapterId, String eventArgs) {
        // Inserts a library component into the chapter: its dataset is copied into the chapter and
        // its ids are renewed.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        Long moduleId = LongUtil.toLong(jsonObject.getString("moduleId"));
        Map<String, Object> module = ModuleServiceHelper.getModule(dmModelId, moduleId);
        if (!Objects.nonNull(module)) {
            throw new KDBizException(ResManager.loadKDString("组件不存在",
                    "AnalysisServiceHelper_2", "epm-far-formplugin"));
        }
        JSONObject itemObject = new JSONObject();
        String moduleStr = module.get("properties").toString();
        JSONArray resultJsonArray = new JSONArray();

        //如果是多图场景，新拖入的多个图形id随机化，保持图形无差异
        if (moduleStr.charAt(0) == '[') {
            JSONArray jsonArray = JSON.parseArray(moduleStr);
            Map<String, String> idMap = new HashMap<>();
            for (Object object : jsonArray) {
                if (object instanceof JSONObject) {
                    JSONObject jo = (JSONObject) object;
                    JSONObject item = buildItem(jo, jo.getJSONObject("dataset"), chapterId, moduleId, idMap);
                    resultJsonArray.add(item);
                }
            }
            /**
             * pid从idMap取值，lineList替换引用，currTabId从idMap取值
             */
            resultJsonArray.forEach(a -> {
                        JSONObject joa = (JSONObject) a;
                        if (!"0".equals(joa.getString("pid"))) {
                            joa.put("pid", idMap.get(joa.getString("pid")));
                        }
                        JSONObject joc = joa.getJSONObject("c");
                        if (joc != null) {
                            JSONArray lineList = joc.getJSONArray("lineList");
                            if (lineList != null && lineList.size() > 0) {
                                lineList.forEach(b -> {
                                    JSONObject job = (JSONObject) b;
                                    String from = job.getString("from");
                                    job.put("from", replaceLineList(job, from, idMap));
                                    String to = job.getString("to");
                                    job.put("to", replaceLineList(job, to, idMap));
                                });
                            }
                            String currTabId = joc.getString("currTabId");
                            if (currTabId != null && !"".equals(currTabId)) {
                                joc.put("currTabId", idMap.get(currTabId));
                            }
                        }
                    }
            );

            return resultJsonArray;
        }
        itemObject = JSON.parseObject(moduleStr);
        // A single component is built without idMap, as nothing else in it refers to its old id.
        return buildItem(itemObject, itemObject.getJSONObject("dataset"), chapterId, moduleId, null);
    }

    /**
     * lineList里的from替换成idMap中
     *
     * @param job
     * @param from
     * @param idMap
     * @return
     */
    private static String replaceLineList(JSONObject job, String from, Map<String, String> idMap) {
        // Replaces the last run of digits in a line endpoint with its new id from idMap. Example:
        // "node12_345" with idMap {"345":"999"} becomes "node12_999". String.replace swaps every
        // occurrence of that digit run. An empty input returns "".
        if (!"".equals(from)) {
            Pattern patternId = Pattern.compile("\\d+");
            Matcher matcherId = patternId.matcher(from);
            String id = "";
            while (matcherId.find()) {
                id = matcherId.group();
            }
            return from.replace(id, idMap.get(id));
        }
        return "";
    }

    /**
     * 构建拖入组件图形
     *
     * @param itemObject
     * @param datasetObject
     * @param chapterId
     * @param moduleId
     * @param idMap
     * @return
     */
    private static JSONObject buildItem(JSONObject itemObject, JSONObject datasetObject, Long chapterId, Long moduleId, Map<String, String> idMap) {
        // A dataset with a positive id is copied into the chapter, and the first copied id becomes
        // the component's dataset id. A null copy result throws; an empty one keeps the old id.
        if (Objects.nonNull(datasetObject)) {
            long datasetId = LongUtil.toLong(datasetObject.get("id"));
            if (datasetId > 0) {
                //拷贝数据集到报告
                long[] dsList = DatasetServiceHelper.copyChapterDataset(datasetId, chapterId);
                if (Objects.isNull(dsList)) {
                    throw new KDBizException(ResManager.loadKDString("组件不存在",
                            "AnalysisServiceHelper_2", "epm-far-formplugin"));
                }
                if (dsList.length > 0) {
                    itemObject.getJSONObject("dataset").put("id", Long.valueOf(dsList[0]).toString());
                }
            }
        }
        // copyfrom records the source module id with type "module". The component itself gets a
        // new long id, which is also recorded in idMap when one is given.
        Map<String, Object> copyfrom = new LinkedHashMap<>(2);
        copyfrom.put("id", moduleId.toString());
        copyfrom.put("type", "module");
        //直接拖拽，使用新生成图形的id
        String itemId = String.valueOf(ID.genLongId());
        if (idMap != null) {
            idMap.put(itemObject.getString("id"), itemId);
        }
        itemObject.put("id", itemId);
        itemObject.put("copyfrom", copyfrom);
        return itemObject;
    }

    /**
     * 封装查询参数默认值
     *
     * @return
     */
    public static Object getDefaultQueryConfig(Long dmModelId, Long modelId) {
        // Each call generates a new id, so two defaults never share one. The type is the query
        // module number, dimList holds the model's fixed dimensions, and floatButton holds the
        // default button.
        JSONObject dataObj = new JSONObject();
        dataObj.put("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()).toString());
        dataObj.put("name", "QueryConfig");
        dataObj.put("number", "QueryConfig");
        dataObj.put("type", ModuleEnum.Analysis_QUERY.getNumber());
        List<Map<String, Object>> dimList = getDimList(dmModelId, modelId);
        dataObj.put(DIMLIST, dimList);

        Map<String, Object> floatButton = getDefaultFloatButton();
        dataObj.put("floatButton", floatButton);
        return dataObj;
    }

    /**
     * 设置维度默认值
     *
     * @param dmModelId
     * @param modelId
     */
    public static List<Map<String, Object>> getDimList(Long dmModelId, Long modelId) {
        List<Map<String, Object>> dimSourceList = AnalysisSingleF7ServiceHelper.getDimList(dmModelId, modelId);
        List<Map<String, Object>> dimList = Lists.newArrayListWithCapacity(6);

        // The model is read from cache and modeltype selects the fixed list; any other type leaves
        // defaultDim empty, so no dimension is kept. Example: modeltype "1" with source numbers
        // "Entity" and "Account" keeps only "Entity", because "entity" is in the list.
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(dmModelId, "fidm_model");
        String modelType = dmmodel.getString("modeltype");
        List<String> defaultDim = Lists.newArrayListWithCapacity(5);
        if ("1".equals(modelType)) {
            defaultDim = BCM_FIXEDDIM;
        } else if ("2".equals(modelType)) {
            defaultDim = EPM_FIXEDDIM;
        }
        for (Map<String, Object> dim : dimSourceList) {
            if (Objects.nonNull(dim.get("number"))) {
                String dimNumber = dim.get("number").toString().toLowerCase();
                if (defaultDim.contains(dimNumber)) {
                    dimList.add(dim);
                }
            }
        }
        return dimList;
    }

    /**
     * Default float button: visible, at X 10 and Y 500.
     */
    public static Map<String, Object> getDefaultFloatButton() {
        Map<String, Object> floatButton = Maps.newHashMapWithExpectedSize(4);
        floatButton.put("hidden", false);
        floatButton.put("X", 10);
        floatButton.put("Y", 500);
        return floatButton;
    }

    /**
     * 封装页面参数默认值
     *
     * @return
     */
    public static Object getDefaultPageConfig() {
        // Default design page, with a fresh id on each call.
        JSONObject dataObj = new JSONObject();
        dataObj.put("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()).toString());
        dataObj.put("name", "PageConfig");
        dataObj.put("number", "PageConfig");
        dataObj.put("type", ModuleEnum.Analysis_PAGE.getNumber());
        dataObj.put("url", "");
        dataObj.put("size", "2"); // 1-A3 2-A4
        dataObj.put("width", "1024"); // 画布宽, px
        dataObj.put("height", "768"); // 画布高, px
        dataObj.put("backgroundSize", "100% 100%");
        return dataObj;
    }

    /**
     * 主页面数据初始化
     *
     * @return
     */
    private static Object getThemeDefaultPageConfig() {
        // The theme default adds manual switching, a 10-second switch time, bottom tabs 40px high,
        // and normal and selected tab styles that differ only in background colour.
        JSONObject dataObj = new JSONObject();
        dataObj.put("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()).toString());
        dataObj.put("name", "PageConfig");
        dataObj.put("number", "PageConfig");
        dataObj.put("type", ModuleEnum.Analysis_PAGE.getNumber());
        dataObj.put("url", "");
        dataObj.put("size", "2"); // 1-A3 2-A4
        dataObj.put("width", "1024"); // 画布宽, px
        dataObj.put("height", "768"); // 画布高, px
        dataObj.put("backgroundSize", "100% 100%");

        dataObj.put("switchMode", "hand");// 切换方式  hand手动  auto自动
        dataObj.put("switchTime", 10); // 切换时间，单位秒
        dataObj.put("tabPosition", "bottom"); // 菜单位置 left top bottom right
        dataObj.put("tabHeight", "40"); // 导航高度, px

        Map<String, Object> tabStyle = new HashMap<>(5);
        tabStyle.put("fontStyle", "normal"); // 字体风格
        tabStyle.put("fontWeight", "normal"); // 字体粗细
        tabStyle.put("underline", "none"); // 下划线
        tabStyle.put("fontSize", "16");// 字体大小, px
        tabStyle.put("foreColor", "#000000");// 字体颜色
        tabStyle.put("backColor", "rgba(211, 203, 183, 0.5)"); // 字体背景颜色
        dataObj.put("tabStyle", tabStyle); // 导航选项样式(正常)

        Map<String, Object> selectedTabStyle = new HashMap<>(5);
        selectedTabStyle.put("fontStyle", "normal");
        selectedTabStyle.put("fontWeight", "normal");
        selectedTabStyle.put("underline", "none");
        selectedTabStyle.put("fontSize", "16");
        selectedTabStyle.put("foreColor", "#000000");
        selectedTabStyle.put("backColor", "rgba(255, 255, 255, 1)");
        dataObj.put("selectedTabStyle", selectedTabStyle); // 导航选项样式(选中)
        return dataObj;
    }

    /**
     * i18n信息
     *
     * @return
     */
    public static Object getI18n() {
        // Only the current language tag is sent.
        Lang lang = Lang.get();
        JSONObject dataObj = new JSONObject();
        dataObj.put("lang", lang.getLangTag());
        return dataObj;
    }

    /**
     * 无数据集返回0
     *
     * @param itemObject
     * @return
     */
    public static Long getDatasetId(JSONObject itemObject) {
        // Components without a dataset object give 0; otherwise the dataset id is normalised
        // through LongUtil.
        Long retVal = 0L;
        JSONObject dataset = itemObject.getJSONObject("dataset");
        if (Objects.nonNull(dataset)) {
            retVal = LongUtil.toLong(itemObject.getJSONObject("dataset").getLong("id"));
        }
        return retVal;
    }

    /**
     * 获取组件调用缺省数据接口缺省参数封装
     *
     * @param dimListArray 配置的维度列表
     * @return
     */
    public static Map<String, Object> getDefaultparamData(JSONArray dimListArray) {
        // Builds a defaultparam map from a dimList. JSONObject entries that are dimension query
        // entries add shortNumber to member, or to null when there is no member. Map entries add
        // shortNumber to their "id". Anything else is ignored. A null member later makes
        // previewResult report missing defaults.
        Map<String, Object> dimMemberMap = new HashMap<>(5);
        for (Object dim : dimListArray) {
            if (dim instanceof JSONObject) {
                JSONObject dimObject = (JSONObject) dim;
                if (isDimQueryConfig(dimObject)) {
                    JSONObject memberObject = dimObject.getJSONObject("member");
                    dimMemberMap.put(dimObject.getString("shortNumber"), Objects.isNull(memberObject) ? null : memberObject);
                }
            } else if (dim instanceof Map) {
                Map dimMap = (HashMap) dim;
                if (isDimQueryConfig(dimMap)) {
                    dimMemberMap.put((String) dimMap.get("shortNumber"), dimMap.get("id"));
                }
            }
        }
        return dimMemberMap;
    }

    /**
     * 报表切片转换成F模块结构一组件处理
     *
     * @param newEventArgs
     * @return
     */
    public static String moduleStyleRest(String newEventArgs) {
        // Prepares a module preview layout: white page background, each top-level component (pid
        // "0") moved to x 0, y 48, and divided-line components resized to 400×150 with a line
        // width of 600. Components with any other pid keep their position.
        JSONObject jsonObject = JSONObject.parseObject(newEventArgs);
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
        pageConfig.put("backgroundColor", "rgba(255, 255, 255, 1)");
        JSONArray modules = jsonObject.getJSONArray("itemList");
        if (Objects.nonNull(modules)) {
            for (Object module : modules) {
                JSONObject m = (JSONObject) module;
                if (!"0".equals(m.get("pid"))) {
                    continue;
                }
                if (StringUtils.equals(m.getString("type"), "analysis_divided_line")) {
                    JSONObject c = m.getJSONObject("c");
                    m.put("w", 400);
                    m.put("h", 150);
                    c.put("lw", 600);
                }
                m.put("x", 0);
                m.put("y", 48);
            }
        }
        return JSONObject.toJSONString(jsonObject);
    }

    /**
     * A dimension query entry has valuetype equal to the DIM code and no dimid; dimension
     * variables carry a dimid and are excluded. A missing valuetype returns false.
     */
    public static boolean isDimQueryConfig(JSONObject dimObject) {
        Integer valuetype = dimObject.getInteger("valuetype");
        if (Objects.nonNull(valuetype)) {
            String dimId = dimObject.getString("dimid");
            if (valuetype == VariableTypeEnum.DIM.getCode() && Objects.isNull(dimId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Map variant; valuetype is parsed from its text form, so it may be stored as a number or as a
     * string.
     */
    public static boolean isDimQueryConfig(Map dimMap) {
        if (dimMap.get("valuetype") != null) {
            int valueType = Integer.parseInt(String.valueOf(dimMap.get("valuetype")));
            String dimId = (String) dimMap.get("dimid");
            if (valueType == VariableTypeEnum.DIM.getCode() && Objects.isNull(dimId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 界面查询维度列表与库中不一致时，用界面维度列表覆盖更新viewdata
     * @param eventArgs
     * @param formId
     * @param formNum
     */
    public static void updateDynamicObject(String eventArgs,String formId,String formNum){
        // Replaces the stored queryConfig dimList of record formId in entity formNum with the
        // page's list when they differ, then updates that record; equal lists cause no write. The
        // stored viewdata must contain a queryConfig.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject viewQueryConfig = jsonObject.getJSONObject("queryConfig");
        JSONArray viewDimList = viewQueryConfig.getJSONArray(DIMLIST);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(formId),formNum);
        String dbViewData = dynamicObject.getString("viewdata");
        JSONObject dbJsonObject = JSON.parseObject(dbViewData);
        JSONObject dbQueryConfig = dbJsonObject.getJSONObject("queryConfig");
        JSONArray dbDimList = dbQueryConfig.getJSONArray(DIMLIST);
        if(!viewDimList.equals(dbDimList)){
            dbQueryConfig.remove(DIMLIST);
            dbQueryConfig.put(DIMLIST, viewDimList);
            dynamicObject.set("viewdata", SerializationUtils.toJsonString(dbJsonObject));
            SaveServiceHelper.update(dynamicObject);
        }
    }

    /**
     * Only for module cards with at least one component: the first component's CGTheme, if any, is
     * copied into pageConfig.
     */
    public static void addModuleCGTheme(JSONObject jsonObject, JSONArray modules, String type) {
        if (CardType.MODULE.getType().equals(type) && !modules.isEmpty()) {
            JSONObject module = (JSONObject) modules.get(0);
            JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
            if (Objects.nonNull(module.getJSONObject("CGTheme"))) {
                pageConfig.put("CGTheme", module.getJSONObject("CGTheme"));
            }
        }
    }

    /**
     * 获取modelId
     *
     * @param previewData
     * @return
     */
    public static Long convertModelId(Object previewData){

        // Returns the disclosure model id of the module being previewed, or 0. Payloads with a
        // chapterId, with primaryKey "normal", or without primaryKey return 0 at once.
        Long dmModelId = 0L;
        Long primaryKey = 0L;
        //根据组件数据集获取模型id
        if (!ObjectUtils.isEmpty(previewData)) {
            JSONObject jsonObject = JSON.parseObject(previewData.toString());
            // 如果存在章节id，说明可能是轻分析卡片，也可能是变量预览；
            Object chapterId = jsonObject.get("chapterId");
            if (!ObjectUtils.isEmpty(chapterId)) {

                return dmModelId;

            }
            Object primaryKeyData = jsonObject.get("primaryKey");
            if (!ObjectUtils.isEmpty(primaryKeyData)) {
                //模板预览
                if ("normal".equals(primaryKeyData)) {

                    return dmModelId;

                }
                //组件模块预览
                else {
                    // Any other primaryKey is read as the module id.
                    primaryKey = jsonObject.getLong("primaryKey");
                }
            } else {

                return dmModelId;

            }
        }

        // Follows module, then its dataset, then the dataset's disclosure model id; a missing
        // record at either step keeps 0. Example: primaryKey "123" loads module 123, then its
        // dataset, and returns that dataset's discmodel id.
        if (primaryKey != 0) {
            //如果不等于0，说明此时解析的卡片是组件模块预览页面
            QFBuilder modelBuilder = new QFBuilder("id", "=", primaryKey);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("fidm_modulerepository", "id,datasetid", modelBuilder.toArray());
            long model = 0;
            if (dynamicObject != null) {
                Long datasetid = dynamicObject.getLong("datasetid.id");
                modelBuilder = new QFBuilder("id", "=", datasetid);
                dynamicObject = BusinessDataServiceHelper.loadSingle("fidm_dataset", "id,discmodel", modelBuilder.toArray());
                if (dynamicObject != null) {
                    Long discmodel = dynamicObject.getLong("discmodel.id");
                    model = discmodel;
                }
            }
            if(model != 0){
                dmModelId = model;
            }
        }

        return dmModelId;

    }

}
