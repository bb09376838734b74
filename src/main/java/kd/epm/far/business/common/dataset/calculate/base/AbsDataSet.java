/*
 * Tests whether the member part of an expression item (the text after its first dot) contains the
 * keyword, comparing both in lower case.
 */
package kd.epm.far.business.common.dataset.calculate.base;

/**
 * The calculation of a dataset from its expression.
 */
public abstract class AbsDataSet {

    /**
     * Whether the members of an expression item ("SN.member" or "SN.{m1;m2}") name a keyword such as
     * "$cur", in any case.
     */
    public static boolean isDimContainKeyword(String dimExpression, String keyword) {
        // Without a dot, indexOf gives -1 and substring(0) searches the whole expression.
        int dot = dimExpression.indexOf('.');
        return dimExpression.substring(dot + 1).toLowerCase().contains(keyword.toLowerCase());
    }
}
