/*
 * Maps business-model field type codes to a storage type label and a default value, and looks
 * types up by code. Each lookup scans values() in declaration order and compares codes exactly. An
 * unknown code gives STRING from getBizModelErTypeEnum but null from getByDataType. NUMBER,
 * CURRENCY and RATIO are the decimal types, and only isDecimalNoRatio leaves RATIO out.
 */
package kd.epm.far.formplugin.faranalysis.bizmodelanalysis;

import java.math.BigDecimal;

public enum BizModelErTypeEnum {

    NUMBER("1", "decimal", BigDecimal.ZERO),

    STRING("2", "varchar", " "),

    /**
     * DATETIME is the only constant whose default value is null.
     */
    DATETIME("3", "datetime", null),

    CURRENCY("4", "decimal", BigDecimal.ZERO),

    RATIO("5", "decimal", BigDecimal.ZERO),

    INTEGER("1004", "integer", 0),

    LONG("1005", "long", 0l),
    ;

    private String code;
    private String dateType;
    private Object defValue;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDateType() {
        return dateType;
    }

    public void setDateType(String dateType) {
        this.dateType = dateType;
    }

    public Object getDefValue() {
        return defValue;
    }

    BizModelErTypeEnum(String code, String dateType, Object defValue) {
        this.code = code;
        this.dateType = dateType;
        this.defValue = defValue;
    }

    /**
     * A null or unknown code matches nothing and falls back to STRING; for example "9" gives
     * STRING and "1004" gives INTEGER.
     */
    public static BizModelErTypeEnum getBizModelErTypeEnum(String code) {
        for (BizModelErTypeEnum typeEnum : BizModelErTypeEnum.values()) {
            if (typeEnum.getCode().equals(code)) {
                return typeEnum;
            }
        }
        return BizModelErTypeEnum.STRING;
    }

    /**
     * Requires the decimal label and a type other than RATIO, so "1" and "4" give true while "5"
     * and "1004" give false.
     */
    public static Boolean isDecimalNoRatio(String code) {
        for (BizModelErTypeEnum typeEnum : BizModelErTypeEnum.values()) {
            if (typeEnum != BizModelErTypeEnum.RATIO && typeEnum.getCode().equals(code)
                    && "decimal".equals(typeEnum.getDateType())) {
                return true;
            }
        }
        return false;
    }

    public static Boolean isDecimal(String code) {
        for (BizModelErTypeEnum typeEnum : BizModelErTypeEnum.values()) {
            if (typeEnum.getCode().equals(code)
                    && "decimal".equals(typeEnum.getDateType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Despite the parameter name, the argument is compared with type codes, so it is true only for
     * "1" or "4".
     */
    public static Boolean isNumberOrCurrency(String dateType) {
        return NUMBER.getCode().equals(dateType) || CURRENCY.getCode().equals(dateType);
    }

    /**
     * Unlike getBizModelErTypeEnum, an unmatched code returns null here, so callers must check for
     * null.
     */
    public static BizModelErTypeEnum getByDataType(String datatype) {
        for (BizModelErTypeEnum value : BizModelErTypeEnum.values()) {
            if (value.getCode().equals(datatype)) {
                return value;
            }
        }
        return null;
    }
}
