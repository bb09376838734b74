/*
 * Turns an AnalysisOpLogParam into operation log records and saves them. writeOperationLog makes
 * one record from the single parameter list, batchWriteOperationLog makes one per array of the
 * batch list, and writeOpLog first assembles the parameter from its own arguments. All records of
 * one call share the form, app, current user and time, and differ only in the description.
 */
package kd.epm.far.common.common.log.oplog;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes operation log entries (entity bos_operationlog): the form, app, user, operation and a
 * description made of the format parameters (the model number first).
 */
public class AnalysisOpLogHelper {

    private static final String LOG_ENTITY = "bos_operationlog";

    public static void writeOperationLog(AnalysisOpLogParam param) {
        // One save call for the single record.
        SaveServiceHelper.save(new DynamicObject[]{newLog(param, param.getFormatParams())});
    }

    public static void batchWriteOperationLog(AnalysisOpLogParam param) {
        // All records of the batch go into one save call, and an empty batch list saves an empty
        // array. Arrays.asList(p) spreads an array such as {"M01","R1"} into its elements, so each
        // becomes a word of the description.
        SaveServiceHelper.save(param.getBatchFormatParams().stream()
                .map(p -> newLog(param, Arrays.asList(p))).toArray(DynamicObject[]::new));
    }

    /** One entry of an operation on a form of the view's app, such as a role's (its number as parameter). */
    public static void writeOpLog(OperationCategory category, OperationName opName, OperationResult result,
                                  String formNumber, IFormView view, Object... params) {
        // The app id comes from the view's show parameter, i.e. the app the form was opened under.
        writeOperationLog(new AnalysisOpLogParam().buildOpCategory(category).buildOpName(opName).buildOpResult(result)
                .buildFormNumber(formNumber).buildAppId(view).buildFormatParams(params));
    }

    private static DynamicObject newLog(AnalysisOpLogParam param, List<Object> formatParams) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("bizobj", param.getFormNumber());
        log.set("app", param.getAppId());
        // The user is taken from the current request, not from the parameter.
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", new Date());
        // The category and operation names are joined with a space; an unset one appears as
        // "null".
        log.set("opname", param.getOpCategory() + " " + param.getOpName());
        // SUCCESS or FAILURE, or "null" when unset.
        log.set("opresult", String.valueOf(param.getOpResult()));
        // Null parameters are dropped and the rest are joined by spaces: {"M01", null, 5} gives
        // "M01 5". An empty list gives an empty description.
        log.set("opdescription", formatParams.stream().filter(Objects::nonNull).map(String::valueOf)
                .collect(Collectors.joining(" ")));
        return log;
    }
}
