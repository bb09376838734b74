/*
 * Looks up members of one model's dimensions in the member entities those dimensions name, and
 * builds permission filters and ranges over them. The dimension adapter comes from a supplier that
 * is asked again on every lookup needing the dimension list, so each such call reads the
 * dimensions anew. Lookups go straight to the store; the fromCache flags are accepted but change
 * nothing. Ranges are one to one: each picked member covers only itself.
 */
package kd.epm.far.business.common.model.adapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimMemberRange;
import kd.epm.far.business.common.model.dto.DimensionInfo;

/**
 * The members of a model's dimensions. The member pickers pick single members, so a picked member
 * stands for itself.
 */
public class DimMemberAdapter {

    /**
     * Called on each lookup, not once; with ModelStrategyEx it builds a new DimensionAdapter every
     * time.
     */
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
        // The dimension is found by number in the model's ordered list and the first match wins;
        // dimNumber must not be null, since equals is called on it.
        DimensionInfo dim = dims.get().getDimList().stream().filter(d -> dimNumber.equals(d.getNumber())).findFirst().orElse(null);
        if (dim == null) {
            return null;
        }
        // Filtering on the dimension id as well as the number keeps the same number under another
        // dimension of that entity from matching.
        DynamicObject row = QueryServiceHelper.queryOne(dim.getEntityName(), "id,number,name", new QFilter[]{
                new QFilter("dimension", "=", dim.getId()), new QFilter("number", "=", memberNumber)});
        return DimensionUtils.convertToMemberInfo(row);
    }

    /** The member of an id in a member entity; null when there is none. The store is read each time, cached or not. */
    public DimMemberInfo findMemberById(String entityName, Long memberId, boolean fromCache) {
        // fromCache is not used, and the entity name is taken as given with no check that it
        // belongs to this model.
        DynamicObject row = QueryServiceHelper.queryOne(entityName, "id,number,name", new QFilter[]{new QFilter("id", "=", memberId)});
        return DimensionUtils.convertToMemberInfo(row);
    }

    /** The member of a number in the dimension of a number; the store is read each time, cached or not. */
    public DimMemberInfo findMemberByNumber(String dimNumber, String memberNumber, boolean fromCache) {
        return findMemberByNumber(dimNumber, memberNumber);
    }

    /**
     * The members of a dimension whose number or name holds the key (in any case; all for a blank
     * key), in number order, at most top of them.
     */
    public List<DimMemberInfo> getMemberList(DimensionInfo dimension, String key, int top) {
        List<DimMemberInfo> members = new ArrayList<>();
        // The key is trimmed and lowered once; an empty text matches every row because every
        // string contains the empty string.
        String text = key == null ? "" : key.trim().toLowerCase();
        for (DynamicObject row : QueryServiceHelper.query(dimension.getEntityName(), "id,number,name",
                new QFilter[]{new QFilter("dimension", "=", dimension.getId())}, "number")) {
            // The limit is checked before each row, so a top of zero or less returns an empty
            // list. Example: top 2 with matches at rows 1, 3 and 4 returns rows 1 and 3.
            if (members.size() >= top) {
                break;
            }
            // The name may be null and is checked for it; the number is not.
            if (row.getString("number").toLowerCase().contains(text)
                    || (row.getString("name") != null && row.getString("name").toLowerCase().contains(text))) {
                members.add(DimensionUtils.convertToMemberInfo(row));
            }
        }
        return members;
    }

    /** The members of the numbers in a dimension, those that exist. */
    public List<DimMemberInfo> getMemberIdsByNumber(DimensionInfo dimension, List<String> numbers) {
        // Numbers with no member are left out, so the list may be shorter than numbers and comes
        // in number order, not the order asked.
        List<DimMemberInfo> members = new ArrayList<>(numbers.size());
        for (DynamicObject row : QueryServiceHelper.query(dimension.getEntityName(), "id,number,name", new QFilter[]{
                new QFilter("dimension", "=", dimension.getId()), new QFilter("number", "in", numbers)}, "number")) {
            members.add(DimensionUtils.convertToMemberInfo(row));
        }
        return members;
    }

    /**
     * The filter on a column holding members of a dimension to those the current user has
     * permission on; null when the user may use all of them.
     */
    public QFilter getPerm(String column, Long dimId) {
        // The dimension is matched by id; an id not among this model's dimensions returns null, so
        // the caller adds no filter.
        DimensionInfo dim = dims.get().getDimList().stream().filter(d -> d.getId().equals(dimId)).findFirst().orElse(null);
        if (dim == null) {
            return null;
        }
        // Permission is asked for the current request's user on the dimension's member entity.
        HasPermDimObjResult perm = PermissionServiceHelper.getUserHasPermDimObjs(RequestContext.get().getCurrUserId(), dim.getEntityName());
        // Example: a user allowed members 11 and 12 gets column in (11, 12); a user allowed all
        // members gets null.
        return perm.hasAllDimObjPerm() ? null : new QFilter(column, "in", perm.getHasPermDimObjs());
    }

    /**
     * The members each picked member stands for, one range per picked member.
     */
    public List<DimMemberRange> getMemberRanges(DimensionInfo dimension, List<DimMemberInfo> sources, String ebDataset) {
        List<DimMemberRange> ranges = new ArrayList<>(sources.size());
        for (DimMemberInfo source : sources) {
            // dimension and ebDataset are not used; each range holds exactly its own source
            // member.
            ranges.add(new DimMemberRange(source, Collections.singletonList(source)));
        }
        return ranges;
    }

    /**
     * The name a picked member is shown by.
     */
    public String getRangeName(DimMemberInfo source) {
        // The member's own name, since its range is that member alone.
        return source.getName();
    }
}
