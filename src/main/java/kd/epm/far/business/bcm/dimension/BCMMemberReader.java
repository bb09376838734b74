/*
 * Resolves consolidation model numbers and members by chaining queries. The model number gives the
 * id; the id and the dimension number or short number give the dimension and its member entity;
 * that gives the member row, followed by a check for children. No state is kept, and each call
 * queries afresh.
 */
package kd.epm.far.business.bcm.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.bcm.dto.BCMMemberTreeNode;

/**
 * Reads the consolidation product's models (bcm_model) for member lookups.
 */
public class BCMMemberReader {

    /**
     * The number of a consolidation model; null when there is none.
     */
    public static String findModelNumberById(Long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter[]{new QFilter("id", "=", modelId)});
        return model == null ? null : model.getString("number");
    }

    /**
     * The member of a number of the dimension (by number or short number) of a consolidation model (by number),
     * with its id; NotFoundTreeNode when there is none.
     */
    public static BCMMemberTreeNode findMemberByNumber(String modelNumber, String dimNumber, String memberNumber) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter[]{new QFilter("number", "=", modelNumber)});
        // The dimension matches on either its number or its short number, so callers may pass
        // either form.
        DynamicObject dim = model == null ? null : QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel", new QFilter[]{
                new QFilter("model", "=", model.getLong("id")), new QFilter("number", "=", dimNumber).or("shortnumber", "=", dimNumber)});
        DynamicObject member = dim == null ? null : QueryServiceHelper.queryOne(dim.getString("membermodel"), "id,number,name",
                new QFilter[]{new QFilter("dimension", "=", dim.getLong("id")), new QFilter("number", "=", memberNumber)});
        // A missing model, dimension or member all end here and return the same shared
        // NotFoundTreeNode.
        if (member == null) {
            return BCMMemberTreeNode.NotFoundTreeNode;
        }
        // The member is a leaf when no row of the member entity names it as parent.
        boolean leaf = !QueryServiceHelper.exists(dim.getString("membermodel"), new QFilter[]{new QFilter("parent", "=", member.getLong("id"))});
        BCMMemberTreeNode node = new BCMMemberTreeNode(member.getString("number"), member.getString("name"), leaf);
        node.setId(member.getLong("id"));
        return node;
    }
}
