/*
 * Drives the add/edit form for a module repository record and its permission class. On a new
 * record it ensures a catalog root exists, copies values from a "moduleInfo" custom parameter and
 * defaults the catalog to that root. On load it fills the permission class, then locks or unlocks
 * the base-info fields according to module type and the app it came from, with tips when editing
 * is limited. The catalog lookup is restricted to the current model, allowed catalog types and
 * permitted catalogs. Save is cancelled without permission; on success it stores the permission
 * class, returns the record id to the parent and closes.
 */
package kd.epm.far.formplugin.common.module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.AppCatalogTypeEnum;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.module.ModuleServiceHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

/**
 * @Description 组件仓库新增保存
 */
public class ModuleRepositityPlugin extends AbstractBaseDMFormPlugin implements BeforeF7SelectListener
        , IBillPlugin {
    /**
     * Field keys used for controls, model values and enable/disable calls.
     */
    private static final String CATALOG = "catalog";
    private static final String PERMCLASS = "permclass";
    private static final String FIDMMODEL = "fidmmodel";
    private static final String BTN_SAVE = "btn_save";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(CATALOG);
        // The cast assumes the catalog field is a basedata control on this form.
        datasetBasedata.addBeforeF7SelectListener(this);

        BasedataEdit permclassdatasetBasedata = (BasedataEdit) this.getControl(PERMCLASS);
        // The permission class lookup is limited by the DM model id, the `FIDMMODEL` key and the
        // app id of the show parameter.
        PermClassEntityHelper.setPermClassFilter(permclassdatasetBasedata,getDMModelId() , FIDMMODEL,getView().getFormShowParameter().getAppId());

    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // The root is obtained before base processing; it may be null, in which case the catalog
        // is left unset.
        DynamicObject root = ModuleServiceHelper.addCatalogRoot(getDMModelId(),"1");
        super.afterCreateNewData(e);
        // When the parameter is absent or empty, no field is prefilled and the catalog is not
        // defaulted.
        Map<String,Object> moduleDyn = (Map<String, Object>) this.getFormCustomParam("moduleInfo");
        if(!Objects.isNull(moduleDyn) && !moduleDyn.isEmpty()){
            this.setValue("model",(moduleDyn).get("model"));
            this.setValue("number",(moduleDyn).get("number"));
            this.setValue("name",(moduleDyn).get("name"));
            this.setValue("type",(moduleDyn).get("type"));
            this.setValue("template",(moduleDyn).get("template"));
           this.setValue("scope",(moduleDyn).get("scope"));
           this.setValue("status",(moduleDyn).get("status"));
            this.setValue("applytype",(moduleDyn).get("applytype"));
            this.setValue("comefrom",(moduleDyn).get("comefrom"));
            this.setValue("properties",(moduleDyn).get("properties"));
            this.setValue("datasetid",(moduleDyn).get("datasetid"));

            if (root != null) {
                // The catalog defaults to the root only when "moduleInfo" was supplied.
                this.setValue(CATALOG, root.getLong("id"));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Only the catalog field gets an extra filter; other lookups are left untouched.
        switch (key) {
            case CATALOG:
                setCatalogQfilter(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        Long dynId = this.getModel().getDataEntity().getLong("id");

        // The permission class comes first; `lockBaseInfo` may then disable that field.
        loadPermClass(dynId);
        lockBaseInfo();
        // A non-empty result from `checkModulePerm` means no read-write permission. Here it only
        // shows a tip; `beforeDoOperation` is what blocks the save.
        if(!StringUtils.isEmpty(checkModulePerm())){
            this.getView().showTipNotification(ResManager.loadKDString("您没有该组件的读写权限，无法保存。", "ModuleRepositityPlugin_0", "epm-far-formplugin"));

        }


    }

    private void loadPermClass(Long dynId) {
        // When no permission-class entry exists for this record, the field keeps its current
        // value.
        DynamicObject permClassEntity = PermClassEntityHelper.getDiscPermissionClassEntity("fidm_modulerepository", dynId,getDMModelId(),FIDMMODEL,getBizAppId());
        if(permClassEntity != null){
            Long permClassId = permClassEntity.getLong("permclass.id");
            this.getModel().setValue(PERMCLASS, permClassId);
        }
    }

    private void lockBaseInfo() {
        String type = this.getModel().getDataEntity().getString("type");
        // For the report-section type only number and name are disabled, and no tip is shown.
        if(ModuleEnum.EB_REPORT_SECTION.getType().equalsIgnoreCase(type)){
            this.getView().setEnable(Boolean.FALSE, new String[]{NUMBER});
            this.getView().setEnable(Boolean.FALSE, new String[]{NAME});
        }else{
            String comeFrom = this.getModel().getDataEntity().getString("comefrom");
            //当前应用
            String bizAPPId = getBizAppId();

            // All five base fields are disabled first and re-enabled only when the source suits
            // the current app. For example, comefrom "3" opened in the FAR app unlocks them, while
            // comefrom "3" in the FIDM app keeps them locked and shows the tip.
            this.getView().setEnable(Boolean.FALSE, new String[]{PERMCLASS});
            this.getView().setEnable(Boolean.FALSE, new String[]{NUMBER});
            this.getView().setEnable(Boolean.FALSE, new String[]{NAME});
            this.getView().setEnable(Boolean.FALSE, new String[]{CATALOG});
            this.getView().setEnable(Boolean.FALSE, new String[]{DESCRIPTION});
            boolean isNeedShowTip = true;
            //来源为1,2,6的组件在FIDM应用中可编辑
            if(("1".equals(comeFrom)|| "2".equals(comeFrom) || "6".equals(comeFrom))&& AppCatalogTypeEnum.FIDM_CATALOG.getAppId().equals(bizAPPId)){
                isNeedShowTip = false;
            }
            //来源为3的组件在FAR应用中可编辑
            if("3".equals(comeFrom) && AppCatalogTypeEnum.FAR_CATALOG.getAppId().equals(bizAPPId)){
                isNeedShowTip = false;
            }

            if(!isNeedShowTip){
                this.getView().setEnable(Boolean.TRUE, new String[]{PERMCLASS});
                this.getView().setEnable(Boolean.TRUE, new String[]{NUMBER});
                this.getView().setEnable(Boolean.TRUE, new String[]{NAME});
                this.getView().setEnable(Boolean.TRUE, new String[]{CATALOG});
                this.getView().setEnable(Boolean.TRUE, new String[]{DESCRIPTION});
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("非当前应用建立组件，请在组件来源应用修改基本信息。", "ModuleRepositityPlugin_1", "epm-far-formplugin"));
            }

        }
    }

    private void setCatalogQfilter(BeforeF7SelectEvent evt) {

        ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();

        // The tree filter list holds this same object, and the conditions added below are applied
        // to it.
        QFilter qFilter = new QFilter("model", "=", getDMModelId());
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(qFilter);
        qFilter.and("catalogtype", "in", Arrays.asList(ModuleServiceHelper.CATALOG_TYPE_VALUE));
        // A row is dropped only when its catalog type is "2" and its number is "root" together; a
        // type-2 catalog with another number still appears.
        QFilter qFilter2 = new QFilter("catalogtype", "!=", "2");
        qFilter2.or("number", "!=", "root");
        qFilter.and(qFilter2);
        // Catalogs without permission are excluded before the filter is handed to both list and
        // tree.
        addModuleCataLogPermFilter(qFilter);
        fsp.getListFilterParameter().getQFilters().add(qFilter);
        fsp.getTreeFilterParameter().setQFilters(qFilters);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Both the button permission and the module read-write permission are checked on save;
        // missing module permission cancels the operation with a tip.
        if (e.getSource() instanceof Save) {
            checkPerm(BTN_SAVE);

            if(!StringUtils.isEmpty(checkModulePerm())){
                this.getView().showTipNotification(ResManager.loadKDString("您没有该组件的读写权限，无法保存。", "ModuleRepositityPlugin_0", "epm-far-formplugin"));
                e.setCancel(true);
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        // The status is read from the show parameter so the helper can tell a new record from an
        // edit.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        if (e.getSource() instanceof Save && isSuccess) {
            // Only the first successful primary key is used, since this form saves a single
            // record.
            PermClassEntityHelper.saveDiscPermClass(this.getModel(),"fidm_modulerepository",LongUtil.toLong(ids.get(0)),LongUtil.toLong(getModelId()),status,FIDMMODEL,getBizAppId());
            // The id is returned to the parent before the form closes.
            this.getView().returnDataToParent(this.getModel().getDataEntity().getLong("id"));
            this.getView().close();
        }

    }

    /**
     * 过滤无权限的组件目录
     */
    private void addModuleCataLogPermFilter(QFilter catalogBuilder) {
        Set<Long> noPermsCataLog = new HashSet<>(16);
        // Catalog ids under key "1" of the permission map are treated as lacking permission.
        noPermsCataLog.addAll(PermClassEntityHelper.getFIDMPermissionMap("fidm_modulecatalog",getDMModelId(),getUserId()).get("1"));
        // The not-in condition is added only when that set is non-empty.
        if(noPermsCataLog.size() != 0){
            catalogBuilder.and(new QFilter("id", "not in", noPermsCataLog));
        }
    }

}
