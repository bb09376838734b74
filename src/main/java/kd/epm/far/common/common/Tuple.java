/*
 * Immutable holder of three values in public final fields. Unlike Pair it is not serializable, so
 * it cannot go through ObjectSerialUtil.
 */
package kd.epm.far.common.common;

/**
 * Three values held together.
 */
public class Tuple<A, B, C> {
    public final A p1;
    public final B p2;
    public final C p3;

    public Tuple(A p1, B p2, C p3) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }
}
