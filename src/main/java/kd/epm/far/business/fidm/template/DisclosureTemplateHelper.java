/*
 * Reads, orders, checks and deletes the disclosure templates of a model through the platform's
 * data services. getTemplate loads a record and fails on a missing one. getTemplateDto maps the
 * two dimension entries into plain objects, and getTemplateDimKey turns those into a list of
 * dimension ids. The sequence methods keep the list order: getMaxSequence numbers a new template,
 * repairSequence renumbers when values clash, and repalceSequence swaps two. The naming-rule
 * helpers translate value types between stored and shown text and build the field choices, and
 * checkSave guards a form save.
 */
package kd.epm.far.business.fidm.template;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.template.dto.Template;
import kd.epm.far.business.fidm.template.dto.TemplateDimension;

/**
 * The disclosure templates (fidm_template) of a model: number, name, catalog, status (enabled),
 * sequence, the default members (entry defmembentry: defdimension, defmemberid, defviewid) and the
 * parameter dimensions (entry parammembentry: paramdimension) of its reports, and the naming rule
 * of its reports (entry reportnamedefined: fieldname, valuetype, value, desq).
 */
public class DisclosureTemplateHelper {

    public static final String ENTITY = "fidm_template";

    /** The order of the template list. */
    public static final String ListOrderString = "sequence asc,number asc";

    /** The value types of a naming rule field, as stored and as shown. */
    private static final String[][] VALUE_TYPES = {{"number", "编码"}, {"name", "名称"}, {"numbername", "编码+名称"}};

    public static DynamicObject getTemplate(Long templateId) {
        // The required variant: callers can use the result without a null check, because a missing
        // template throws.
        return getTemplate(templateId, true);
    }

    /** The template; when it does not exist, null or (required) a business error. */
    public static DynamicObject getTemplate(Long templateId, boolean required) {
        // A null id skips the load and is treated as a missing template.
        DynamicObject template = templateId == null ? null : BusinessDataServiceHelper.loadSingle(templateId, ENTITY);
        if (template == null && required) {
            throw new KDBizException(ResManager.loadKDString("报告模板不存在或已删除。", "DisclosureTemplateHelper_0", "epm-far-business"));
        }
        return template;
    }

    /**
     * A missing template throws through getTemplate. Default dimensions carry dimension, member
     * and view ids. Parameter dimensions carry only the dimension id; their member and view stay
     * null.
     */
    public static Template getTemplateDto(Long templateId) {
        DynamicObject template = getTemplate(templateId);
        Template dto = new Template();
        dto.setId(template.getLong("id"));
        dto.setNumber(template.getString("number"));
        dto.setName(template.getString("name"));
        dto.setModelId(template.getLong("model"));
        List<TemplateDimension> dims = new ArrayList<>();
        for (DynamicObject row : template.getDynamicObjectCollection("defmembentry")) {
            TemplateDimension dim = new TemplateDimension();
            dim.setDimensionId(row.getLong("defdimension"));
            dim.setMemberId(row.getLong("defmemberid"));
            dim.setViewId(row.getLong("defviewid"));
            dims.add(dim);
        }
        dto.setTemplateDimensions(dims);
        List<TemplateDimension> paramDims = new ArrayList<>();
        for (DynamicObject row : template.getDynamicObjectCollection("parammembentry")) {
            TemplateDimension dim = new TemplateDimension();
            dim.setDimensionId(row.getLong("paramdimension"));
            paramDims.add(dim);
        }
        dto.setTemplateParamDimensions(paramDims);
        return dto;
    }

    /** The ids (as text) of the template's dimensions: its default ones, then its parameters. */
    public static List<String> getTemplateDimKey(Long dmModelId, Long templateId) {
        Template dto = getTemplateDto(templateId);
        List<String> ids = new ArrayList<>();
        // Default dimensions are added in entry order without a duplicate check.
        for (TemplateDimension dim : dto.getTemplateDimensions()) {
            ids.add(String.valueOf(dim.getDimensionId()));
        }
        for (TemplateDimension dim : dto.getTemplateParamDimensions()) {
            // A parameter dimension that is also a default one is added only once. Defaults 11 and
            // 12 with parameters 12 and 13 give "11", "12", "13".
            if (!ids.contains(String.valueOf(dim.getDimensionId()))) {
                ids.add(String.valueOf(dim.getDimensionId()));
            }
        }
        return ids;
    }

    /** The sequence of a new template of the model: one more than the highest. */
    public static int getMaxSequence(Long dmModelId) {
        // Starts at 0, so a model with no templates gives 1, and sequences 3 and 7 give 8.
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "sequence", new QFilter[]{new QFilter("model", "=", dmModelId)})) {
            max = Math.max(max, row.getInt("sequence"));
        }
        return max + 1;
    }

    /** Numbers the templates of the model 1, 2, ... in list order when sequences are missing or repeated. */
    public static void repairSequence(Long dmModelId) {
        // Loaded in list order (sequence, then number). That order becomes the new numbering when
        // a repair is needed.
        DynamicObject[] templates = BusinessDataServiceHelper.load(ENTITY, "id,sequence",
                new QFilter[]{new QFilter("model", "=", dmModelId)}, ListOrderString);
        List<Integer> seen = new ArrayList<>(templates.length);
        boolean broken = false;
        for (DynamicObject template : templates) {
            int sequence = template.getInt("sequence");
            // Any sequence of zero or below, or one already seen, marks the list as broken.
            // Sequences 1, 2, 2 are broken, and the templates become 1, 2, 3, with the two 2s
            // ordered by number.
            broken |= sequence <= 0 || seen.contains(sequence);
            seen.add(sequence);
        }
        // Nothing is saved when every sequence is positive and unique, even with gaps such as 1,
        // 4, 9.
        if (!broken) {
            return;
        }
        for (int i = 0; i < templates.length; i++) {
            templates[i].set("sequence", i + 1);
        }
        SaveServiceHelper.save(templates);
    }

    /** Swaps the sequences of two templates; false when one does not exist. */
    public static boolean repalceSequence(Long templateId, Long otherTemplateId) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, ENTITY);
        DynamicObject other = BusinessDataServiceHelper.loadSingle(otherTemplateId, ENTITY);
        if (template == null || other == null) {
            return false;
        }
        // The first template's value is held aside so that the swap survives the first set. Both
        // templates are saved in one call.
        Object sequence = template.get("sequence");
        template.set("sequence", other.get("sequence"));
        other.set("sequence", sequence);
        SaveServiceHelper.save(new DynamicObject[]{template, other});
        return true;
    }

    /** Deletes a template with its chapters; refused while reports of it exist. */
    public static ResultInfo deleteTemplate(Long dmModelId, Long templateId) {
        // A single report that references the template blocks the delete, and the check runs
        // before anything is removed.
        if (QueryServiceHelper.exists("fidm_report", new QFilter[]{new QFilter("template", "=", templateId)})) {
            return ResultInfo.fail(ResManager.loadKDString("模板已生成报告，不能删除。", "DisclosureTemplateHelper_1", "epm-far-business"));
        }
        // Only the template's own chapters are deleted (report 0).
        DeleteServiceHelper.delete("fidm_chapter", new QFilter[]{new QFilter("template", "=", templateId), new QFilter("report", "=", 0L)});
        // The template row is deleted only when it also belongs to the given model.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "=", templateId), new QFilter("model", "=", dmModelId)});
        return ResultInfo.success();
    }

    /** How each template was last saved: the editor type name of its last saved chapter ("" for none). */
    public static Map<Long, String> getTemplateOpenWordType(List<Long> templateIds) {
        // LinkedHashMap keeps the order of the given ids in the result. Each id costs one query.
        Map<Long, String> result = new LinkedHashMap<>(templateIds.size());
        for (Long templateId : templateIds) {
            DynamicObject template = QueryServiceHelper.queryOne(ENTITY, "savewordtype", new QFilter[]{new QFilter("id", "=", templateId)});
            // A missing template and an unknown stored type both give empty text.
            OpenWordEnum type = template == null ? null : OpenWordEnum.getByType(template.getString("savewordtype"));
            result.put(templateId, type == null ? "" : type.getName());
        }
        return result;
    }

    public static void updateTempateSaveWordType(Long templateId, OpenWordEnum type) {
        DynamicObject template = getTemplate(templateId);
        // A missing template throws through getTemplate before the type is stored.
        template.set("savewordtype", type.getType());
        SaveServiceHelper.update(template);
    }

    /**
     * The fields of the naming rule: the parameter dimensions (key "model/dimension key", value
     * the name), a typed value, the date, and the sequence when asked.
     */
    public static List<ComboItem> getDimCombols(Map<String, String> paramDimMap, boolean hasDesq) {
        // Capacity is one item per dimension plus the three fixed items.
        List<ComboItem> items = new ArrayList<>(paramDimMap.size() + 3);
        for (Map.Entry<String, String> entry : paramDimMap.entrySet()) {
            // Keeps what follows the first slash, so the key "100/Entity" gives the value
            // "dimEntity". A key without a slash is kept whole, because indexOf gives -1 and
            // substring then starts at 0.
            String dimKey = entry.getKey().substring(entry.getKey().indexOf('/') + 1);
            items.add(new ComboItem(new LocaleString(entry.getValue()), "dim" + dimKey));
        }
        // The fixed items always follow the dimensions, with the values val and dat. dsq is added
        // only when hasDesq is true.
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("自定义值", "DisclosureTemplateHelper_2", "epm-far-business")), "val"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("日期", "DisclosureTemplateHelper_3", "epm-far-business")), "dat"));
        if (hasDesq) {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("序号", "DisclosureTemplateHelper_4", "epm-far-business")), "dsq"));
        }
        return items;
    }

    /** A stored value type as shown (a date format shows as it is). */
    public static String changeValuetoText(String valueType) {
        for (String[] type : VALUE_TYPES) {
            if (type[0].equals(valueType)) {
                return type[1];
            }
        }
        // A value not in VALUE_TYPES, such as a date format, is returned unchanged, and null gives
        // null.
        return valueType;
    }

    /** A shown value type as stored. */
    public static String changeValueTypeItem(String text) {
        for (String[] type : VALUE_TYPES) {
            if (type[1].equals(text)) {
                return type[0];
            }
        }
        // The text "null" becomes empty text. Other unknown text, such as a date format, stays as
        // it is, and a null text gives null.
        return "null".equals(text) ? "" : text;
    }

    /** Checks the template about to be saved: number and name given, number new in the model, a catalog chosen. */
    public static void checkSave(Long dmModelId, IDataModel model, String appId) {
        // The cast assumes the form holds the number as a String.
        String number = (String) model.getValue("number");
        Object name = model.getValue("name");
        // A value that is blank after trimming counts as missing. The name is judged by its
        // toString, so a multilingual value counts by its text.
        if (number == null || number.trim().isEmpty() || name == null || name.toString().trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请输入编码和名称。", "DisclosureTemplateHelper_5", "epm-far-business"));
        }
        if (model.getValue("templatecatalog") == null) {
            throw new KDBizException(ResManager.loadKDString("请选择模板目录。", "DisclosureTemplateHelper_6", "epm-far-business"));
        }
        // The record's own id, so that the duplicate check below does not match the template
        // against itself.
        long id = DynamicObject.toLong(model.getValue("id"));
        // The number is compared trimmed, so "T001 " clashes with an existing "T001".
        if (QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("model", "=", dmModelId),
                new QFilter("number", "=", number.trim()), new QFilter("id", "!=", id)})) {
            throw new KDBizException(ResManager.loadKDString("已存在相同编码的报告模板。", "DisclosureTemplateHelper_7", "epm-far-business"));
        }
        DynamicObjectCollection rules = model.getEntryEntity("reportnamedefined");
        for (DynamicObject rule : rules) {
            // Every naming-rule row needs a field name, and the first empty one stops the save.
            if (rule.getString("fieldname") == null || rule.getString("fieldname").isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("名称规则的字段名称不能为空。", "DisclosureTemplateHelper_8", "epm-far-business"));
            }
        }
    }
}
