package kd.epm.far.business.fidm.base;

import com.alibaba.fastjson.JSON;

/**
 * JSON helpers of the disclosure forms.
 */
public class DisclosureJsonHelper {

    /**
     * The object of a class that a JSON text describes.
     */
    public static <T> T convert(String text, Class<T> clazz) {
        return JSON.parseObject(text, clazz);
    }
}
