package kd.bos.form.field.events;

/** Host stand-in: hears that a base-data picker is about to open. */
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent event);
}
