/*
 * Immutable value holder: the constructor sets both final fields once and the getters only read
 * them back, with nulls stored as given.
 */
package kd.epm.far.business.eb.dto;

/**
 * A dataset of a budgeting (EB) model: its number and name.
 */
public class EbDataset {

    private final String number;
    private final String name;

    public EbDataset(String number, String name) {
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
