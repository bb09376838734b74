/*
 * Immutable holder set once by the constructor and read through getters; every argument, including
 * a null id, is stored without any check.
 */
package kd.epm.far.business.eb.dto;

/**
 * A dimension of a budgeting (EB) dataset: id, number, name, short number and the entity of its
 * members.
 */
public class EbDim {

    /**
     * A boxed Long, so an absent id stays null rather than becoming 0.
     */
    private final Long id;
    private final String number;
    private final String name;
    private final String shortNumber;
    /**
     * The entity name that holds the dimension's members, kept as given.
     */
    private final String memberModel;

    public EbDim(Long id, String number, String name, String shortNumber, String memberModel) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.shortNumber = shortNumber;
        this.memberModel = memberModel;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getMemberModel() {
        return memberModel;
    }
}
