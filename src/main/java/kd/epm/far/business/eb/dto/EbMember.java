/*
 * Immutable value holder: the constructor sets both final fields once and the getters only read
 * them back, with nulls stored as given.
 */
package kd.epm.far.business.eb.dto;

/**
 * A member of a budgeting (EB) dimension: its number and name.
 */
public class EbMember {

    private final String number;
    private final String name;

    public EbMember(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
