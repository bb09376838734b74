/*
 * Handles the save operation of a disclosure template. It adds a validator, then rewrites the
 * template before the save transaction and saves its permission class after it. Before the
 * transaction it takes dimension-derived properties off the entity type and rebuilds the
 * "defmembentry" and "parammembentry" rows from lists read from ThreadCache. Those three
 * ThreadCache values, under CacheKey.PrefixString plus "dimNumbers", "defmembentry" and
 * "parammembentry", must have been put there earlier on the same thread. Only the first data
 * entity is handled.
 */
package kd.epm.far.formplugin.disclosure.template;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.cache.CacheKey;

/**
 * @Desc: 披露模板保存时：将动态属性移除实体；保存权限
 */
public class DiscTemplateSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new DiscTemplateSaveValidator());
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // A cancelled operation returns at once, so no cache is read and the template is left
        // unchanged.
        if (e.isCancel()) {
            return;
        }
        super.beforeExecuteOperationTransaction(e);

        //移除单据实体动态属性
        DynamicObject template = e.getDataEntities()[0];
        DataEntityPropertyCollection properties = template.getDataEntityType().getProperties();
        // Precondition: this set must already be in ThreadCache for the current thread, because
        // the filter below calls contains on it for every property.
        Set<String> dimNumbers = (Set<String>) ThreadCache.get(CacheKey.PrefixString + "dimNumbers");

        // A property is removed if its whole name is a dimension number, or if its name up to the
        // last underscore is one. With dimNumbers {"entity_f7"}, "entity_f7" and "entity_f7_name"
        // are removed, while "account" and "entity" stay.
        properties.removeIf(
                p -> dimNumbers.contains(p.getName())
                        || (p.getName().contains("_") && dimNumbers.contains(p.getName().substring(0, p.getName().lastIndexOf("_")))));

        //保存默认成员分录
        DynamicObjectCollection defmembentry = template.getDynamicObjectCollection("defmembentry");
        // The rows are cleared first so that after the save they match the cached list exactly,
        // with no duplicates from rows loaded earlier.
        defmembentry.clear();

        // Each map in the cached list becomes one new row of the entry's row type. "seq" is copied
        // as given, not renumbered.
        List<Map<String, Object>> defmembentryList = (List<Map<String, Object>>) ThreadCache.get(CacheKey.PrefixString + "defmembentry");
        for (Map<String, Object> defDy : defmembentryList) {
            DynamicObject def = new DynamicObject(defmembentry.getDynamicObjectType());
            def.set("defdimtype", defDy.get("defdimtype"));
            def.set("defdimension", defDy.get("defdimension"));
            def.set("defmemberid", defDy.get("defmemberid"));
            def.set("defviewid", defDy.get("defviewid"));
            def.set("seq", defDy.get("seq"));
            defmembentry.add(def);
        }

        //参数表分录
        DynamicObjectCollection parammembentry = template.getDynamicObjectCollection("parammembentry");
        // The parameter entry is rebuilt the same way, with only type, dimension and seq copied
        // per row.
        parammembentry.clear();
        List<Map<String, Object>> parammembentryList = (List<Map<String, Object>>) ThreadCache.get(CacheKey.PrefixString + "parammembentry");
        for (Map<String, Object> paramDy : parammembentryList) {
            DynamicObject param = new DynamicObject(parammembentry.getDynamicObjectType());
            param.set("paramdimtype", paramDy.get("paramdimtype"));
            param.set("paramdimension", paramDy.get("paramdimension"));
            param.set("seq", paramDy.get("seq"));
            parammembentry.add(param);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject template = e.getDataEntities()[0];
        // Runs after the transaction, using the same first entity, with "fidmmodel" as the
        // argument for the permission class.
        savePermClass(template);
    }

    //保存权限分类数据
    private void savePermClass(DynamicObject template) {
        PermClassEntityHelper.savePermClass(template, "fidmmodel");
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }
}
