package kd.bos.form.plugin;

/** Host stand-in: a form plug-in, as a close callback or a helper names it. */
public interface IFormPlugin {
    String getPluginName();
}
