/*
 * Instantiates the classes named in an operation's "plugins" through their no-argument
 * constructors and drives them around a store operation. Calls before, then the store, then after,
 * and calls after only when before returned true. before collects validators from every plug-in
 * and runs them; it stops with a notification on any error, then stops again if a before-execute
 * handler cancels.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.mvc.form.FormView;

/**
 * Host stand-in: runs the operation plug-ins an operation's metadata names ("plugins") around the
 * operation on the store, in the platform's order; a validator's error or a cancel refuses it.
 */
public class OperationPlugins {

    public static List<AbstractOperationServicePlugIn> create(JSONObject opMeta) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        if (opMeta != null && opMeta.containsKey("plugins")) {
            for (String className : opMeta.getJSONArray("plugins").toJavaList(String.class)) {
                try {
                    plugins.add((AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("operation plug-in " + className, e);
                }
            }
        }
        return plugins;
    }

    /** Before the store: whether the operation may go on (the validators' errors are shown). */
    public static boolean before(List<AbstractOperationServicePlugIn> plugins, FormView view, DynamicObject[] data) {
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(new PreparePropertysEventArgs());
            p.onAddValidators(validators);
        }
        List<String> errors = new ArrayList<>();
        for (AbstractValidator validator : validators.getValidators()) {
            validator.setDataEntities(data);
            validator.validate();
            errors.addAll(validator.getErrors());
        }
        if (!errors.isEmpty()) {
            view.showErrorNotification(String.join("\n", errors));
            return false;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(data);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel()) {
            return false;
        }
        plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(data)));
        return true;
    }

    /** After the store. */
    public static void after(List<AbstractOperationServicePlugIn> plugins, DynamicObject[] data) {
        plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(data)));
        plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(data)));
    }
}
