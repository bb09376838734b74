/*
 * Describes one dimension field of a member filter page and the members picked for it, shaped so
 * fastjson can round-trip it through the page cache. The DimensionInfo is hidden from JSON. It
 * travels instead as the map from getDimension, which setDimension turns back into a
 * DimensionInfo. MutilF7DimsionUtils finds an entry by its dimension number or by f7Sgin.
 */
package kd.epm.far.business.common.f7.dto;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;

/**
 * A dimension of a member filter page: its field (sign), whether it takes several members, and
 * the members picked: the sources (members or ranges) and what they expand to. Pages keep it in
 * the page cache as JSON.
 */
public class MutilF7DimsionInfo {

    private DimensionInfo dimensionInfo;

    private boolean mutil;

    /**
     * The sign of the field on the page, which MutilF7DimsionUtils matches without regard to case.
     */
    private String f7Sgin;

    private boolean mustInput;

    /**
     * Both lists start empty, so code can add to a new entry without a null check.
     */
    private List<DimMemberInfo> memberInfos = new ArrayList<>();

    private List<MutilF7MemberInfo> notRangeMemberInfos = new ArrayList<>();

    /**
     * Excluded from serialization; getDimension carries the same data.
     */
    @JSONField(serialize = false)
    public DimensionInfo getDimensionInfo() {
        return dimensionInfo;
    }

    @JSONField(deserialize = false)
    public void setDimensionInfo(DimensionInfo dimensionInfo) {
        this.dimensionInfo = dimensionInfo;
    }

    /**
     * The dimension as the JSON keeps it (a DimensionInfo cannot be read back from JSON by itself).
     */
    public Map<String, Object> getDimension() {
        // dimensionInfo must be set first; the five keys here are exactly the ones setDimension
        // reads back.
        Map<String, Object> dimension = new LinkedHashMap<>();
        dimension.put("id", dimensionInfo.getId());
        dimension.put("number", dimensionInfo.getNumber());
        dimension.put("name", dimensionInfo.getName());
        dimension.put("shortNumber", dimensionInfo.getShortNumber());
        dimension.put("entityName", dimensionInfo.getEntityName());
        return dimension;
    }

    public void setDimension(Map<String, Object> dimension) {
        // The id is read as any Number, because JSON parsing may give an Integer or a Long; a
        // missing id throws a NullPointerException.
        this.dimensionInfo = new DimensionInfo(((Number) dimension.get("id")).longValue(), (String) dimension.get("number"),
                (String) dimension.get("name"), (String) dimension.get("shortNumber"), (String) dimension.get("entityName"));
    }

    public boolean isMutil() {
        return mutil;
    }

    public void setMutil(boolean mutil) {
        this.mutil = mutil;
    }

    public String getF7Sgin() {
        return f7Sgin;
    }

    public void setF7Sgin(String f7Sgin) {
        this.f7Sgin = f7Sgin;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public List<DimMemberInfo> getMemberInfos() {
        return memberInfos;
    }

    public void setMemberInfos(List<DimMemberInfo> memberInfos) {
        this.memberInfos = memberInfos;
    }

    public List<MutilF7MemberInfo> getNotRangeMemberInfos() {
        return notRangeMemberInfos;
    }

    public void setNotRangeMemberInfos(List<MutilF7MemberInfo> notRangeMemberInfos) {
        this.notRangeMemberInfos = notRangeMemberInfos;
    }
}
