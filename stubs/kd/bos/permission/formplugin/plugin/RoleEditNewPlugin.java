package kd.bos.permission.formplugin.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Host stand-in: the plug-in of the platform's role edit form; the stand-in adds nothing to a form plug-in. */
public class RoleEditNewPlugin extends AbstractFormPlugin {
}
