package kd.epm.far.business.common.model.adapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimMemberRange;
import kd.epm.far.business.common.model.dto.DimensionInfo;

/**
 * The members of a model's dimensions. The member pickers pick single members, so a picked member
 * stands for itself.
 */
public class DimMemberAdapter {

    private final Supplier<DimensionAdapter> dims;

    /** The members of the dimensions the supplier gives (read only when needed). */
    public DimMemberAdapter(Supplier<DimensionAdapter> dims) {
        this.dims = dims;
    }

    /**
     * The member of a number in the dimension of a number (read from the dimension's member entity);
     * null when the model has no such dimension or member.
     */
    public DimMemberInfo findMemberByNumber(String dimNumber, String memberNumber) {
        DimensionInfo dim = dims.get().getDimList().stream().filter(d -> dimNumber.equals(d.getNumber())).findFirst().orElse(null);
        if (dim == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(dim.getEntityName(), "id,number,name", new QFilter[]{
                new QFilter("dimension", "=", dim.getId()), new QFilter("number", "=", memberNumber)});
        if (row == null) {
            return null;
        }
        DimMemberInfo member = new DimMemberInfo();
        member.setId(row.getLong("id"));
        member.setNumber(row.getString("number"));
        member.setName(row.getString("name"));
        return member;
    }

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
