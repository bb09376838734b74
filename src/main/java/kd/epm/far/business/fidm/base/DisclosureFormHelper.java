/*
 * Static helpers that form plugins use to pass input between forms and to read control values
 * without failing on empty ones. A caller builds a show parameter with createFormParam, which
 * stores the input as JSON under FORM_INPUT_PARAM. The opened form reads it back with
 * getFormInputParam, which reparses whatever was stored into the requested class. The control
 * readers turn null or blank values into a default, so plugins can read unset fields directly.
 * Query filters become Base64 text through Java serialization, so they can travel as a string and
 * be rebuilt with fromSerializedString.
 */
package kd.epm.far.business.fidm.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.far.business.fidm.util.TypeUtils;

/**
 * Helpers of the disclosure forms: reading control values.
 */
public class DisclosureFormHelper {

    /** The custom parameter that carries a form's input, as JSON (or as an object of its fields). */
    public static final String FORM_INPUT_PARAM = "formInputParam";

    /**
     * The input the form was opened with; when it has none, null, or a business error if required.
     */
    public static <T> T getFormInputParam(IFormView view, Class<T> clazz, boolean required) {
        Object input = view.getFormShowParameter().getCustomParam(FORM_INPUT_PARAM);
        if (input == null) {
            if (required) {
                throw new KDBizException(ResManager.loadKDString("缺少页面参数。", "DisclosureFormHelper_0", "epm-far-business"));
            }
            return null;
        }
        // A string is parsed as it stands. Any other object, such as a map rebuilt from the
        // parameter, is first written back to JSON, so both shapes reach the same parse into
        // clazz.
        return JSON.parseObject(input instanceof String ? (String) input : JSON.toJSONString(input), clazz);
    }

    /**
     * The integer a control holds; an empty control gives the default.
     */
    public static int getFormControlValueInt(Object value, int defaultValue) {
        // Blank covers whitespace-only text, so "  " gives the default rather than a
        // NumberFormatException.
        if (value == null || StringUtils.isBlank(value.toString())) {
            return defaultValue;
        }
        // Numbers are narrowed with intValue, so 3.9 gives 3. Text is trimmed before parsing, so "
        // 12 " gives 12, while "12.5" throws NumberFormatException.
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    /**
     * The text a control holds; an empty control gives "".
     */
    public static String getFormControlValueStr(Object value) {
        // Unlike the other readers, blank text is returned as it is and is not replaced by a
        // default.
        return value == null ? "" : value.toString();
    }

    /**
     * The id a control holds: a base-data value's id or the number; an empty control gives 0.
     */
    public static Long getFormControlValueLong(Object value) {
        if (value == null || StringUtils.isBlank(value.toString())) {
            return 0L;
        }
        // Non-blank values are handed to DynamicObject.toLong, which decides how base data and
        // text are read.
        return kd.bos.dataentity.entity.DynamicObject.toLong(value);
    }

    /**
     * The show parameter of a form to open with an input (none for null).
     */
    public static kd.bos.form.FormShowParameter createFormParam(Object input) {
        kd.bos.form.FormShowParameter param = new kd.bos.form.FormShowParameter();
        if (input != null) {
            // Stored as a JSON string, which is what getFormInputParam parses back on the opened
            // form.
            param.setCustomParam(FORM_INPUT_PARAM, convertToString(input));
        }
        return param;
    }

    /**
     * An object as JSON, and back.
     */
    public static String convertToString(Object value) {
        return JSON.toJSONString(value);
    }

    public static Object convertToEntity(String text, Class<?> clazz) {
        return JSON.parseObject(text, clazz);
    }

    /**
     * Gives a form opened without an app the app of the form that opened it.
     */
    public static void resetAppId(IFormView view) {
        IFormView parent = view.getParentView();
        // Only an empty app id is filled, so an app id set by the caller is kept; a form with no
        // parent is left unchanged.
        if (parent != null && StringUtils.isEmpty(view.getFormShowParameter().getAppId())) {
            view.getFormShowParameter().setAppId(parent.getFormShowParameter().getAppId());
        }
    }

    /** The integer a control holds; an empty control gives 0. */
    public static int getFormControlValueInt(Object value) {
        return getFormControlValueInt(value, 0);
    }

    /** Whether a check box (or a "1"/"true" text) is ticked. */
    public static boolean getFormControlValueBool(Object value) {
        return TypeUtils.convertValueToBool(value, false);
    }

    /** The value a combo holds; an empty combo gives the default. */
    public static String getFormControlValueCombo(Object value, String defaultValue) {
        return value == null || StringUtils.isBlank(value.toString()) ? defaultValue : value.toString();
    }

    /** The values a multi-value control holds (comma separated, empty ones left out). */
    public static List<String> getFormControlValueStrList(Object value) {
        List<String> list = new ArrayList<>();
        if (value != null) {
            // Splitting "a,,b, " gives "a", "", "b" and " ". The blank pieces are dropped and the
            // rest trimmed, giving [a, b]; a value with no commas gives a one-element list.
            for (String item : Arrays.asList(value.toString().split(","))) {
                if (StringUtils.isNotBlank(item)) {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }

    /** A field of the base data a control holds, as a Long (0 for an empty control). */
    public static Long getFormControlValueLong(Object value, String field) {
        // A DynamicObject is read by the field name. Anything else falls back to the one-argument
        // reader, which does not use field.
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) value).getLong(field);
        }
        return getFormControlValueLong(value);
    }

    /** Filters as text, and back. */
    public static String toSerializedString(List<QFilter> filters) {
        // Copied into an ArrayList so that the object serialized is a Serializable list whatever
        // List the caller passed; every QFilter in it must be serializable as well.
        return Base64.getEncoder().encodeToString(SerializationUtils.serialize(new ArrayList<>(filters)));
    }

    public static List<QFilter> fromSerializedString(String text) {
        // Blank text gives an empty mutable list rather than null, so callers can iterate or add
        // without a check.
        if (StringUtils.isBlank(text)) {
            return new ArrayList<>();
        }
        // The result is cast to List<QFilter> without a check, so the text must come from
        // toSerializedString.
        return SerializationUtils.deserialize(Base64.getDecoder().decode(text));
    }

    /** Sends a message to the member picker (emr_f7_area) that the form holds. */
    public static void sendMessage(AbstractFormPlugin plugin, EpbsContext context) {
        InteractivePageUtil.sendMessage(plugin.getView(), "emr_f7_area", context);
    }

    /** Shows a success message on the form that opened this one (on this one when none). */
    public static void showSuccessTipsByParentPage(IFormView view, String message) {
        IFormView parent = view.getParentView();
        (parent == null ? view : parent).showSuccessNotification(message);
    }
}
