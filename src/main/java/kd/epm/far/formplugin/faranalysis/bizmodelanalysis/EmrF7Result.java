/*
 * Serializable holder for what an F7 member picker returns: the chosen view's id and number, plus
 * the selected members. A helper method renders the members as display text.
 */
package kd.epm.far.formplugin.faranalysis.bizmodelanalysis;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.far.common.common.enums.RangeEnum;

public class EmrF7Result implements Serializable {

    private String viewId;

    private String ViewNumber;

    private List<EmrDimMember> selectedMemberList;

    public String getViewId() {
        return viewId;
    }

    public void setViewId(Object viewId) {
        // String.valueOf stores any object as text, so a null argument is kept as the string
        // "null".
        this.viewId = String.valueOf(viewId);
    }

    public String getViewNumber() {
        return ViewNumber;
    }

    public void setViewNumber(String viewNumber) {
        ViewNumber = viewNumber;
    }

    public List<EmrDimMember> getSelectedMemberList() {
        // When no list was set, a new empty list is returned on each call, so callers can loop
        // without a null check; anything added to that list is not kept.
        if (selectedMemberList == null) {
            return  Lists.newArrayListWithCapacity(0);
        }
        return selectedMemberList;
    }

    public void setSelectedMemberList(List<EmrDimMember> selectedMemberList) {
        this.selectedMemberList = selectedMemberList;
    }

    public String getNameOfMembers() {
        StringBuilder sb = new StringBuilder();
        for (EmrDimMember member : getSelectedMemberList()) {
            // Members whose scope equals RangeEnum.VALUE_10 show only their name; others append
            // the localized joiner and the range name. Every entry, including the last, ends with
            // a semicolon.
            int rangeVal = member.getScope();
            if (RangeEnum.VALUE_10.getValue() == rangeVal) {
                sb.append(member.getName()).append(';');
            } else {
                sb.append(member.getName()).append(ResManager.loadKDString("的", "EmrDimensionScope_0", "epm-far-formplugin")).append(RangeEnum.getRangeByVal(rangeVal).getName()).append(";");
            }
        }
        return sb.toString();
    }
}
