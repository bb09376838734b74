/*
 * Describes the source-organisation pseudo-dimension of a dataset, with fixed default number, name
 * and short number, plus the members chosen for it.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.far.business.common.model.dto.DimMemberInfo;

/**
 * The source-organisation (SE) pseudo-dimension of a dataset and its chosen members.
 */
public class SourceEntityVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The number "SourceEntity" and the short number "SE" are the defaults; setters can replace
     * them.
     */
    private String number = "SourceEntity";
    /**
     * The name is loaded from resources each time an instance is created, in the language in
     * effect at that moment.
     */
    private String name = ResManager.loadKDString("来源组织", "SourceEntity", "epm-far-business");
    private String shortNumber = "SE";
    /**
     * Stays null until members are set, so callers should not treat it as an empty list.
     */
    private List<DimMemberInfo> members;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public List<DimMemberInfo> getMembers() {
        return members;
    }

    public void setMembers(List<DimMemberInfo> members) {
        this.members = members;
    }
}
