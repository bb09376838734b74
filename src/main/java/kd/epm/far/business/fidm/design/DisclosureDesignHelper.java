/*
 * Builds the data that the template designer's plugin sends to its front-end editor and handles
 * actions on the component repository. Chapter and template queries become ordered maps for the
 * chapter tree. dataInfo, dataError and convertVueToFile wrap payloads in the DisclosureVueHelper
 * envelope with a fixed type. saveModule opens the repository form with an item's fields, and
 * moduleAddItem does the reverse, turning a stored component into a fresh item of a chapter. The
 * dataset results answer a picker request by its primary key.
 */
package kd.epm.far.business.fidm.design;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.base.DisclosureVueHelper;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;

/**
 * What the designer sends to its editor: the chapter tree, messages, components (items) taken
 * from or saved to the component repository (fidm_modulerepository), datasets picked for an item.
 */
public class DisclosureDesignHelper {

    /** The chapters of the template the permissions do not hide, in order. */
    public static List<Map<String, String>> getChapterInfoByTemplateAndPerm(Long templateId, Map<Long, String> chapterPermMap) {
        List<Map<String, String>> list = new ArrayList<>();
        // Only the template's rows with report 0 are read, which are template chapters, ordered by
        // sequence.
        for (DynamicObject chapter : QueryServiceHelper.query("fidm_chapter", "id,number,name,sequence,commitstatus,enable",
                new QFilter[]{new QFilter("template", "=", templateId), new QFilter("report", "=", 0L)}, "sequence")) {
            // A null permission map gives a null permission, and PermClassBaseHelper.isNoPerm
            // decides what that means.
            String perm = chapterPermMap == null ? null : chapterPermMap.get(chapter.getLong("id"));
            if (PermClassBaseHelper.isNoPerm(perm)) {
                continue;
            }
            // LinkedHashMap keeps the keys in this order when the map is written to JSON.
            Map<String, String> info = new LinkedHashMap<>();
            info.put("id", chapter.getString("id"));
            info.put("number", chapter.getString("number"));
            info.put("name", chapter.getString("name"));
            info.put("sequence", chapter.getString("sequence"));
            info.put("commitstatus", chapter.getString("commitstatus"));
            info.put("enable", chapter.getString("enable"));
            info.put("perm", perm);
            list.add(info);
        }
        return list;
    }

    public static Object getTempalteInfo(Long templateId) {
        DynamicObject template = DisclosureTemplateHelper.getTemplate(templateId);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", template.getString("id"));
        info.put("number", template.getString("number"));
        info.put("name", template.getString("name"));
        info.put("status", template.getString("status"));
        return info;
    }

    /** A message for the editor to show. */
    public static JSONObject dataInfo(String message) {
        return dataInfo(message, null);
    }

    public static JSONObject dataInfo(String message, JSONObject data) {
        JSONObject result = (JSONObject) DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_INFO, data, "");
        result.put("message", message);
        return result;
    }

    /** An error for the editor to show. */
    public static JSONObject dataError(Exception ex) {
        // An exception without a message falls back to toString, so the editor gets at least the
        // exception's class name.
        return (JSONObject) DisclosureVueHelper.getErrorResult(DisclosureConstants.PropsDataType.DATA_ERROR,
                ex.getMessage() == null ? ex.toString() : ex.getMessage(), "");
    }

    /** The data a document page opens with, as the editor takes it. */
    public static JSONObject convertVueToFile(JSONObject data) {
        return (JSONObject) DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_OPENDOC, data, "");
    }

    /** The texts of the editor. */
    public static JSONObject getI18n() {
        JSONObject i18n = new JSONObject();
        i18n.put("save", ResManager.loadKDString("保存", "DisclosureDesignHelper_0", "epm-far-business"));
        i18n.put("noData", ResManager.loadKDString("暂无数据", "DisclosureDesignHelper_1", "epm-far-business"));
        return i18n;
    }

    /** The items without their computed data. */
    public static JSONArray getItemListByNoDataResult(JSONArray itemList) {
        JSONArray items = new JSONArray();
        for (Object item : itemList) {
            // Each item is copied through JSON before "data" is removed, so the caller's items
            // keep their data.
            JSONObject copy = JSON.parseObject(JSON.toJSONString(item));
            copy.remove("data");
            items.add(copy);
        }
        return items;
    }

    /** The bookmarks of the items (id and name) by which the document places them. */
    public static JSONArray convertToBookList(JSONArray itemList) {
        JSONArray books = new JSONArray();
        for (Object item : itemList) {
            // Items may be JSON objects or beans, and toJSON turns either into a JSONObject. The
            // cast fails for an item that is not an object.
            JSONObject json = (JSONObject) JSON.toJSON(item);
            JSONObject book = new JSONObject();
            book.put("id", json.getString("id"));
            book.put("name", json.getString("name"));
            books.add(book);
        }
        return books;
    }

    /** Opens the component repository form to save the item of the event as a component (callback "fidm_modulerepository"). */
    public static void saveModule(IFormView view, AbstractFormPlugin plugin, Long dmModelId, String eventArgs) {
        JSONObject args = JSON.parseObject(eventArgs);
        // The event may wrap the item under "item" or be the item itself; both forms are accepted.
        JSONObject item = args.getJSONObject("item") == null ? args : args.getJSONObject("item");
        Map<String, Object> moduleInfo = new HashMap<>();
        moduleInfo.put("model", dmModelId);
        moduleInfo.put("number", item.getString("number"));
        moduleInfo.put("name", item.getString("name"));
        moduleInfo.put("type", item.getString("type"));
        moduleInfo.put("template", item.getString("template"));
        moduleInfo.put("scope", item.getString("scope"));
        moduleInfo.put("status", "1");
        moduleInfo.put("applytype", item.getString("applytype"));
        moduleInfo.put("comefrom", "1");
        // The whole item is kept as JSON text, and moduleAddItem later parses this same field back
        // into an item.
        moduleInfo.put("properties", item.toJSONString());
        // A missing dataset leaves datasetid null instead of failing.
        moduleInfo.put("datasetid", item.getJSONObject("dataset") == null ? null : item.getJSONObject("dataset").getLong("id"));
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fidm_modulerepository");
        param.setCustomParam("moduleInfo", moduleInfo);
        param.setCustomParam("modelId", dmModelId);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(plugin, "fidm_modulerepository"));
        view.showForm(param);
    }

    /** A new item of the chapter made from the repository component the event names (its "id"). */
    public static Object moduleAddItem(Long dmModelId, Long chapterId, String eventArgs, String wordType) {
        // The event text must be a JSON object. A missing id gives the same business error as a
        // component that no longer exists.
        Long moduleId = JSON.parseObject(eventArgs).getLong("id");
        DynamicObject module = moduleId == null ? null : BusinessDataServiceHelper.loadSingle(moduleId, "fidm_modulerepository");
        if (module == null) {
            throw new KDBizException(ResManager.loadKDString("组件不存在或已删除。", "DisclosureDesignHelper_2", "epm-far-business"));
        }
        String properties = module.getString("properties");
        // A component with no stored properties starts from an empty object.
        JSONObject item = properties == null || properties.isEmpty() ? new JSONObject() : JSON.parseObject(properties);
        // A fresh random id lets one component be added many times without two items sharing an
        // id. Any id, chapter, name or type in the stored properties is replaced by the values set
        // here.
        item.put("id", java.util.UUID.randomUUID().toString());
        // Ids are written as text, like the other ids the editor receives.
        item.put("moduleId", String.valueOf(moduleId));
        item.put("chapterId", String.valueOf(chapterId));
        item.put("name", module.getString("name"));
        item.put("type", module.getString("type"));
        return item;
    }

    /** The dataset picked for an item. */
    public static Object dsF7Result(Long dmModelId, Long chapterId, DynamicObject dataset, String primaryKey) {
        return DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DS_F7_RESULT, datasetInfo(dataset), primaryKey);
    }

    /** The dataset picked for a formula. */
    public static Object datasetFormulaResult(DynamicObject dataset, String primaryKey) {
        return DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DATASET_FORMULA_RESULT, datasetInfo(dataset), primaryKey);
    }

    private static JSONObject datasetInfo(DynamicObject dataset) {
        // Only the id, number and name are sent, with the id as text.
        JSONObject data = new JSONObject();
        data.put("id", dataset.getString("id"));
        data.put("number", dataset.getString("number"));
        data.put("name", dataset.getString("name"));
        return data;
    }
}
