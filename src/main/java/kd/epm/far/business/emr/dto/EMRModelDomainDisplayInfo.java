/*
 * Groups business models under their domain. The id, number and name are fixed at construction,
 * while the business-model list starts empty and is filled through the list that getBizModelInfos
 * returns.
 */
package kd.epm.far.business.emr.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A business domain of an EMR model (emr_businessdomain) with its business models.
 */
public class EMRModelDomainDisplayInfo {

    private final Long id;
    private final String number;
    private final String name;
    private final List<EMRBizModelInfo> bizModelInfos = new ArrayList<>();

    public EMRModelDomainDisplayInfo(Long id, String number, String name) {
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

    public List<EMRBizModelInfo> getBizModelInfos() {
        return bizModelInfos;
    }
}
