/*
 * Shared static helpers for forms that draw a board's parameters as dynamic fields. getDimList
 * reads the parameters from a board's JSON, and the is* predicates sort each one into a dimension,
 * member variable, list variable or text variable. createDynamicControl draws the fields and
 * caches each member field's dimension, and setDefaultValue fills them. getControl and addF7Filter
 * wire up and limit the member pickers using that cache, so createDynamicControl must run first.
 * The rest copies a board with its chapters and components and edits paths inside component JSON.
 */
package kd.epm.far.formplugin.faranalysis.uitls;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.far.business.common.control.Area;
import kd.epm.far.business.common.control.BaseEditElement;
import kd.epm.far.business.common.control.MultiBaseEditElement;
import kd.epm.far.business.common.control.Page;
import kd.epm.far.business.common.control.TextEditElement;
import kd.epm.far.business.far.enums.VariableTypeEnum;
import kd.epm.far.business.far.model.MemberData;
import kd.epm.far.business.far.model.ParamData;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.faranalysis.AnalysisSingleF7ServiceHelper;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.far.business.common.control.Element;

/**
 * 分析设计和数据集表单的动态控件：为页面上动态添加的字段提供控件。
 */
public class AnalysisCommonOperateHelper {

    /**
     * 动态字段的控件：基础资料字段的选择由 f7Listener 处理，其余控件的点击由 clickListener 处理。
     */
    public static void getControl(OnGetControlArgs e, Element element, Long dmModelId, IFormView view, IDataModel model,
                                  IPageCache pageCache, BeforeF7SelectListener f7Listener, ClickListener clickListener, Long datasetId) {
        // Keys with no matching element leave the event as it came.
        if (element == null) {
            return;
        }
        Control control = element.getControl(view);
        // A member field gets the picker listener, where addF7Filter narrows the list; every other
        // control gets the click listener.
        if (control instanceof BasedataEdit) {
            ((BasedataEdit) control).addBeforeF7SelectListener(f7Listener);
        } else {
            control.addClickListener(clickListener);
        }
        e.setControl(control);
    }

    /** The cache key of the dimension (id) of each member field, by field key. */
    public static final String DIMF7INFO = "dimf7info";

    /** The parameters of a board: the dimList of the query settings in its JSON. */
    public static List<ParamData> getDimList(String eventArgs) {
        // Null or empty JSON gives an empty list, and so does JSON without queryConfig or dimList,
        // so callers can always loop over the result.
        if (eventArgs == null || eventArgs.isEmpty()) {
            return new ArrayList<>(0);
        }
        JSONObject queryConfig = JSON.parseObject(eventArgs).getJSONObject("queryConfig");
        JSONArray dimList = queryConfig == null ? null : queryConfig.getJSONArray("dimList");
        return dimList == null ? new ArrayList<ParamData>(0) : dimList.toJavaList(ParamData.class);
    }

    /** A dimension whose members are picked (valuetype DIM, no dimid). */
    public static boolean isDimQueryConfig(ParamData param) {
        // Because isEmpty counts "0" as empty, a dimid of "0" makes the parameter a picked
        // dimension rather than a member variable.
        return VariableTypeEnum.DIM.getStringCode().equals(param.getValuetype()) && isEmpty(param.getDimid());
    }

    /** A variable whose value is a member of a dimension (valuetype DIM with its dimid). */
    public static boolean isF7VarQueryConfig(ParamData param) {
        return VariableTypeEnum.DIM.getStringCode().equals(param.getValuetype()) && !isEmpty(param.getDimid());
    }

    /** A variable (or current-period value) typed as text or a number. */
    public static boolean isTextVarQueryConfig(ParamData param) {
        // Enum parameters are excluded here even when their valuetype is text, so they are handled
        // only by isEnumVarQueryConfig; createDynamicControl also tests enum before text.
        return !"enum".equals(param.getParamtype()) && (VariableTypeEnum.TEXT.getStringCode().equals(param.getValuetype())
                || VariableTypeEnum.NUMBER.getStringCode().equals(param.getValuetype()));
    }

    /** A variable picked from a list of values (paramtype enum). */
    public static boolean isEnumVarQueryConfig(ParamData param) {
        return "enum".equals(param.getParamtype());
    }

    /** Adds the text field of a parameter (key: its number in lower case) to the area at its place. */
    public static void setTextEditElement(Area area, ParamData param, Integer index, String sourceName) {
        // The key is the lower-cased number, the same key createDynamicControl and setDefaultValue
        // use, so a field drawn here can be found again.
        TextEditElement element = new TextEditElement(param.getName(), param.getNumber().toLowerCase(), null);
        AnalysisSingleF7ServiceHelper.BuildF7StyleForPreview(element, index, sourceName);
        area.addElement(element);
    }

    /** Adds the field of a list-valued variable; its value is typed like a text. */
    public static void setEnumEditElement(Area area, ParamData param, Integer index, String sourceName) {
        // Delegates unchanged, so a list variable is drawn as a plain text field.
        setTextEditElement(area, param, index, sourceName);
    }

    /**
     * Draws the parameter fields of a board on the view: dimensions and member variables as member
     * fields in "dimpanel" (one or several members by isDim), texts in "varpanel"; the dimension of
     * each member field goes to the page cache (DIMF7INFO) for its picker.
     */
    public static void createDynamicControl(List<ParamData> dimList, IFormView view, DynamicPage dynamicPage, IPageCache pageCache) {
        Page page = new Page();
        Area dimArea = new Area("dimpanel");
        Area varArea = new Area("varpanel");
        Map<String, String> dimF7Info = new HashMap<>();
        // Dimension and variable fields are numbered separately from 1, so the first variable
        // field gets index 1 even after three dimension fields.
        int dimIndex = 1;
        int varIndex = 1;
        for (ParamData param : dimList) {
            String key = param.getNumber().toLowerCase();
            if (isDimQueryConfig(param)) {
                // isDim equal to the NUMBER code selects a multi-member field; any other value
                // gives a single-member field.
                if (VariableTypeEnum.NUMBER.getStringCode().equals(param.getIsDim())) {
                    MultiBaseEditElement element = new MultiBaseEditElement(param.getName(), key, param.getEntityName());
                    AnalysisSingleF7ServiceHelper.BuildF7StyleForPreview(element, dimIndex++, "");
                    dimArea.addElement(element);
                } else {
                    BaseEditElement element = new BaseEditElement(param.getName(), key, param.getEntityName());
                    AnalysisSingleF7ServiceHelper.BuildF7StyleForPreview(element, dimIndex++, "");
                    dimArea.addElement(element);
                }
                // A picked dimension caches its own parameter id as the dimension, while a member
                // variable caches its dimid.
                dimF7Info.put(key, param.getId());
            } else if (isF7VarQueryConfig(param)) {
                BaseEditElement element = new BaseEditElement(param.getName(), key, param.getDimentity());
                AnalysisSingleF7ServiceHelper.BuildF7StyleForPreview(element, varIndex++, "");
                varArea.addElement(element);
                dimF7Info.put(key, param.getDimid());
            } else if (isEnumVarQueryConfig(param)) {
                setEnumEditElement(varArea, param, varIndex++, "");
            } else if (isTextVarQueryConfig(param)) {
                setTextEditElement(varArea, param, varIndex++, "");
            }
        }
        // Empty areas are not added, so a board with only dimensions shows no varpanel.
        if (!dimArea.getElements().isEmpty()) {
            page.addArea(dimArea);
        }
        if (!varArea.getElements().isEmpty()) {
            page.addArea(varArea);
        }
        // Overwritten on each call, so addF7Filter knows only the fields of the most recently
        // drawn parameter list.
        pageCache.put(DIMF7INFO, JSON.toJSONString(dimF7Info));
        dynamicPage.setPage(view, page);
        page.updatePage(view);
    }

    /**
     * Puts the default values of the parameters into their fields: the default member (or members)
     * of a dimension by id, the default text of a variable. Parameters without a field are skipped.
     */
    public static void setDefaultValue(List<ParamData> dimList, IFormView view, IDataModel model, String previewSource) {
        for (ParamData param : dimList) {
            String key = param.getNumber().toLowerCase();
            // Parameters with no property of that key on the data entity, such as ones no field
            // was drawn for, are skipped instead of setting an unknown field.
            if (model.getDataEntity().getDynamicObjectType().getProperty(key) == null) {
                continue;
            }
            if (isDimQueryConfig(param) || isF7VarQueryConfig(param)) {
                List<Object> ids = new ArrayList<>();
                // Ids are taken in priority order. A multi-member field uses the member list.
                // Otherwise the single member's id is used, unless it is empty or "0". Failing
                // both, a defaultvalue made only of digits is used. A defaultvalue such as "abc"
                // gives no id and leaves the field empty.
                if (param.getMembers() != null && VariableTypeEnum.NUMBER.getStringCode().equals(param.getIsDim())) {
                    for (MemberData member : param.getMembers()) {
                        ids.add(Long.valueOf(member.getId()));
                    }
                } else if (param.getMember() != null && !isEmpty(param.getMember().getId())) {
                    ids.add(Long.valueOf(param.getMember().getId()));
                } else if (!isEmpty(param.getDefaultvalue()) && param.getDefaultvalue().matches("\\d+")) {
                    ids.add(Long.valueOf(param.getDefaultvalue()));
                }
                if (!ids.isEmpty()) {
                    // A multi-member field gets an array of ids and a single field gets the first
                    // id. For example, members 11 and 12 with isDim NUMBER set [11, 12], while a
                    // single field with member id 11 gets 11.
                    model.setValue(key, VariableTypeEnum.NUMBER.getStringCode().equals(param.getIsDim()) ? ids.toArray() : ids.get(0));
                }
            } else if (!isEmpty(param.getDefaultvalue())) {
                model.setValue(key, param.getDefaultvalue());
            }
        }
    }

    /**
     * Limits the member picker of a parameter field to the members of its dimension in the model
     * (the dimension kept in DIMF7INFO when the fields were drawn).
     */
    @SuppressWarnings("unchecked")
    public static void addF7Filter(BeforeF7SelectEvent evt, IDataModel model, IPageCache pageCache, IFormView view, String dimKey, Long dmModelId) {
        // Reads the map cached by createDynamicControl. Without it, or for a key not in it, no
        // filter is added.
        String info = pageCache.get(DIMF7INFO);
        Map<String, Object> dims = info == null ? new HashMap<String, Object>() : JSON.parseObject(info, Map.class);
        // Lower-cased to match the keys createDynamicControl cached.
        Object dimId = dims.get(dimKey.toLowerCase());
        // Only a list picker can take the filter; other show parameters are left alone. The cached
        // id goes through its string form because the parsed map may give it back as a string or a
        // number.
        if (dimId == null || !(evt.getFormShowParameter() instanceof ListShowParameter)) {
            return;
        }
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters()
                .add(new QFilter("model", "=", dmModelId).and("dimension", "=", Long.valueOf(String.valueOf(dimId))));
    }

    /**
     * The value at a dotted path of a JSON object (such as "c.lineList"), null when a part is
     * missing; with read false, the value is first set to value.
     */
    public static Object changeFieldByPath(JSONObject object, String path, String value, boolean read) {
        // For example, path "c.lineList" splits into "c" and "lineList". The loop walks to
        // object.c, then reads or writes lineList there. A one-part path works on object itself.
        String[] parts = path.split("\\.");
        JSONObject current = object;
        for (int i = 0; i < parts.length - 1; i++) {
            // Once a step is missing, current stays null for the rest of the walk, and the call
            // returns null without writing.
            current = current == null ? null : current.getJSONObject(parts[i]);
        }
        if (current == null) {
            return null;
        }
        if (!read) {
            current.put(parts[parts.length - 1], value);
        }
        // With read false this returns the value just written.
        return current.get(parts[parts.length - 1]);
    }

    /** Points the lines of a copied Dupont analysis (their "from" and "to" components) at the copies of the components. */
    public static void copyDupontLine(Object lineList, Map<String, String> idMap) {
        // Anything but a JSON array, including null, leaves the lines unchanged.
        if (!(lineList instanceof JSONArray)) {
            return;
        }
        for (Object line : (JSONArray) lineList) {
            JSONObject lineObj = (JSONObject) line;
            for (String end : new String[]{"from", "to"}) {
                String id = lineObj.getString(end);
                // Ends whose id is not in idMap keep their old id.
                if (id != null && idMap.containsKey(id)) {
                    lineObj.put(end, idMap.get(id));
                }
            }
        }
    }

    /**
     * Copies an analysis board (fidm_template or fidm_template_emr) under a new number and name, as
     * a disabled board of the app, with its chapters (fidm_chapter) and their components
     * (fidm_modulerepository, each copied with a new id).
     */
    public static void copyTempalte(DynamicObject template, String number, String name, String appId) {
        // The copy uses the entity of the given board, so a fidm_template_emr board is copied as
        // the same entity.
        String entity = template.getDataEntityType().getName();
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(entity);
        for (IDataEntityProperty field : template.getDynamicObjectType().getProperties()) {
            // Every plain field is copied. id is left out so the copy is a new record, and entry
            // collections are not carried over.
            if (!"id".equals(field.getName()) && !(template.get(field.getName()) instanceof DynamicObjectCollection)) {
                copy.set(field.getName(), template.get(field.getName()));
            }
        }
        copy.set("number", number);
        copy.set("name", name);
        // The copy starts disabled. MyAnalysisHelper.openAdd refuses disabled boards, so the copy
        // cannot be published until it is enabled.
        copy.set("status", Boolean.FALSE);
        copy.set("creator", RequestContext.get().getCurrUserId());
        copy.set("createtime", new Date());
        copy.set("modifier", RequestContext.get().getCurrUserId());
        copy.set("modifytime", new Date());
        // appid is set only when the entity has such a field.
        if (copy.getDynamicObjectType().getProperties().containsKey("appid")) {
            copy.set("appid", appId);
        }
        // The board is saved before its chapters, which use copy.getPkValue() as their template.
        SaveServiceHelper.save(new DynamicObject[]{copy});
        // Only the chapters of the source board are copied; each becomes a new chapter under the
        // copy with the same model, number and name.
        for (DynamicObject chapter : BusinessDataServiceHelper.load("fidm_chapter", "id,model,template,number,name,entryentity.module",
                new QFilter[]{new QFilter("template", "=", template.getPkValue())})) {
            DynamicObject newChapter = BusinessDataServiceHelper.newDynamicObject("fidm_chapter");
            newChapter.set("model", chapter.get("model"));
            newChapter.set("template", copy.getPkValue());
            newChapter.set("number", chapter.getString("number"));
            newChapter.set("name", chapter.getString("name"));
            List<DynamicObject> modules = new ArrayList<>();
            DynamicObjectCollection rows = newChapter.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : chapter.getDynamicObjectCollection("entryentity")) {
                // Each entry's component is loaded in full. Entries without a component, or whose
                // component cannot be loaded, are dropped from the copy.
                DynamicObject module = row.getDynamicObject("module") == null ? null
                        : BusinessDataServiceHelper.loadSingle(row.getDynamicObject("module").getPkValue(), "fidm_modulerepository");
                if (module == null) {
                    continue;
                }
                // Each component gets a fresh global id. It is written as the record id and into
                // the id of its properties JSON, and the new entry points at it.
                long newId = GlobalIdUtil.genGlobalLongId();
                DynamicObject newModule = BusinessDataServiceHelper.newDynamicObject("fidm_modulerepository");
                // Copies every property, including id, which is then replaced.
                for (IDataEntityProperty field : module.getDynamicObjectType().getProperties()) {
                    newModule.set(field.getName(), module.get(field.getName()));
                }
                newModule.set("id", newId);
                JSONObject properties = module.getString("properties") == null ? null : JSON.parseObject(module.getString("properties"));
                if (properties != null) {
                    properties.put("id", String.valueOf(newId));
                    newModule.set("properties", properties.toJSONString());
                }
                modules.add(newModule);
                DynamicObject newRow = rows.addNew();
                newRow.set("module", newId);
                newRow.set("key", "");
            }
            // The components are saved before the chapter whose entries reference them.
            SaveServiceHelper.save(modules.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(new DynamicObject[]{newChapter});
        }
    }

    /**
     * Counts "0" as empty too, so id fields holding "0" are treated as not set throughout this
     * class.
     */
    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty() || "0".equals(text);
    }
}
