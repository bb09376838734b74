/*
 * Validates a calculated-column expression in a single left-to-right pass over its tokens and
 * throws a KDBizException at the first problem it finds. The pass tracks the bracket depth and
 * whether an operand must come next, and it checks every named column against the set of measures.
 * Nothing is returned; an expression that passes is well formed.
 */
package kd.epm.far.business.common.dataset.util;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * The expressions of the calculated columns of multi-row datasets: arithmetic (+ - * / and
 * brackets) on numbers and the dataset's value (measure) columns.
 */
public class DatasetMutilExpressionHelper {

    /** A token of an expression: a number, a column, an operator or a bracket. */
    public static final Pattern TOKEN = Pattern.compile("\\s*(\\d+(\\.\\d+)?|[A-Za-z_][A-Za-z0-9_.]*|[-+*/()])");

    /**
     * Refuses an expression that is not well formed, names a column the dataset does not have or
     * calculates with a column that is not a value column.
     */
    public static void checkExpression(String expression, Set<String> columns, Set<String> measures) {
        // A null or blank expression is refused before tokenizing, so the loop below always has at
        // least one character to read.
        if (expression == null || expression.trim().isEmpty()) {
            throw error(expression);
        }
        String text = expression.trim();
        Matcher matcher = TOKEN.matcher(text);
        int position = 0;
        int depth = 0;
        boolean operandExpected = true;
        // Each token must start exactly where the last one ended (the pattern's own \s* absorbs
        // spaces). A character no alternative matches, such as "%", stops the loop with position
        // short of the end, and the check after the loop refuses it.
        while (position < text.length() && matcher.find(position) && matcher.start() == position) {
            String token = matcher.group(1);
            position = matcher.end();
            if ("(".equals(token)) {
                depth++;
            } else if (")".equals(token)) {
                if (--depth < 0 || operandExpected) {
                    throw error(expression);
                }
            } else if ("+-*/".contains(token)) {
                if (operandExpected && !"-".equals(token)) {
                    throw error(expression);
                }
                operandExpected = true;
            } else {
                if (!operandExpected) {
                    throw error(expression);
                }
                // A token that starts with a digit is a number; any other operand must be a
                // measure. The message tells a known non-measure column apart from an unknown
                // name.
                if (!Character.isDigit(token.charAt(0)) && !measures.contains(token)) {
                    throw new KDBizException(String.format(columns.contains(token)
                            ? ResManager.loadKDString("字段“%s”不是度量，不能参与计算。", "DatasetMutilExpressionHelper_1", "epm-far-business")
                            : ResManager.loadKDString("字段“%s”不存在。", "DatasetMutilExpressionHelper_2", "epm-far-business"), token));
                }
                operandExpected = false;
            }
        }
        // The expression is refused if text is left over, brackets stay open (for example "(a+1"
        // ends with depth 1) or it ends on an operator, such as "a+".
        if (position < text.length() || depth != 0 || operandExpected) {
            throw error(expression);
        }
    }

    private static KDBizException error(String expression) {
        return new KDBizException(String.format(ResManager.loadKDString("表达式“%s”不正确。", "DatasetMutilExpressionHelper_0", "epm-far-business"), expression));
    }
}
