package kd.epm.far.business.fidm.base;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;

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
        return JSON.parseObject(input instanceof String ? (String) input : JSON.toJSONString(input), clazz);
    }

    /**
     * The integer a control holds; an empty control gives the default.
     */
    public static int getFormControlValueInt(Object value, int defaultValue) {
        if (value == null || StringUtils.isBlank(value.toString())) {
            return defaultValue;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    /**
     * The text a control holds; an empty control gives "".
     */
    public static String getFormControlValueStr(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * The id a control holds: a base-data value's id or the number; an empty control gives 0.
     */
    public static Long getFormControlValueLong(Object value) {
        if (value == null || StringUtils.isBlank(value.toString())) {
            return 0L;
        }
        return kd.bos.dataentity.entity.DynamicObject.toLong(value);
    }

    /**
     * The show parameter of a form to open with an input (none for null).
     */
    public static kd.bos.form.FormShowParameter createFormParam(Object input) {
        kd.bos.form.FormShowParameter param = new kd.bos.form.FormShowParameter();
        if (input != null) {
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
        if (parent != null) {
            view.getFormShowParameter().setAppId(parent.getFormShowParameter().getAppId());
        }
    }
}
