package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Host stand-in: the base of a base-data form plug-in. */
public class AbstractBasePlugIn extends AbstractFormPlugin {
}
