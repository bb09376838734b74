/*
 * Immutable holder of two values in public final fields. It defines no equality of its own, so two
 * pairs compare by identity.
 */
package kd.epm.far.common.common;

/**
 * Two values held together (kept in page caches, so serializable).
 */
public class Pair<A, B> implements java.io.Serializable {
    /**
     * Serializing a pair succeeds only when both held values are serializable.
     */
    private static final long serialVersionUID = 1L;

    public final A p1;
    public final B p2;

    public Pair(A p1, B p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    /**
     * Same as the constructor, with the type arguments inferred from the arguments.
     */
    public static <A, B> Pair<A, B> onePair(A p1, B p2) {
        return new Pair<>(p1, p2);
    }
}
