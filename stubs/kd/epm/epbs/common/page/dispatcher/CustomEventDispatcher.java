package kd.epm.epbs.common.page.dispatcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.epm.epbs.common.page.CommandParam;

/** EPM base module replacement: calls the command's method on each plug-in of the target page that has it; the results join the command. */
public class CustomEventDispatcher {
    public void dispatch(FormView target, CommandParam command) {
        for (AbstractFormPlugin plugin : target.getPlugins()) {
            for (Method method : plugin.getClass().getMethods()) {
                if (method.getName().equals(command.getMethod()) && method.getParameterCount() == command.getArgs().length) {
                    try {
                        command.getResult().add(method.invoke(plugin, command.getArgs()));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                    }
                    break;
                }
            }
        }
    }
}
