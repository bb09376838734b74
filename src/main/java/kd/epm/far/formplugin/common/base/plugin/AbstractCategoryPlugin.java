/*
 * Helpers for category edit forms: the next sequence number among a category's siblings, and the
 * long number built from the parent's long number.
 */
package kd.epm.far.formplugin.common.base.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分类编辑插件基类
 */
public class AbstractCategoryPlugin extends AbstractBaseFormPlugin {

    /** 排在同一上级的已有分类之后的顺序号 */
    protected static int nextSequence(String entity, Long modelId, Long parentId) {
        // Siblings are those with the same model and parent, sorted with the highest sequence
        // first.
        DynamicObjectCollection siblings = QueryServiceHelper.query(entity, "sequence", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("parent", "=", parentId)}, "sequence desc");
        // No siblings gives 1. Siblings numbered 1, 2 and 5 give 6.
        return siblings.isEmpty() ? 1 : siblings.get(0).getInt("sequence") + 1;
    }

    /** 长编码：上级的长编码、“!”和本分类的编码 */
    protected void setLongNumber() {
        String number = (String) this.getModel().getValue("number");
        DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
        // Parent "A!B" with number "C" gives "A!B!C"; a category without a parent gets just its
        // own number.
        this.getModel().setValue("longnumber", parent == null ? number : parent.getString("longnumber") + "!" + number);
    }
}
