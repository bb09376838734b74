/*
 * Holds the settings that ReportModuleResetService.calculate and scale apply to component results:
 * which item types to compute, the unit to divide by, and optional rounding to a fixed number of
 * decimals.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.List;

/**
 * How the components of generated reports are computed: module range, unit, decimal places.
 */
public class GenerateInputFormular implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Matched against each item's "type" string. A null or empty list means every item with a
     * dataset is computed.
     */
    private List<String> moduleRange;
    /**
     * A numeric string from "0" to "4" used as an index into the unit divisors; null or empty
     * means no division. Any other text makes the item's computation fail.
     */
    private String unit;
    private boolean decimalEnable;
    /**
     * Passed to setScale only when decimalEnable is true, and ignored otherwise.
     */
    private int decimal;

    public List<String> getModuleRange() {
        return moduleRange;
    }

    public void setModuleRange(List<String> moduleRange) {
        this.moduleRange = moduleRange;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public boolean isDecimalEnable() {
        return decimalEnable;
    }

    public void setDecimalEnable(boolean decimalEnable) {
        this.decimalEnable = decimalEnable;
    }

    public int getDecimal() {
        return decimal;
    }

    public void setDecimal(int decimal) {
        this.decimal = decimal;
    }
}
