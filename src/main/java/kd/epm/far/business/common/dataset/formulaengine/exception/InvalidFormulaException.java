/*
 * Unchecked, so FormulaStrategy can throw it without declaring it. getMsg returns the same text as
 * getMessage.
 */
package kd.epm.far.business.common.dataset.formulaengine.exception;

/**
 * A dataset general formula that cannot be read back into a dataset; its message says why.
 */
public class InvalidFormulaException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String msg;

    public InvalidFormulaException(String msg) {
        super(msg);
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
