/*
 * Builds the JSON payloads that the plugins hand to SendToVue for the designer control. Each
 * method fills a new fastjson JSONObject with "dataType", which is the toString of a
 * PropsDataType, along with the fields the designer reads for that type, and then stamps it with
 * TimeServiceHelper.now(). themeInitResult passes its finished object to buildThemePreviewParams,
 * which reads the "theme" entry that was just stored and derives per-page parameters from it. The
 * two remaining helpers do not build payloads: one sets the position of a dialog text field
 * through AnalysisSingleF7ServiceHelper, and the other opens a modal list of the board's publish
 * log.
 */
package kd.epm.far.formplugin.faranalysis;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.far.business.common.control.TextEditElement;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisPublishLogServiceHelper;

/**
 * The payloads the analysis designer (the custom control of a board, a theme or a home card)
 * receives: each carries its data type ("dataType", a PropsDataType), its data and the current
 * time ("t"), so two equal payloads still differ. The EMR twin is BizModelAnalysisDesignHelper.
 */
public class AnalysisDesignHelper {

    /** The designer's data when a board opens for design: components, page and query settings, variables, datasets, dimensions and components of the repository. */
    public static Object dataInit(Object itemList, Object pageConfig, Object queryConfig, Object gbVarList, Object localVarList,
                                  Object gbDatasetList, Object localDatasetList, Object dimList, Object moduleList, Object i18n,
                                  boolean isReset, Long chapterId) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", AnalysisDesignConstants.PropsDataType.DATA_HOME_INIT.toString());
        dataObj.put("designMode", true);
        dataObj.put("i18n", i18n);
        dataObj.put("pageConfig", pageConfig);
        dataObj.put("queryConfig", queryConfig);
        dataObj.put("itemList", itemList);
        dataObj.put("gbVarList", gbVarList);
        dataObj.put("localVarList", localVarList);
        dataObj.put("gbDatasetList", gbDatasetList);
        dataObj.put("localDatasetList", localDatasetList);
        dataObj.put("dimList", dimList);
        dataObj.put("moduleList", moduleList);
        dataObj.put("isReset", isReset);
        dataObj.put("t", TimeServiceHelper.now());
        // A null chapterId is stored as null because toString is not called on it; otherwise the
        // id goes in as its decimal text, so 1024L is sent as "1024".
        dataObj.put("chapterId", Objects.isNull(chapterId) ? null : chapterId.toString());
        return dataObj;
    }

    /** A command without data (such as DATA_PREVIEW: show the board as a preview). */
    public static Object getPropsDataResult(AnalysisDesignConstants.PropsDataType dataType) {
        // Delegates with a null data and a null primaryKey, so the payload carries only the type
        // and the time.
        return getPropsDataResult(dataType, null, null);
    }

    /** The reply to an event: data type, data and the primary key of the event it answers. */
    public static Object getPropsDataResult(AnalysisDesignConstants.PropsDataType dataType, Object data, String primaryKey) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", dataType.toString());
        dataObj.put("data", data);
        dataObj.put("primaryKey", primaryKey);
        dataObj.put("t", TimeServiceHelper.now());
        return dataObj;
    }

    /** A board shown with its calculated components (preview, or design mode after a preview). */
    public static Object dataPreviewResult(boolean isDesignMode, Object itemList, Object pageConfig, Object queryConfig, Object i18n, Long chapterId) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", AnalysisDesignConstants.PropsDataType.DATA_PREVIEW_RESULT.toString());
        dataObj.put("designMode", isDesignMode);
        dataObj.put("pageConfig", pageConfig);
        dataObj.put("queryConfig", queryConfig);
        dataObj.put("i18n", i18n);
        dataObj.put("itemList", itemList);
        dataObj.put("chapterId", Objects.isNull(chapterId) ? null : chapterId.toString());
        dataObj.put("t", TimeServiceHelper.now());
        return dataObj;
    }

    /** One component recalculated with its own parameters (individual setting), for the component of the primary key. */
    public static Object paramPreviewResult(boolean isDesignMode, Object data, Object pageConfig, Object queryConfig, Object i18n, String primaryKey) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", AnalysisDesignConstants.PropsDataType.EVENT_INDIVIDUALIZED_SETTING_RWSULT.toString());
        dataObj.put("designMode", isDesignMode);
        dataObj.put("data", data);
        dataObj.put("pageConfig", pageConfig);
        dataObj.put("queryConfig", queryConfig);
        dataObj.put("i18n", i18n);
        dataObj.put("primaryKey", primaryKey);
        dataObj.put("t", TimeServiceHelper.now());
        return dataObj;
    }

    /** A page of a theme analysis recalculated after a search (query area). */
    public static Object themePageRefreshPreviewResult(boolean isDesignMode, Object itemList, Object pageConfig, Object queryConfig, Object i18n) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", AnalysisDesignConstants.PropsDataType.DATA_THEME_PAGE_REFRESH_RESULT.toString());
        dataObj.put("designMode", isDesignMode);
        dataObj.put("itemList", itemList);
        dataObj.put("pageConfig", pageConfig);
        dataObj.put("queryConfig", queryConfig);
        dataObj.put("i18n", i18n);
        dataObj.put("t", TimeServiceHelper.now());
        return dataObj;
    }

    /** A theme analysis with its boards (pages), each with its calculated data. */
    public static Object themeInitResult(boolean isDesignMode, Object pageConfig, Object i18n, Object theme, boolean isEMR) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", AnalysisDesignConstants.PropsDataType.DATA_THEME_INIT.toString());
        dataObj.put("designMode", isDesignMode);
        dataObj.put("pageConfig", pageConfig);
        dataObj.put("i18n", i18n);
        dataObj.put("theme", theme);
        dataObj.put("isEMR", isEMR);
        dataObj.put("t", TimeServiceHelper.now());
        // This call has to come after the put of "theme", because buildThemePreviewParams reads
        // the theme back out of dataObj; if it ran earlier, previewParams would always be empty.
        buildThemePreviewParams(dataObj);
        return dataObj;
    }

    /**
     * Adds to the data of a theme analysis its parameters per page ("previewParams": page id to
     * the dimList of the page's query settings), which the view shows above the page.
     */
    @SuppressWarnings("unchecked")
    public static void buildThemePreviewParams(JSONObject dataObj) {
        // A LinkedHashMap keeps the pages in the order of pageList, so the view gets the
        // parameters in page order.
        Map<String, Object> params = new LinkedHashMap<>();
        Object theme = dataObj.get("theme");
        // When the theme is null or not a Map, pages is null, the loop is skipped, and an empty
        // previewParams is still stored.
        Object pages = theme instanceof Map ? ((Map<String, Object>) theme).get("pageList") : null;
        if (pages instanceof List) {
            for (Object page : (List<Object>) pages) {
                // Each entry of pageList is cast to a Map, so an entry of any other kind throws a
                // ClassCastException.
                Map<String, Object> pageMap = (Map<String, Object>) page;
                Object dataInit = pageMap.get("data_init");
                // Only a data_init that is a JSONObject is read; a missing data_init, or one of
                // another kind, leaves queryConfig null.
                JSONObject queryConfig = dataInit instanceof JSONObject ? ((JSONObject) dataInit).getJSONObject("queryConfig") : null;
                // The key is String.valueOf of the page id, so a page without an id is filed under
                // "null" and a repeated id keeps the last page. For example, page 7 with no query
                // settings maps "7" to an empty JSONArray.
                params.put(String.valueOf(pageMap.get("id")), queryConfig == null ? new JSONArray() : queryConfig.get("dimList"));
            }
        }
        // previewParams is always present, even when it is empty.
        dataObj.put("previewParams", params);
    }

    /** A text field of the parameter dialog at its place (a current-period value). */
    public static TextEditElement createTextEditElement(String name, String sign, Integer index, String sourceName) {
        // The sign is lower-cased, so a null sign throws a NullPointerException.
        TextEditElement element = new TextEditElement(name, sign.toLowerCase(), null);
        AnalysisSingleF7ServiceHelper.BuildF7StyleForPreview(element, index, sourceName);
        return element;
    }

    /** Opens the publish log of a board (far_analysispublishlog rows of the template). */
    public static void catPublishLogView(AbstractFormPlugin plugin, Long templateId) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(AnalysisPublishLogServiceHelper.ENTITY);
        // Only publish log rows whose template equals templateId are listed.
        param.getListFilterParameter().getQFilters().add(new QFilter("template", "=", templateId));
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The list has no close callback, so closing it returns nothing to the plugin.
        plugin.getView().showForm(param);
    }
}
