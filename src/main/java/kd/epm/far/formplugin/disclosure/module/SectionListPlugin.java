/*
 * Shows the report slices of the current disclosure model in a read-only grid: modules of type
 * "10" with a nonzero catalog, one row each, with their report template where one is found. The
 * grid is rebuilt by initEntryRows() after new data, on the refresh toolbar button and on every
 * property change. For each module, getComponentId() converts the stored properties to the newer
 * format and reads the component id. Those components are then batch-loaded so each row can show
 * template number, name and selected area. A row whose component or template cannot be found gets
 * a "template deleted" notice as its description.
 */
package kd.epm.far.formplugin.disclosure.module;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.module.DisclosureOldModuleHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

public class SectionListPlugin extends AbstractBaseDMFormPlugin {
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(SectionListPlugin.class);
    /**
     * Field key of the disclosure model on this form; it is also returned by getModelSign().
     */
    private static final String DMMODEL = "dmmodel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        this.initEntryRows(this.getDMModel());
        this.setValue(DMMODEL, this.getDMModelId());
    }

    /**
     * 加载模型下的所有报表切片
     * @param dmModel
     */
    private void initEntryRows(ModelInfo dmModel){
        if (dmModel == null){
            return;
        }
        // All three filters must match: this model, module type "10", and a catalog other than 0.
        Long dmModelId = dmModel.getModelId();
        TableValueSetter ts = null;
        //加载分录信息
        DynamicObjectCollection modules = QueryServiceHelper.query("fidm_modulerepository",
                "id,number,name,type,catalog.id,catalog.name,permclass,permclass.id,description,creator,creator.name,createtime,properties",
                new QFilter[]{
                        new QFilter("model", "=", dmModelId),
                        new QFilter("type", "=", "10"),
                        new QFilter("catalog", "!=", 0L)
                });
        if (modules.size() > 0){
            //模板ID列表
            Map<Long, Long> moduleComponentMap = new HashMap<>(2);
            // The mapping step also fills moduleComponentMap (module id to component id), so the
            // row loop below can look up each module's component without converting its properties
            // a second time.
            List<Long> templateIds = modules.stream().map(m ->{
                Long moduleComponentId = this.getComponentId(dmModelId, m);
                moduleComponentMap.put(m.getLong("id"),moduleComponentId);
                return moduleComponentId;
            }).collect(Collectors.toList());
            //已删除处理
            templateIds.remove(0L);
            // Loads every referenced component in one call; components that are not returned are
            // treated as deleted in the loop.
            DynamicObject[] components = BusinessDataServiceHelper.load(templateIds.toArray(), EntityMetadataCache.getDataEntityType("bcm_component_info"));

            ts = new TableValueSetter();
            // index is the target row and follows the query order, so module n is always written
            // to row n; both branches advance it so no row is skipped or overwritten.
            int index = 0;
            for (DynamicObject module : modules) {
                ts.set("modulenumber", module.getString("number"), index);
                ts.set("modulename", module.getString("name"), index);
                ts.set("modulecatename", module.getString("catalog.name"), index);
                ts.set("description", module.getString("description"), index);
                ts.set("creator", module.getString("creator.name"), index);
                ts.set("createtime", module.getDate("createtime"), index);

                Long componentId = moduleComponentMap.get(module.getLong("id"));
                // A null or non-positive id means the module has no component; the row keeps the
                // module's own description and no template columns.
                if (componentId == null || componentId <= 0L){
                    index++;
                    continue;
                }
                // Linear search of the loaded components; null when the component was not loaded.
                DynamicObject find = Arrays.stream(components).filter(m -> m.getLong("id") == componentId).findAny().orElse(null);
                if (find != null) {
                    ts.set("templatenumber", find.getString("template.number"), index);
                    ts.set("templatename", find.getString("template.name"), index);
                    ts.set("selectedarea", find.getString("selectedarea"), index);
                    // The component exists but its template id is empty, so the module description
                    // is replaced by the deleted notice.
                    if (StringUtils.isEmpty(find.getString("template.id"))) {
                        //需被删除处理
                        ts.set("description", ResManager.loadKDString("该组件关联的报表模板已被删除。", "SectionListPlugin_1", "epm-far-formplugin"), index);
                    }
                } else {
                    //需被删除处理
                    ts.set("description", ResManager.loadKDString("该组件关联的报表模板已被删除。", "SectionListPlugin_1", "epm-far-formplugin"), index);
                }
                index++;
            }
        }else {
            // With no modules ts stays null, so the code below only clears the grid.
            getView().showTipNotification(ResManager.loadKDString("当前体系无报表切片数据。", "SectionListPlugin_0", "epm-far-formplugin"));
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Existing rows are removed first so a refresh replaces the list instead of appending to
        // it.
        model.deleteEntryData("entryentity");
        if (null != ts) {
            model.batchCreateNewEntryRow("entryentity", ts);
        }
        // Rows filled by code are not user edits; clearing the flag keeps a reload from marking
        // the form as changed.
        model.setDataChanged(false);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Returns the grid to its first page and clears its row state after the rebuild.
        entryGrid.setPageIndex(1);
        entryGrid.clearEntryState();
        getView().setEnable(false, "entryentity");
    }

    /**
     * Builds a map from the module row's id, name, number, type and properties, lets
     * DisclosureOldModuleHelper.converToNewVersion turn it into newer-format JSON, and reads
     * specialMap.componentId with "" as the default, converted by LongUtil.toLong. A null module
     * gives 0.
     */
    private Long getComponentId(Long dmModelId, DynamicObject moduleDy) {
        Long componentId = 0L;
        if (moduleDy == null){
            return componentId;
        }
        Map<String,Object> moduleMap = new HashMap<>(2);
        moduleMap.put("id", moduleDy.getString("id"));
        moduleMap.put("name", moduleDy.getString("name"));
        moduleMap.put("number", moduleDy.getString("number"));
        moduleMap.put("type", moduleDy.getString("type"));
        moduleMap.put("properties", moduleDy.getString("properties"));
        //新版本组件数据
        JSONObject moduleProperties = DisclosureOldModuleHelper.converToNewVersion(dmModelId, 0L, moduleMap);
        componentId = LongUtil.toLong(DisclosureJsonHelper.getValue(moduleProperties,"specialMap","componentId",""));
        return componentId;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_refresh":
                this.initEntryRows(this.getDMModel());
                break;
            case "btn_close":
                getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Reloads for a change to any field, whichever field changed.
        this.initEntryRows(this.getDMModel());
    }

    @Override
    public String getModelSign() {
        return DMMODEL;
    }
}
