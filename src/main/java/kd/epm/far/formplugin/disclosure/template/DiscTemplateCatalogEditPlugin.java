/*
 * Form plugin that creates or edits one catalog entry in the "fidm_tmplcatalog" entity. For new
 * data it copies the model, parent and catalog type from the caller's custom params and assigns
 * the next sequence among the siblings. After loading, it fills the permission class and locks the
 * name when the entry has no parent. Saving forces the status to "C". A successful save stores the
 * permission class, returns the saved ids to the parent form and closes the view. Each Save
 * outcome is written to the operation log as a create or an edit, chosen by the "type" custom
 * param.
 */
package kd.epm.far.formplugin.disclosure.template;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;

/**
 * 目录编辑
 */
public class DiscTemplateCatalogEditPlugin extends AbstractBasePlugIn {
    /**
     * Receives the errors that writeOpLog catches while writing operation logs.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DiscTemplateCatalogEditPlugin.class);
    private static final String MODEL = "model";
    private static final String PARENT = "parent";
    private static final String SEQUENCE = "sequence";
    private static final String FIDMMODEL = "fidmmodel";
    /**
     * Custom param key; when its value is the Boolean TRUE, afterBindData hides the permission
     * class field.
     */
    private static final String DISABLE_PERM_CLASS = "disablePermClass";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Limits the permission class lookup to the model passed in the custom params and to this
        // form's app id.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) getControl("permclass"), getModelId(), FIDMMODEL,getView().getFormShowParameter().getAppId());
    }

    /**
     * The data-changed flag is reset after the permission class is loaded, so values filled in by
     * loading do not count as user edits. An entry without a parent gets a read-only name.
     */
    public void afterLoadData(EventObject e) {
        PermClassEntityHelper.loadPermClass(getModel(), getModelId());
        getModel().setDataChanged(false);
        Object parentNode = getModel().getValue(PARENT);
        if (Objects.isNull(parentNode)) {
            getView().setEnable(Boolean.FALSE, "name");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object objModel = map.get(MODEL); // 模型
        Object objParent = map.get(PARENT); // 父节点
        Object catcalogType = map.get("catcalogType"); // 目录类型
        getModel().setValue(MODEL, objModel);
        getModel().setValue("catalogtype", catcalogType);
        getModel().setValue(PARENT, objParent);
        // Needs both the model and the parent custom params, because their string forms are parsed
        // as longs inside getCurNodeSequence.
        int seq = getCurNodeSequence(map.get(MODEL).toString(), map.get(PARENT).toString());
        getModel().setValue(SEQUENCE, seq);
    }


    /**
     * 根据配置是否添加权限类
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object disablePermClass = map.get(DISABLE_PERM_CLASS); // 是否支持数据权限
        // The identity check with Boolean.TRUE means only a Boolean true hides the field; a string
        // such as "true" leaves it visible.
        if (Objects.nonNull(disablePermClass) && Boolean.TRUE == disablePermClass) {
            getView().setVisible(Boolean.FALSE, "permclass");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The status is set before the Save operation proceeds, so the value is part of what gets
        // saved.
        if (args.getSource() instanceof Save) {
            getModel().setValue("status", "C");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // The model id is taken from the custom params, while the saved catalog's id is the first
        // successful primary key.
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        OperationStatus status = getView().getFormShowParameter().getStatus();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        String type = (String) getView().getFormShowParameter().getCustomParam("type");
        // 记录操作日志
        OperationName opName = OperationName.UNSUPPORTED;
        if ("add".equals(type)) {
            opName = OperationName.CATALOG_CREATE;
        } else if ("edit".equals(type)) {
            opName = OperationName.CATALOG_EDIT;
        }
        try {
            if (e.getSource() instanceof Save) {
                // 执行成功
                if (issuccess) {
                    // Permission class data is stored only after a valid save, because it needs
                    // the new catalog's id.
                    PermClassEntityHelper.saveDiscPermClass(this.getModel(), this.getCATALOGEntity(), LongUtil.toLong(ids.get(0)), LongUtil.toLong(getModelId()), status,
                            FIDMMODEL, getView().getFormShowParameter().getAppId());
                    getView().returnDataToParent(ids);
                    getView().close();
                    writeOpLog(OperationResult.SUCCESS, opName);
                } else {
                    writeOpLog(OperationResult.FAILURE, opName);
                }
            }
        } catch (Exception exception) {
            writeOpLog(OperationResult.FAILURE, opName);
            // The failure is logged and the exception is rethrown, so the framework still sees the
            // error. writeOpLog swallows its own errors, so it cannot mask this one.
            throw exception;
        }
    }

    /**
     * 获取新增目录排列的顺序
     */
    private int getCurNodeSequence(String modelId, String parentId) {
        // Returns one more than the highest sibling sequence under the same model and parent. For
        // example, siblings at 1, 2 and 5 come back sorted descending with 5 first, giving 6. With
        // no siblings the result is 1, and a blank top sequence also gives 1.
        QFilter model = new QFilter(MODEL, "=", Long.valueOf(modelId));
        QFilter parent = new QFilter(PARENT, "=", Long.valueOf(parentId));
        QFilter[] filters = {model, parent};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
                getCATALOGEntity(), SEQUENCE, filters, "sequence desc");
        if (dcs != null && dcs.size() > 0) {
            DynamicObject dyMaxSeq = dcs.iterator().next();
            String strSeq = dyMaxSeq.getString(SEQUENCE);
            return (strSeq.isEmpty() ? 0 : Integer.parseInt(strSeq)) + 1;
        }
        return 1;
    }

    private String getCATALOGEntity() {
        return "fidm_tmplcatalog";
    }

    private Object getModelId() {
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        return map.get(MODEL);
    }

    /**
     * 记录操作日志
     *
     * @param result
     */
    private void writeOpLog(OperationResult result, OperationName opName) {
        try {
            // The category and form id default to analysis design and switch to the template list
            // when the catalog type equals TMPL_CATALOG's type, ignoring case.
            String catcalogType = DisclosureFormHelper.getFormControlValueStr(this.getModel().getValue("catalogtype"));
            OperationCategory operationCategory = OperationCategory.ANALYSIS_DESIGN;
            String formId = "far_analysisdesign";
            if (catcalogType.equalsIgnoreCase(DiscTemplateCatalogTypeEnum.TMPL_CATALOG.getType())) {
                operationCategory = OperationCategory.TEMPLATE;
                formId = "fidm_templatelist";
            }

            // Casts the model param to String. Any exception here or later is caught below, so a
            // logging problem never interrupts the save flow.
            Long modelId = Long.parseLong((String) getModelId());
            ModelInfo modelInfo = new ModelStrategyEx(modelId).getModel().getModelInfo();
            Object number = getModel().getValue("number");
            // A missing number becomes an empty string in the log parameters.
            String catalogNumber = number != null ? number.toString() : "";
            AnalysisOpLogParam logParam = new AnalysisOpLogParam().buildOpCategory(
                            operationCategory).buildOpName(opName).buildFormNumber(formId)
                    .buildAppId(getView()).buildFormatParams(modelInfo.getNumber(), catalogNumber)
                    .buildOpResult(result);
            AnalysisOpLogHelper.writeOperationLog(logParam);
        } catch (Exception ex) {
            logger.error("dm log error", ex);
        }
    }
}
