package kd.bos.form.field.events;

/** Host stand-in: hears that the user picked in a base-data picker. */
public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent event);
}
