/*
 * Picker results may arrive as the typed object or in serialized form, so both public converters
 * funnel into one generic convert. That method casts when it can and otherwise goes through
 * fastjson. receiveMessage adds the check that the message is a field result before handing the
 * converted object to the consumer.
 */
package kd.epm.far.business.emr;

import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.epm.epbs.common.bean.IContext;
import kd.epm.far.business.emr.f7.command.ModelDimExtendOpenResult;
import kd.epm.far.business.emr.f7.command.ModelExtendOpenResult;

/**
 * Reads the messages of the EMR picker areas (emr_f7_area): the members picked for a field
 * ("f7_open_window_result") or for a dimension ("f7_dim_open_window_result"), handed over as the
 * result object itself or as its JSON.
 */
public class EMRF7Helper {

    public static final String F7_RESULT = "f7_open_window_result";

    /** The field members of a message's data; null for none. */
    public static ModelExtendOpenResult convertToF7Result(Object data) {
        return convert(data, ModelExtendOpenResult.class);
    }

    /** The dimension members of a message's data; null for none. */
    public static ModelDimExtendOpenResult convertToF7DimResult(Object data) {
        return convert(data, ModelDimExtendOpenResult.class);
    }

    /** Hands the field members of a picker area's result message to the consumer; other messages are left alone. */
    public static void receiveMessage(IContext context, Consumer<ModelExtendOpenResult> consumer) {
        // The op key is compared ignoring case; a null context or any other key, including the
        // dimension-result one, returns without calling the consumer.
        if (context == null || !F7_RESULT.equalsIgnoreCase(context.getOpKey())) {
            return;
        }
        ModelExtendOpenResult result = convertToF7Result(context.getData());
        if (result != null) {
            consumer.accept(result);
        }
    }

    private static <T> T convert(Object data, Class<T> clazz) {
        if (data == null) {
            return null;
        }
        // Already of the target type: returned as is, with no copy.
        if (clazz.isInstance(data)) {
            return clazz.cast(data);
        }
        // A String is parsed directly; any other object, such as a map, is first serialized to
        // JSON and parsed back, so it is carried over by its JSON property names.
        return JSON.parseObject(data instanceof String ? (String) data : JSON.toJSONString(data), clazz);
    }
}
