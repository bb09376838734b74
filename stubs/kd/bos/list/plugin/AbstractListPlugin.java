package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Host stand-in: the base of a list plug-in. */
public class AbstractListPlugin extends AbstractFormPlugin {
}
