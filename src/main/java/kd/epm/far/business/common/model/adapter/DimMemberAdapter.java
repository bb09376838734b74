package kd.epm.far.business.common.model.adapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimMemberRange;
import kd.epm.far.business.common.model.dto.DimensionInfo;

/**
 * The members of a model's dimensions. The member pickers pick single members, so a picked member
 * stands for itself.
 */
public class DimMemberAdapter {

    /**
     * The members each picked member stands for, one range per picked member.
     */
    public List<DimMemberRange> getMemberRanges(DimensionInfo dimension, List<DimMemberInfo> sources, String ebDataset) {
        List<DimMemberRange> ranges = new ArrayList<>(sources.size());
        for (DimMemberInfo source : sources) {
            ranges.add(new DimMemberRange(source, Collections.singletonList(source)));
        }
        return ranges;
    }

    /**
     * The name a picked member is shown by.
     */
    public String getRangeName(DimMemberInfo source) {
        return source.getName();
    }
}
