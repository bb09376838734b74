/*
 * Renders a home-page card's content and sends it to the Vue front end through SendToVue. On new
 * data it reads the card's binding row in far_moduleandcard and resolves the model from the bound
 * theme analysis or module repository, falling back to the inherited getDMModel. It then checks
 * the user's permission on that item and sends theme-analysis data, module preview data or an
 * error payload. If the card has no binding and design mode is "1", it opens a modal configuration
 * form. When that form closes, closedCallBack renders the returned items and deletes bindings
 * whose cards no longer appear in bos_mainpagecardconfig; it also handles results from the
 * far_preview_config quick-settings form.
 */
package kd.epm.far.formplugin.faranalysis.apphome;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.far.enums.CardType;
import kd.epm.far.business.far.enums.DynamicControlSourceEnum;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.formplugin.faranalysis.AbstractAnalysisPlugin;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignConstants;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignHelper;
import kd.epm.far.formplugin.faranalysis.AnalysisServiceHelper;

public class FarCardApphomePlugin extends AbstractAnalysisPlugin {
    private static final String CARDID = "cardId";
    private static final String CARD = "card";
    private static final String CARDTYPE = "cardtype";
    private static final String LISTCLOSECALLBACK = "listclosecallback";
    private static final String MODELID = "model.id";
    private static final String MODULEREPOSITORYID = "modulerepository.id";
    private static final String THEMATICANALYSISID = "thematicanalysis.id";
    private static final String MYANALYSISID = "myanalysis.id";
    /**
     * Field list for the single far_moduleandcard query in afterCreateNewData; the card type
     * decides which of the three id columns is read afterwards.
     */
    private static final String MODULEANDCARDSELECTINFO = "modulerepository.id,myanalysis.id,cardtype,thematicanalysis.id";
    /**
     * Key in the parent page cache whose value is a JSON map from a card id string to an entry
     * string; showPublishCardContent parses that entry string into the card title.
     */
    private static final String CACHE_ALLCARDCONFIG = "cache_allCardConfig";
    private static final String IFDESIGNMODE = "ifDesignMode";
    /**
     * These delimiters are used by getLocaleStringValue: the text between the first "[" and the
     * first "]" is split on commas into key=value pairs.
     */
    private static final String LEFTSIDE = "[";
    private static final String RIGHTSIDE = "]";
    private static final String COMMA = ",";
    /**
     * Used both as key and value of a marker in the parent page cache so that
     * deleteNotExistCardIdInfo prunes bindings at most once per parent page unless a delete fails.
     */
    private static final String FARCARD = "farcard";
    private static final String CARDSMALLID = "cardid";

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(FarCardApphomePlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, String> custParam = formShowParameter.getOpenStyle().getCustParam();

        // Nothing is rendered unless the open style carries a cardId; a non-numeric value makes
        // Long.valueOf throw.
        if (Objects.nonNull(custParam.get(CARDID))) {
            Long cardId = Long.valueOf(custParam.get(CARDID));
            QFilter cardQFilter = new QFilter(CARD, "=", cardId);
            QFilter[] filter = new QFilter[] {cardQFilter};
            // exists is checked first because queryOne is only used when a binding row is known to
            // exist; a card with no binding goes to the design-mode branch instead.
            boolean exists = QueryServiceHelper.exists("far_moduleandcard", filter);
            // 卡片已有关联数据
            if (exists) {
                ModelInfo dynamicObject = null;
                DynamicObject moduleObject = QueryServiceHelper.queryOne("far_moduleandcard",
                    MODULEANDCARDSELECTINFO, filter);
                String cardType = moduleObject.getString(CARDTYPE);
                Long thematicaAnalysisId = 0L;
                Long searchId = 0L;
                String entityName = "";
                // Both analysis card types are stored in far_themeanalysis but in different id
                // columns; any other type, including a null type, is treated as a module
                // repository card.
                if (Objects.nonNull(cardType) && (CardType.MYANALYSIS.getType().equals(cardType)
                    || CardType.THEMATICANALYSIS.getType().equals(cardType))) {
                    // 主题分析
                    if (CardType.MYANALYSIS.getType().equals(cardType)) {
                        thematicaAnalysisId = moduleObject.getLong(MYANALYSISID);
                    } else {
                        thematicaAnalysisId = moduleObject.getLong(THEMATICANALYSISID);
                    }
                    searchId = thematicaAnalysisId;
                    entityName = "far_themeanalysis";
                } else {
                    searchId = moduleObject.getLong(MODULEREPOSITORYID);
                    entityName = "fidm_modulerepository";
                }
                if (!StringUtils.isBlank(entityName)) {
                    QFilter filterData = new QFilter("id", "=", searchId);
                    DynamicObject modelObject =
                        QueryServiceHelper.queryOne(entityName, "model", new QFilter[] {filterData});
                    // If the bound row is missing, dynamicObject stays null and the fallback below
                    // is used.
                    if (Objects.nonNull(modelObject)) {
                        Long id = modelObject.getLong("model");
                        dynamicObject = new ModelStrategyEx(id).getModel().getModelInfo();
                    }
                }
                // Fallback to the inherited model lookup when the bound item gives no model.
                if (dynamicObject == null) {
                    dynamicObject = getDMModel();
                }
                if (dynamicObject != null) {
                    // The resolved id is cached under dmmodelid before any data is loaded or sent.
                    Long dmModelId = dynamicObject.getId();
                    // 缓存dmmodelid
                    getPageCache().put("dmmodelid", String.valueOf(dmModelId));
                    Long sourceModelId = dynamicObject.getModelId();
                    if (Objects.nonNull(cardType) && (CardType.MYANALYSIS.getType().equals(cardType)
                        || CardType.THEMATICANALYSIS.getType().equals(cardType))) {
                        // 主题分析
                        String permClass =
                            PermClassEntityHelper.getSingleDiscPermission("far_themeanalysis",
                                thematicaAnalysisId, dmModelId, getUserId(), "fidmmodel",
                                ApplicationTypeEnum.FAR.getAppnum());

                        // A permission result of "1" sends the "no permission to view this card"
                        // error instead of the data.
                        if ("1".equals(permClass)) {
                            buildErrAndSend();
                        } else {
                            try {
                                // 获取主题分析数据
                                Map<String, Object> themeResult =
                                    AnalysisServiceHelper.getDataEditByThemeAnalysis(getDmModelId(), thematicaAnalysisId, isEMR());
                                SendToVue(AnalysisDesignHelper.themeInitResult(false, themeResult.get("pageConfig"),
                                    themeResult.get("i18n"), themeResult.get("theme"), isEMR()));
                            } catch (Exception ex) {
                                // Any failure while loading or sending theme data is passed to the
                                // inherited dataError handler and does not propagate.
                                dataError(ex);
                            }
                        }

                    } else {
                        Long moduleId = moduleObject.getLong(MODULEREPOSITORYID);
                        // 模板权限
                        String permClass =
                            PermClassEntityHelper.getSingleDiscPermission("fidm_modulerepository",
                                moduleId, dmModelId, getUserId(), "fidmmodel",
                                ApplicationTypeEnum.FAR.getAppnum());

                        // Builds the same no-permission payload as buildErrAndSend, but inline.
                        if ("1".equals(permClass)) {
                            Map<String, Object> data = Maps.newHashMapWithExpectedSize(1);
                            Map<String, Object> error = Maps.newHashMapWithExpectedSize(1);
                            error.put("msg", ResManager.loadKDString("您无权查看当前卡片。", "FarCardApphomePlugin_2",
                                "epm-far-formplugin", new Object[0]));
                            data.put("error", error);
                            Object result = AnalysisDesignHelper.getPropsDataResult(
                                AnalysisDesignConstants.PropsDataType.DATA_ERROR, data, "");
                            SendToVue(result);
                        } else {
                            // The init map is serialized to JSON and passed to
                            // previewModuleResult; the string it returns is parsed again in
                            // sendAnalysisInfo.
                            Map<String, Object> dataInit =
                                AnalysisServiceHelper.getMoudleDataInit(dmModelId, sourceModelId, moduleId);
                            String dagaInit = AnalysisServiceHelper.previewModuleResult(JSON.toJSONString(dataInit));
                            sendAnalysisInfo(dagaInit, CardType.MODULE.getType());
                        }
                    }

                } else {
                    // 选择体系
                    Map<String, Object> data = Maps.newHashMapWithExpectedSize(1);
                    Map<String, Object> error = Maps.newHashMapWithExpectedSize(1);
                    error.put("msg", ResManager.loadKDString("请先选择体系", "FarCardApphomePlugin_3",
                        "epm-far-formplugin", new Object[0]));
                    data.put("error", error);
                    Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_ERROR, data, "");
                    SendToVue(result);
                }
            } else if (Objects.nonNull(custParam.get(IFDESIGNMODE))) {
                String ifDesignMode = custParam.get(IFDESIGNMODE);

                if ("1".equals(ifDesignMode)) {
                    showPublishCardContent(cardId);
                }
            }
        }
    }

    /**
     * 设计态打开
     */
    private void showPublishCardContent(Long cardId) {
        // Opens far_publishcardcontent modally for this card; the caption is set only when the
        // parent cache has a parseable title for the card, so otherwise the form keeps its default
        // caption.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("far_publishcardcontent");
        parameter.setCustomParam(CARD, cardId);

        // The parent view is fetched without plugins just to reach its page cache, which holds
        // cache_allCardConfig.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        IPageCache parentPageCache = parentView.getService(IPageCache.class);
        if (parentPageCache != null) {
            String allCardConfigStr = parentPageCache.get(CACHE_ALLCARDCONFIG);
            if (StringUtils.isNotEmpty(allCardConfigStr)) {
                Map<String, String> allCardConfigMap = SerializationUtils.fromJsonString(allCardConfigStr, Map.class);
                String cardInfo = allCardConfigMap.get(String.valueOf(cardId));
                if (StringUtils.isNotEmpty(cardInfo)) {
                    LocaleString cardTitle = getLocaleStrFromMapEntryStr(cardInfo);
                    if (Objects.nonNull(cardTitle)) {
                        String cardLocaleTitle = cardTitle.getLocaleValue();
                        String caption = String.format(ResManager.loadKDString("卡片“%s”的发布首页配置。", "FarCardApphomePlugin_1",
                            "epm-far-formplugin", new Object[0]), cardLocaleTitle);
                        parameter.setCaption(caption);
                    }
                }
            }
        }

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback id routes the configuration form's return data to the
        // LISTCLOSECALLBACK branch of closedCallBack.
        CloseCallBack callBack = new CloseCallBack(this, LISTCLOSECALLBACK);
        parameter.setCloseCallBack(callBack);

        this.getView().showForm(parameter);
    }

    /**
     * 删除首页卡片配置中已不存在的卡片关联数据
     */
    private void deleteNotExistCardIdInfo(Long currentCardId) {
        // The marker is put before any work is done, so later calls on the same parent page skip
        // pruning; it is removed again only if the delete throws.
        IPageCache parentPageCache = getView().getParentView().getPageCache();
        String farCardCache = parentPageCache.get(FARCARD);
        if (Objects.isNull(farCardCache)) {
            parentPageCache.put(FARCARD, FARCARD);
            // Loads every binding row with no filter, so pruning covers all cards, not just the
            // current one.
            DynamicObjectCollection moduleAndCardCollection =
                QueryServiceHelper.query("far_moduleandcard", "id,card", null);
            if (Objects.nonNull(moduleAndCardCollection) && moduleAndCardCollection.size() > 0) {
                // id, cardid
                Map<Long, Long> moduleAndCardInfo = Maps.newHashMapWithExpectedSize(moduleAndCardCollection.size());
                Set<Long> cardList = Sets.newHashSetWithExpectedSize(moduleAndCardCollection.size());
                moduleAndCardCollection.forEach(moduleAndCard -> {
                    Long cardId = moduleAndCard.getLong(CARD);
                    moduleAndCardInfo.put(moduleAndCard.getLong("id"), cardId);
                    cardList.add(cardId);
                });

                QFilter cardIdQFilter = new QFilter(CARDSMALLID, "in", cardList);
                QFilter[] filters = new QFilter[] {cardIdQFilter};
                DynamicObjectCollection pageCardConfigCollection =
                    QueryServiceHelper.query("bos_mainpagecardconfig", CARDSMALLID, filters);
                // If none of the bound cards has a page card config row, nothing is deleted.
                if (Objects.nonNull(pageCardConfigCollection) && pageCardConfigCollection.size() > 0) {
                    Set<Long> existCardIds = Sets.newHashSetWithExpectedSize(pageCardConfigCollection.size());
                    pageCardConfigCollection.forEach(pageCardConfig -> {
                        Long existCardId = pageCardConfig.getLong(CARDSMALLID);
                        existCardIds.add(existCardId);
                    });
                    // 移除当前卡片
                    cardList.remove(currentCardId);
                    // 未移除的就是不存在的
                    Boolean isFlag = cardList.removeAll(existCardIds);
                    if (cardList.size() == 0) {
                        return;
                    }
                    Set<Long> removeIds = Sets.newHashSetWithExpectedSize(cardList.size());
                    // Maps the leftover card ids back to the binding row ids, which are what
                    // DeleteServiceHelper needs.
                    moduleAndCardInfo.forEach((k, v) -> {
                        if (cardList.contains(v)) {
                            removeIds.add(k);
                        }
                    });
                    // 删除数据
                    try (TXHandle tx = TX.required("FarCardApphomePlugin.deleteNotExistCardIdInfo")) {
                        try {
                            // The delete runs only when removeAll removed at least one id, that
                            // is, when at least one bound card still had a config row.
                            if (isFlag) {
                                IDataEntityType iDataEntityType =
                                    EntityMetadataCache.getDataEntityType("far_moduleandcard");
                                DeleteServiceHelper.delete(iDataEntityType, removeIds.toArray());
                            }
                        } catch (Exception e) {
                            // Rolls back the transaction, logs the error and clears the marker so
                            // that a later close of the form retries the pruning.
                            tx.markRollback();
                            logger.error(e);
                            parentPageCache.remove(FARCARD);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The returned map carries dmmodel (the model id), cardid (the current card) and entries
        // keyed by card type whose values are item ids.
        if (LISTCLOSECALLBACK.equals(e.getActionId())) {
            if (Objects.nonNull(e.getReturnData())) {
                Map<String, Long> returnMap = (Map)e.getReturnData();
                if (returnMap.get("dmmodel") != null) {
                    Long dmModelId = returnMap.get("dmmodel");
                    ModelInfo dmmodel = new ModelStrategyEx(dmModelId).getModel().getModelInfo();
                    Long sourceModelId = dmmodel.getModelId();
                    Iterator<Map.Entry<String, Long>> iter = returnMap.entrySet().iterator();
                    // Each entry is checked against the card types; dmmodel, cardid and any other
                    // keys match none and are skipped.
                    while (iter.hasNext()) {
                        Map.Entry<String, Long> entry = iter.next();
                        String cardType = entry.getKey();
                        Long carId = entry.getValue();
                        if (CardType.MODULE.getType().equals(cardType)) {
                            Map<String, Object> dataInit =
                                AnalysisServiceHelper.getMoudleDataInit(dmModelId, sourceModelId, carId);
                            String dagaInit = AnalysisServiceHelper.previewModuleResult(JSON.toJSONString(dataInit));
                            sendAnalysisInfo(dagaInit, CardType.MODULE.getType());
                        } else if (CardType.MYANALYSIS.getType().equals(cardType)
                            || CardType.THEMATICANALYSIS.getType().equals(cardType)) { // 主题分析
                            // Theme data here uses the returned model id and passes false where
                            // afterCreateNewData passes isEMR().
                            Map<String, Object> themeResult = AnalysisServiceHelper.getDataEditByThemeAnalysis(dmModelId, carId, false);
                            sendThemeAnalysisInfo(false, themeResult.get("pageConfig"), themeResult.get("i18n"), themeResult.get("theme"));
                        }
                    }
                    // 删除首页卡片配置中已不存在的卡片关联数据
                    deleteNotExistCardIdInfo(returnMap.get("cardid"));
                }
            }
        } else if ("far_preview_config".equals(e.getActionId())) {
            // 快捷设置回传事件
            if (Objects.nonNull(e.getReturnData())) {
                // The quick-settings return data arrives as a serialized string and is turned back
                // into a map holding previewsource and previewresult.
                Map<String, String> returnInfo =
                    (Map<String, String>)ObjectSerialUtil.deSerializedBytes(String.valueOf(e.getReturnData()));
                String previewSource = returnInfo.get("previewsource");
                String previewResult = returnInfo.get("previewresult");
                // For icon-parameter previews only item, pageConfig, queryConfig, i18n and
                // primaryKey are forwarded; a null result sends nothing.
                if (DynamicControlSourceEnum.ICONPARAMETERS.getSourceName().equals(previewSource)) {
                    if (Objects.isNull(previewResult)) {
                        return;
                    }
                    JSONObject jsonObject = JSON.parseObject(previewResult);
                    JSONObject data = new JSONObject(2);
                    JSONObject item = jsonObject.getJSONObject("item");
                    data.fluentPut("item", item);
                    Object result =
                            AnalysisDesignHelper.paramPreviewResult(false, data, jsonObject.getJSONObject("pageConfig"),
                                    jsonObject.getJSONObject("queryConfig"), jsonObject.getJSONObject("i18n"),
                                    jsonObject.getString("primaryKey"));
                    SendToVue(result);
                } else {
                    // Every other preview source is handled by the inherited
                    // previewWithNoDeSerialized.
                    previewWithNoDeSerialized(previewResult, false);
                }
            }
        }
    }

    /**
     * 主题分析数据渲染
     */
    private void sendThemeAnalysisInfo(boolean isDesignMode, Object pageConfig, Object ii18n, Object theme) {
        // Builds the home-init payload for theme analysis: designMode false, isThematicAnalysis
        // true and a current timestamp t; buildThemePreviewParams then adds to the same object in
        // place before it is sent.
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", AnalysisDesignConstants.PropsDataType.DATA_HOME_INIT);
        dataObj.put("designMode", false);
        dataObj.put("pageConfig", pageConfig);
        dataObj.put("i18n", ii18n);
        dataObj.put("theme", theme);
        dataObj.put("t", TimeServiceHelper.now());
        dataObj.put("isThematicAnalysis", true);

        AnalysisDesignHelper.buildThemePreviewParams(dataObj);

        // 发送数据到前端
        SendToVue(dataObj);
    }

    /**
     * 发送结果数据到前端
     */
    private void sendAnalysisInfo(String dataInit, String cardType) {
        // Keys missing from the preview JSON come through as null fields in the payload.
        JSONObject jsonObject = JSON.parseObject(dataInit);
        JSONObject pageConifg = jsonObject.getJSONObject("pageConfig");
        JSONObject I18N = jsonObject.getJSONObject("i18n");
        JSONArray itemList = jsonObject.getJSONArray("itemList");
        JSONObject queryConfig = jsonObject.getJSONObject("queryConfig");
        Object result = finalData(false, itemList, pageConifg, queryConfig, I18N, cardType);
        SendToVue(result);
    }

    /**
     * 卡片数据
     */
    private Object finalData(boolean isDesignMode, Object itemList, Object pageConfig, Object queryConfig, Object ii18n,
        String type) {
        JSONObject dataObj = new JSONObject();
        // Only module cards with an array item list get cardType written into pageConfig; the
        // caller's object is changed in place.
        if (CardType.MODULE.getType().equals(type) && itemList instanceof JSONArray) {
            JSONObject pageConfigJo = (JSONObject)pageConfig;
            pageConfigJo.put("cardType", type);
        }
        dataObj.put("dataType", AnalysisDesignConstants.PropsDataType.DATA_HOME_INIT);
        dataObj.put("designMode", isDesignMode);
        dataObj.put("pageConfig", pageConfig);
        dataObj.put("queryConfig", queryConfig);
        dataObj.put("i18n", ii18n);
        dataObj.put("itemList", itemList);
        dataObj.put("t", TimeServiceHelper.now());
        dataObj.put("isThematicAnalysis", false);
        return dataObj;
    }

    /**
     * map.entryStr字符串转LocaleString
     */
    private LocaleString getLocaleStrFromMapEntryStr(String mapEntryStr) {
        // Returns null for empty input so that showPublishCardContent leaves the caption unset.
        if (kd.bos.util.StringUtils.isEmpty(mapEntryStr)) {
            return null;
        }
        LocaleString localeString = getLocaleStringValue(mapEntryStr);
        return localeString;
    }

    /**
     * mapEntryStr转LocaleString
     */
    private LocaleString getLocaleStringValue(String mapEntryStr) {
        // Only the first "[" and the first "]" count. Example: "x[zh_CN=A, en_US=B=C]" gives the
        // content "zh_CN=A, en_US=B=C" and the map {zh_CN=A, en_US=B=C}, because each value is
        // everything after the first "=".
        int leftStartIdx = mapEntryStr.indexOf(LEFTSIDE);
        int rightStartIdx = mapEntryStr.indexOf(RIGHTSIDE);

        if (leftStartIdx == -1 || rightStartIdx == -1) {
            return null;
        }
        Map<String, String> map = Maps.newHashMapWithExpectedSize(1);
        String entryContentStr = mapEntryStr.substring(leftStartIdx + 1, rightStartIdx);
        if (kd.bos.util.StringUtils.isEmpty(entryContentStr)) {
            return null;
        }
        // A comma inside a value splits it into separate pieces; a piece with no "=", or with
        // nothing after "=", splits to one element and is skipped.
        String[] entryMapArr = entryContentStr.split(COMMA);

        for (int i = 0; i < entryMapArr.length; i++) {
            if (kd.bos.util.StringUtils.isEmpty(entryMapArr[i])) {
                continue;
            }
            String[] keyValueArr = entryMapArr[i].split("=");
            if (keyValueArr == null || keyValueArr.length == 1) {
                continue;
            }
            map.put(keyValueArr[0].trim(), entryMapArr[i].substring(keyValueArr[0].length() + 1).trim());
        }

        LocaleString localeString = LocaleString.fromMap(map);
        return localeString;
    }

    /**
     * 组织错误信息并前端发送
     */
    private void buildErrAndSend() {
        // Sends the same no-permission error as the inline branch in afterCreateNewData.
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(1);
        Map<String, Object> error = Maps.newHashMapWithExpectedSize(1);
        error.put("msg",
            ResManager.loadKDString("您无权查看当前卡片。", "FarCardApphomePlugin_2", "epm-far-formplugin", new Object[0]));
        data.put("error", error);
        Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_ERROR, data, "");
        SendToVue(result);
    }
}
