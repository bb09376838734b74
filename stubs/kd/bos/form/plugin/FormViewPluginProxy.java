package kd.bos.form.plugin;

import java.util.List;

import kd.bos.mvc.form.FormView;

/** Host stand-in: the plug-ins of an open form (a service of its view). */
public class FormViewPluginProxy {
    private final FormView view;

    public FormViewPluginProxy(FormView view) {
        this.view = view;
    }

    public List<AbstractFormPlugin> getPlugIns() {
        return view.getPlugins();
    }
}
