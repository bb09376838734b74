package kd.bos.dataentity.entity;

/** Host stand-in: the values of a multi-select base-data field (one row per referenced item). */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;
}
