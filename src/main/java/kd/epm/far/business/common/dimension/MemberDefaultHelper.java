/*
 * Reads and writes the stored default member and range default members of each dimension of a
 * model. getList loads every stored row of the model at once and keys the rows by dimension. It
 * then walks the model's dimension list and resolves each stored member id against that
 * dimension's member entity to build the display rows. save looks up the row for each value by
 * model, dimension and, on an EB model, dataset; it creates the row when absent and writes all
 * rows in one batch. The range defaults travel as a comma-joined id string that save writes and
 * getList splits back.
 */
package kd.epm.far.business.common.dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dimension.dto.MemberDefaultDisplayDto;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelDisplayInfo;
import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;
import kd.epm.far.business.emr.EMRFieldHelper;
import kd.epm.far.business.far.model.DimDefaultValueVo;

/**
 * The default values of a model's dimensions, kept in far_dimdefaultvalue (model, dimension,
 * member, curmembers: the range default member ids comma-joined, ebdataset, modifier, modifytime):
 * one row per dimension, and for an EB model per EB dataset. Members are read from their
 * dimension's member entity.
 */
public class MemberDefaultHelper {

    private static final String ENTITY = "far_dimdefaultvalue";

    /**
     * One row per dimension of the model (of an EMR model, per dimension field of its business
     * model), in their order, with the defaults stored for the model (on an EB model, for its EB
     * dataset); none without a model.
     */
    public static List<MemberDefaultDisplayDto> getList(ModelDisplayInfoEx info) {
        List<MemberDefaultDisplayDto> list = new ArrayList<>(10);
        // Null input yields an empty list rather than null, so callers can iterate the result
        // directly.
        if (info == null) {
            return list;
        }
        ModelDisplayInfo model = info.getModelDisplayInfo();
        // Only an EB model is narrowed by its EB dataset, so rows of its other datasets are not
        // mixed in; this type check is case-sensitive, while the EMR check below ignores case.
        QFilter datasetFilter = DisModelTypeEnum.EB.getType().equals(model.getModeltype()) ? new QFilter("ebdataset", "=", info.getEbDataset()) : null;
        Map<Long, DynamicObject> stored = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "dimension,member,curmembers,modifier.name,modifytime",
                new QFilter[]{new QFilter("model", "=", model.getId()), datasetFilter})) {
            // Rows are keyed by dimension id; if two rows share a dimension, the one read later
            // replaces the earlier.
            stored.put(row.getLong("dimension"), row);
        }
        // An EMR model takes its dimensions from the business model's fields; every other type
        // takes them from the model's dimension strategy. A dimension with no stored row still
        // gets a row holding only its id and name.
        for (DimensionInfo dim : DisModelTypeEnum.EMR.getType().equalsIgnoreCase(model.getModeltype()) ? EMRFieldHelper.getDimList(info)
                : new ModelStrategyEx(model.getId(), model.getModeltype()).getDim().getDimList()) {
            DimDefaultValueVo vo = new DimDefaultValueVo();
            vo.setDimId(dim.getId());
            MemberDefaultDisplayDto dto = new MemberDefaultDisplayDto(dim.getId(), dim.getName(), vo);
            DynamicObject row = stored.get(dim.getId());
            if (row != null) {
                // A member id whose record no longer exists resolves to null and leaves the
                // default empty, but the range defaults are still read.
                DimMemberInfo member = getMember(dim, row.getLong("member"));
                if (member != null) {
                    vo.setMemberId(member.getId());
                    vo.setDefaultValue(member.getNumber());
                    dto.setDefaultCur(member.getName());
                }
                String curs = row.getString("curmembers");
                // An empty curmembers gives no range members. Each entry is trimmed, so "12, 15"
                // reads ids 12 and 15. A non-numeric or empty entry, as in "12,,15", makes
                // Long.parseLong throw NumberFormatException.
                for (String id : StringUtils.isEmpty(curs) ? new String[0] : curs.split(",")) {
                    // Each id costs one query, and ids whose member is gone are dropped, so the
                    // shown list can be shorter than the stored one.
                    DimMemberInfo cur = getMember(dim, Long.parseLong(id.trim()));
                    if (cur != null) {
                        vo.getDefaultCurs().add(cur);
                    }
                }
                // The names are joined in stored order, so members named A and B show as "A,B".
                dto.setDefaultCurs(vo.getDefaultCurs().stream().map(DimMemberInfo::getName).collect(Collectors.joining(",")));
                dto.setModifiorName(row.getString("modifier.name"));
                dto.setModifytime(row.getDate("modifytime"));
            }
            list.add(dto);
        }
        return list;
    }

    /**
     * Keeps the default member and the range default members of each dimension of the list for the
     * model (on an EB model, for its EB dataset), by the current user; true when kept.
     */
    public static boolean save(ModelDisplayInfoEx info, List<DimDefaultValueVo> values) {
        // Unlike getList, this method has no null check, so info must not be null.
        ModelDisplayInfo model = info.getModelDisplayInfo();
        boolean eb = DisModelTypeEnum.EB.getType().equals(model.getModeltype());
        List<DynamicObject> rows = new ArrayList<>(values.size());
        for (DimDefaultValueVo value : values) {
            // Each value costs one load, and the ebdataset condition is added only on an EB model,
            // which matches how getList reads the rows.
            DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "id,member,curmembers,modifier,modifytime", new QFilter[]{new QFilter("model", "=", model.getId()),
                    new QFilter("dimension", "=", value.getDimId()), eb ? new QFilter("ebdataset", "=", info.getEbDataset()) : null});
            // A missing row is created with its key fields set; an existing row keeps them and
            // only its values change.
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("model", model.getId());
                row.set("dimension", value.getDimId());
                row.set("ebdataset", eb ? info.getEbDataset() : null);
            }
            row.set("member", value.getMemberId());
            // The range defaults are stored as member ids in list order, so members 12 and 15 give
            // "12,15", the form getList splits back; an empty list stores an empty string.
            row.set("curmembers", value.getDefaultCurs().stream().map(m -> String.valueOf(m.getId())).collect(Collectors.joining(",")));
            // The modifier and time are overwritten on every save, even when the values are
            // unchanged.
            row.set("modifier", RequestContext.get().getCurrUserId());
            row.set("modifytime", TimeServiceHelper.now());
            rows.add(row);
        }
        // All rows are saved in one call after the loop, so nothing is written until every row has
        // been built; the method returns true whenever this call returns without throwing.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return true;
    }

    /**
     * Looks a member up by id in its dimension's own entity; getList uses it for the default
     * member and for every range member, and treats a null result as a member that no longer
     * exists.
     */
    private static DimMemberInfo getMember(DimensionInfo dim, long memberId) {
        DynamicObject row = QueryServiceHelper.queryOne(dim.getEntityName(), "id,number,name", new QFilter[]{new QFilter("id", "=", memberId)});
        return DimensionUtils.convertToMemberInfo(row);
    }
}
