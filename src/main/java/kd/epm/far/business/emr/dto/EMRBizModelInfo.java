package kd.epm.far.business.emr.dto;

/**
 * A business model of an EMR model: its id, number and name.
 */
public class EMRBizModelInfo {

    private final Long id;
    private final String number;
    private final String name;

    public EMRBizModelInfo(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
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
}
