/*
 * Maps a dimension number to the entity that holds its members. Every number not listed falls to
 * the user-defined member entity.
 */
package kd.epm.far.common.common.enums;

/**
 * The member entities of the dimensions of a consolidation model, by dimension number; the members
 * of the other (user-defined) dimensions are kept in bcm_userdefinedmembertree.
 */
public enum DimEntityNumEnum {
    ENTITY("Entity", "bcm_entitymembertree"),
    ACCOUNT("Account", "bcm_accountmembertree"),
    YEAR("Year", "bcm_fymembertree"),
    PERIOD("Period", "bcm_periodmembertree"),
    SCENARIO("Scenario", "bcm_scenemembertree"),
    CURRENCY("Currency", "bcm_currencymembertree"),
    PROCESS("Process", "bcm_processmembertree"),
    AUDITTRAIL("AuditTrail", "bcm_audittrialmembertree"),
    /**
     * Its number is null, so the lookup never matches it directly; it serves only as the fallback.
     */
    USERDEFINED(null, "bcm_userdefinedmembertree");

    private final String number;
    private final String entityNum;

    DimEntityNumEnum(String number, String entityNum) {
        this.number = number;
        this.entityNum = entityNum;
    }

    /** The member entity of the dimension with a number. */
    public static String getEntieyNumByNumber(String number) {
        for (DimEntityNumEnum value : values()) {
            // Case-sensitive: "Year" gives bcm_fymembertree, while "year", null or any custom
            // dimension number gives bcm_userdefinedmembertree.
            if (value.number != null && value.number.equals(number)) {
                return value.entityNum;
            }
        }
        return USERDEFINED.entityNum;
    }
}
