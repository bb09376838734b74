/*
 * Runs a list page of analysis dashboard templates. A catalog tree, handled by the parent tree
 * plugin, picks a catalog. A bill list then shows the current model's templates in that catalog,
 * optionally with its child catalogs, minus those the user has no permission for. Toolbar clicks
 * go through itemClick to add, copy, delete, enable, disable, preview, publish, import and export;
 * many of these only open a confirm box or a child form, and the work finishes in confirmCallBack
 * or closedCallBack, keyed by callback or action id. Page-cache entries such as the focused node,
 * dmmodelid, nodeperm and template carry state between these events, and refrushBillList rebuilds
 * the list filter after each change.
 */
package kd.epm.far.formplugin.faranalysis;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.mutex.MutexServiceHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.enums.PermEnum;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.common.common.util.OpenStyleUtil;
import kd.epm.far.formplugin.faranalysis.bizmodelanalysis.BizModelAnalysisHelpers;
import kd.epm.far.formplugin.faranalysis.bizmodelanalysis.BizModelAnalysisServiceHelper;
import kd.epm.far.formplugin.faranalysis.design.AnalysisDesignExportPlugin;
import kd.epm.far.formplugin.faranalysis.myanalysis.MyAnalysisHelper;
import kd.epm.far.formplugin.faranalysis.themeanalysis.ThemeAnalysisHelper;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;

/**
 * 分析模板设计-列表
 */
public class AnalysisDesignListPlugin extends AbstractDesignTreePlugin {

    /**
     * Control and cache keys: the bill list, the page-cache entry holding the focused catalog node
     * id, the checkbox that widens the list to child catalogs, and the catalog tree control.
     */
    private final static String BILL_LIST_AP = "billlistap";
    private final static String FOCUS_NODE_ID = "focusnodeid";
    private final static String TREE_CHECK_BOX = "treecheckbox";
    private final static String TEMPLATE_CATALOG = "templatecatalog";

    /**
     * Key of the model field; getModelSign hands it to the parent, and propertyChanged rebuilds
     * the tree and list when its value changes.
     */
    private final static String CTL_MODEL = "modelbd";

    @Override
    public void initialize() {
        super.initialize();

        // The list's bill form comes from getBizEntityNumber rather than a fixed id; hyperlink
        // clicks in the list are routed to hyperLinkClick below.
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        billList.setBillFormId(getBizEntityNumber());
        billList.addHyperClickListener(this::hyperLinkClick);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // Row clicks reach listRowClick, which enables or disables buttons according to the
        // clicked template's catalog and permission.
        billList.addListRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // The root catalog row for this model is created when missing, and this happens before the
        // parent handler runs.
        Long dmModelId = this.getDMModelId();
        this.addCatalogRoot(dmModelId);
        super.afterCreateNewData(e);

        // 体系参数赋值
        this.getModel().setValue(CTL_MODEL, dmModelId);
        // Stored as text; addTemplate, the import branch and buildOpenFormPageParams parse it back
        // with Long.valueOf, so the key must be set before those actions run.
        this.getPageCache().put("dmmodelid", dmModelId.toString());
        // 初始化模板列表
        this.refrushBillList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // No field change is acted on unless the parent's validator passes.
        if (!this.validator()) {
            return;
        }
        String key = e.getProperty().getName();
        // The include-children checkbox only changes the catalog part of the list filter (see
        // getCatalogqFilter), so only the list is reloaded.
        if (key.equals(TREE_CHECK_BOX)) {
            this.refrushBillList();
        } else if (key.equals(CTL_MODEL)) {
            // Only the first change-set entry is read. When either value is null, as when the
            // field is first set or cleared, the same-model test is skipped and the full reload
            // runs.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (newValue != null && oldValue != null && newValue.getPkValue().equals(oldValue.getPkValue())) {
                // 切换的是相同的体系
                return;
            }
            // On a real switch: cache the new model id under KEY_MODEL_ID, make sure the new model
            // has a root catalog, clear and rebuild the tree, then reload the list. The root is
            // added before the tree is rebuilt.
            this.getPageCache().put("KEY_MODEL_ID", this.getDMModelId().toString());
            this.addCatalogRoot(this.getDMModelId());
            TreeView tree = this.getControl(TEMPLATE_CATALOG);
            tree.deleteAllNodes();
            this.initTree();
            this.refrushBillList();
        }
    }

    /**
     * 增加分类根节点
     *
     * @param dmModelId 体系id
     */
    private void addCatalogRoot(Long dmModelId) {

        // A root counts as present when a fidm_tmplcatalog row has this model, number root and the
        // catalog type from getCatalogtypeQFilter, so a root is created per model and catalog type
        // only when no such row matches.
        QFilter mqFilter = new QFilter("model", QCP.equals, dmModelId);
        QFilter nqFilter = new QFilter("number", QCP.equals, "root");

        boolean exists = QueryServiceHelper.exists("fidm_tmplcatalog", new QFilter[]{mqFilter, nqFilter,
                getCatalogtypeQFilter()});

        if (!exists) {
            this.createRootNode(dmModelId);
        }
    }

    /**
     * 创建根节点
     *
     * @param dmModelId 体系id
     */
    private void createRootNode(Long dmModelId) {
        // 根据应用ID获取分类枚举类型
        DiscTemplateCatalogTypeEnum catalogTypeEnum = this.getRootCatalogEnum();

        // The new root is a leaf with status C and enable 1, named and typed by the enum for the
        // current business app. Both number and longnumber are root, which is the number
        // addCatalogRoot searches for.
        DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject("fidm_tmplcatalog");
        catalog.set("model", dmModelId);
        catalog.set("number", "root");
        catalog.set("longnumber", "root");
        catalog.set("name", catalogTypeEnum.getLanguageName());
        catalog.set("isleaf", Boolean.TRUE);
        catalog.set("catalogtype", catalogTypeEnum.getType());
        catalog.set("status", "C");
        catalog.set("enable", "1");
        SaveServiceHelper.save(catalog.getDynamicObjectType(), new Object[]{catalog});

        this.refrushTree();// 刷新缓存
    }

    /**
     * 获取当前应用对应的根目录枚举类型
     *
     * @return 目录枚举
     */
    protected DiscTemplateCatalogTypeEnum getRootCatalogEnum() {
        // Maps the business app id to a catalog type; the method is protected, so a subclass can
        // supply a different root type.
        return DiscTemplateCatalogTypeEnum.getCatalogByAppId(this.getBizAppId());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // All toolbar actions are blocked when the parent's validator fails.
        if (!this.validator()) {
            return;
        }
        String key = evt.getItemKey();

        // Most branches open a confirm box or a child form; the outcome is handled later in
        // confirmCallBack or closedCallBack under the matching id.
        switch (key) {
            case "bar_add":
                this.addTemplate();
                break;
            case "bar_delete":
                this.deleteTemplate();
                break;
            case "bar_copy":
                this.copyTempalte();
                break;
            case "bar_enable":
                this.setStatus(true);
                break;
            case "bar_disable":
                this.setDisable();
                break;
            case "bar_preview":
                this.preview();
                break;
            case "bar_refresh":
                // Refresh runs in this order: reload the tree, drop the cached permission state
                // and recompute nodeperm, then reload the list.
                this.refrushTree();
                this.refreshPermCache();
                this.refrushBillList();
                break;
            case "my_analysis":
                // Publishing to my analysis uses only the first selected template and requires its
                // status to be true. The tip text is passed to getSelectedTempDynaObjs for the
                // case of an empty selection.
                DynamicObject[] tempSelectObjs = this.getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "AnalysisDesignListPlugin_2", "epm-far-formplugin", new Object[0]));
                if (tempSelectObjs != null && tempSelectObjs.length > 0) {
                    if (!tempSelectObjs[0].getBoolean("status")) {
                        getView().showTipNotification(ResManager.loadKDString("请先启用当前分析看板后再发布。", "AnalysisDesignListPlugin_18", "epm-far-formplugin", new Object[0]));
                        return;
                    }
                    MyAnalysisHelper.openAdd(this, this.getDMModelId(), tempSelectObjs[0].getLong("id"));
                }
                break;
            case "subject_analysis":
                this.publishThemeAnalysis();
                break;
            case "btn_cat_publishlog":
                this.catPublishLogView();
                break;
            case "bar_baseinfo":
                this.modifyBaseInfo();
                break;
            case "bar_import": {
                // Import needs a focused catalog. Imported templates are aimed at the cached
                // catalog id and the dmmodelid model, and the close-callback id
                // far_analysisdesignimport makes closedCallBack reload the list.
                String catelogId = this.getPageCache().get(FOCUS_NODE_ID);
                if (catelogId == null) {
                    getView().showTipNotification(ResManager.loadKDString("请选择分类后再操作。", "AnalysisDesignListPlugin_0", "epm-far-formplugin", new Object[0]));
                    return;
                }

                Map<String, Object> params = new HashMap();
                params.put("dmmodelid", Long.valueOf(this.getPageCache().get("dmmodelid")));
                params.put("templateCatalogId", Long.valueOf(this.getPageCache().get(FOCUS_NODE_ID)));
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setFormId("far_analysisdesignimport");
                showParameter.setCustomParams(params);
                showParameter.setCloseCallBack(new CloseCallBack(this, "far_analysisdesignimport"));
                this.getView().showForm(showParameter);
                break;
            }
            case "bar_export":
                // Only the first selected row is exported, even when several are selected.
                BillList billList = this.getView().getControl(BILL_LIST_AP);
                ListSelectedRowCollection collection = billList.getSelectedRows();
                if (collection.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "AnalysisDesignListPlugin_2", "epm-far-formplugin", new Object[0]));
                    return;
                }
                ListSelectedRow row = collection.get(0);
                this.exportTemplate(row);
                break;
            case "bar_importlog":
                // The import log opens modal with just the model id and without a close callback,
                // so closing it triggers nothing on this page.
                Map<String, Object> params = new HashMap();
                params.put("modelId", Long.valueOf(this.getPageCache().get("dmmodelid")));
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setFormId("far_analysisimportloglist");
                showParameter.setCustomParams(params);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    /**
     * 导出模板
     *
     * @param row 选中行
     */
    private void exportTemplate(ListSelectedRow row) {
        // The exporter gets getModelId, not getDMModelId, and the row's primary key cast to Long.
        // An empty URL ends quietly. A non-empty one is sent to the client as a download action,
        // and a success tip names the row's number. Any exception is shown as a tip with its
        // message instead of propagating.
        AnalysisDesignExportPlugin exportPlugin = new AnalysisDesignExportPlugin(this.getModelId(),
                (Long) row.getPrimaryKeyValue());
        try {
            String url = exportPlugin.exportTemplate();
            if (StringUtils.isNotEmpty(url)) {
                // 下载文件,url为文件地址
                this.getClientViewProxy().addAction("download", url);
                this.getView().showSuccessNotification(String.format(
                        ResManager.loadKDString("分析看板 “%1$s” 导出成功。", "AnalysisDesignListPlugin_24", "epm-far-formplugin", new Object[0]),
                        row.getNumber()));
            }
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Opens the base-info dialog for the first selected id; getSelectedIds has already shown a tip
     * when nothing is selected.
     */
    public void modifyBaseInfo() {
        Object[] selectedIds = this.getSelectedIds();
        if (selectedIds != null && selectedIds.length > 0) {
            Object templateID = selectedIds[0];
            this.openAnalysisBaseInfo(templateID);
        }
    }

    @Override
    public String getModelSign() {
        // Tells the parent which field holds the model.
        return CTL_MODEL;
    }

    /**
     * 发布主题分析
     */
    public void publishThemeAnalysis() {
        // Works like the my_analysis branch but opens the theme analysis form; a template whose
        // status is false is refused with a disabled-record tip.
        DynamicObject[] tempThemSelectObjs = this.getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "AnalysisDesignListPlugin_2", "epm-far-formplugin", new Object[0]));
        if (tempThemSelectObjs != null && tempThemSelectObjs.length > 0) {
            if (!tempThemSelectObjs[0].getBoolean("status")) {
                getView().showTipNotification(ResManager.loadKDString("选中的记录已禁用，请重新选择。", "AnalysisDesignListPlugin_5", "epm-far-formplugin", new Object[0]));
                return;
            }
            ThemeAnalysisHelper.openAdd(this, this.getDMModelId(), tempThemSelectObjs[0].getLong("id"));
        }
    }

    public void catPublishLogView() {
        // Shows the publish log of the first selected template.
        DynamicObject[] tempThemSelectObjs = this.getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。",
                "AnalysisDesignListPlugin_2", "epm-far-formplugin", new Object[0]));
        if (tempThemSelectObjs != null && tempThemSelectObjs.length > 0) {
            AnalysisDesignHelper.catPublishLogView(this, tempThemSelectObjs[0].getLong("id"));
        }
    }

    /**
     * Clears the cached readonlylist and sets nodeperm from the focused node: 2 when a node is
     * focused and isNodeReadOnly says so, otherwise 3, including when no node is focused. While
     * nodeperm is 2, listRowClick changes no buttons, so a read-only catalog keeps its restricted
     * state whatever row is clicked.
     */
    public void refreshPermCache() {
        this.getPageCache().remove("readonlylist");
        String nodeId = this.getPageCache().get(FOCUS_NODE_ID);
        if (!StringUtils.isEmpty(nodeId) && this.isNodeReadOnly(nodeId)) {
            this.getPageCache().put("nodeperm", "2");
            this.setButtonEnable(Boolean.FALSE, Boolean.TRUE);
        } else {
            this.getPageCache().put("nodeperm", "3");
            this.setButtonEnable(Boolean.TRUE, Boolean.TRUE);
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // Button state is decided per clicked template unless the catalog is cached as read-only
        // (nodeperm 2).
        if (billList.getSelectedRows().size() > 0 && !StringUtils.equals("2", this.getPageCache().get("nodeperm"))) {
            Object[] selectNodeIds = billList.getSelectedRows().getPrimaryKeyValues();
            // selectNodeId stays 0 only when the selected rows return a null key array.
            Long selectNodeId = 0L;
            if (selectNodeIds != null) {
                selectNodeId = LongUtil.toLong(selectNodeIds[0]);
            }

            DynamicObject template = BusinessDataServiceHelper.loadSingle(selectNodeId, this.getTemplateFormId());
            // The template's own catalog is checked first. A read-only catalog restricts this row
            // and stores template=true in the cache; showAnyliscTemplateEdit and
            // openAnalysisBaseInfo forward that flag to the forms they open.
            String cataLogId = template.getString("templatecatalog.id");
            boolean isCatalogOnlyRead = this.isNodeReadOnly(cataLogId);
            if (isCatalogOnlyRead) {
                this.setButtonEnable(Boolean.FALSE, Boolean.TRUE);
                this.getPageCache().put("template", "true");
            } else {
                // Otherwise the per-template permission string is parsed as an int and compared
                // with READONLY. A read-only template gets both flags false, and any other value
                // enables editing and stores template=false.
                String perm = PermClassEntityHelper.getSingleDiscPermission(this.getTemplateFormId(), selectNodeId, this.getDMModelId(),
                        this.getUserId(), "fidmmodel", this.getBizAppId());
                if (PermEnum.READONLY.getValue() == Integer.parseInt(perm)) {
                    this.setButtonEnable(Boolean.FALSE, Boolean.FALSE);
                    this.getPageCache().put("template", "true");
                } else {
                    this.setButtonEnable(Boolean.TRUE, Boolean.FALSE);
                    this.getPageCache().put("template", "false");
                }
            }
        } else if (billList.getSelectedRows().size() == 0 && !StringUtils.equals("2", this.getPageCache().get("nodeperm"))) {
            this.setButtonEnable(Boolean.TRUE, Boolean.FALSE);
        }
    }

    /**
     * First tries a direct copy, with copy appended to both number and name; for example, number
     * A01 and name Sales give A01copy and Salescopy. The direct copy runs only when the new number
     * has at most 50 characters, the name at most 100, and no template of the same model already
     * has that number. In any other case a confirm box appears, and on Yes confirmCallBack opens
     * the far_analysiscopy form instead.
     */
    public void copyTempalte() {
        DynamicObject[] tempObjs = this.getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "AnalysisDesignListPlugin_2", "epm-far-formplugin", new Object[0]));
        if (tempObjs != null) {
            String newNumber = tempObjs[0].getString("number").concat("copy");
            String newName = tempObjs[0].getString("name").concat("copy");
            // The duplicate-number check is limited to the source template's model.
            QFilter qf = new QFilter("model", QCP.equals, tempObjs[0].getLong("model.id"));
            qf.and("number", QCP.equals, newNumber);
            if (newNumber.length() <= 50 && newName.length() <= 100) {
                if (QueryServiceHelper.exists(this.getTemplateFormId(), qf.toArray())) {
                    this.getView().showConfirm(ResManager.loadKDString("编码已存在，请重新命名。", "AnalysisDesignListPlugin_7", "epm-far-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("copyTempalte_comfirm", this));
                } else {
                    AnalysisCommonOperateHelper.copyTempalte(tempObjs[0], newNumber, newName, this.getBizAppId());
                    this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "AnalysisDesignListPlugin_8", "epm-far-formplugin", new Object[0]));
                    this.refrushBillList();
                }
            } else {
                this.getView().showConfirm(ResManager.loadKDString("编码或名称超过长度限制，请重新命名。", "AnalysisDesignListPlugin_6", "epm-far-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("copyTempalte_comfirm", this));
            }
        }

    }

    /**
     * Parameters for the copy form: the cached model id, the first selected id and type generate.
     * It returns null when nothing is selected, and confirmCallBack then opens nothing.
     */
    private Map<String, Object> buildOpenFormPageParams() {
        Object[] selectedIds = this.getSelectedIds();
        if (selectedIds != null) {
            Map<String, Object> params = new HashMap();
            params.put("modelId", Long.valueOf(this.getPageCache().get("dmmodelid")));
            params.put("templateId", selectedIds[0]);
            params.put("type", "generate");
            return params;
        }
        return null;
    }

    /**
     * 新增模板
     */
    protected void addTemplate() {
        // A catalog must be focused in the tree first. The new-template form gets the model and
        // catalog ids, and openFormPage keys its close callback by the template form id, so
        // closedCallBack can open the designer on the returned id.
        String catelogId = this.getPageCache().get(FOCUS_NODE_ID);
        if (catelogId == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择分类后再操作。", "AnalysisDesignListPlugin_0", "epm-far-formplugin", new Object[0]));
            return;
        }

        Map<String, Object> params = new HashMap();
        params.put("modelId", Long.valueOf(this.getPageCache().get("dmmodelid")));
        params.put("templateCatalogId", Long.valueOf(this.getPageCache().get(FOCUS_NODE_ID)));

        String title = ResManager.loadKDString("新增看板", "AnalysisDesignListPlugin_1", "epm-far-formplugin", new Object[0]);
        this.openFormPage(this.getTemplateFormId(), title, params);

    }

    /**
     * 删除模板
     */
    public void deleteTemplate() {
        // Three guards run before the confirm box: the template must be disabled, must not be open
        // in a designer tab, and must not hold an edit lock. Only the first selected row is
        // checked and later deleted.
        Object[] selectedIds = this.getSelectedIds();
        if (selectedIds != null) {
            // 已启用的分析看板不允许删除
            BillList billList = this.getView().getControl(BILL_LIST_AP);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectedIds[0], billList.getEntityType());
            Boolean status = dynamicObject.getBoolean("status");
            if (status) {
                this.getView().showTipNotification(ResManager.loadKDString("当前看板已启用，请先禁用后再删除。", "AnalysisDesignListPlugin_27", "epm-far-formplugin",
                        new Object[0]));
                return;
            }
            // 打开设计态的分析看板不允许删除
            IFormView mainPageView = this.getView().getMainView();
            if (Objects.nonNull(mainPageView)) {
                // Designer tabs use page id = this page id + template id + design form id (as
                // built in showAnyliscTemplateEdit), so the same key finds an open tab; for
                // example, page p1 and template 42 give p142far_analysisdesign.
                String pageId = this.getView().getPageId() + selectedIds[0] + this.getDesignFormId();
                IFormView openTemplateView = mainPageView.getView(pageId);
                if (Objects.nonNull(openTemplateView)) {
                    String templateNum = dynamicObject.getString("number");
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("当前看板已在其他页签中打开，请先关闭分析看板“%s”页签。", "AnalysisDesignListPlugin_21",
                            "epm-far-formplugin", new Object[0]), templateNum));
                    return;
                }
            }
            // 编辑态的分析看板不允许删除
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(String.valueOf(selectedIds[0]), "far_analysisdesign", "ANALYSIS_DESIGN");
            if (Objects.nonNull(lockInfo)) {
                String lockedUserId = lockInfo.get("userid");
                Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(lockedUserId));
                String currentUserName = (String) userInfo.get("name");
                String templateNum = dynamicObject.getString("number");
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s”：“%2$s”正在编辑该记录，请稍后再试或联系管理员。", "AnalysisDesignListPlugin_22", "epm-far-formplugin",
                        new Object[0]), templateNum, currentUserName));
                return;
            }
            // The deletion itself happens in confirmCallBack when deleteTemplate_comfirm is
            // answered Yes.
            this.getView().showConfirm(ResManager.loadKDString("请确认是否删除？", "AnalysisDesignListPlugin_9", "epm-far-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteTemplate_comfirm", this));
        }
    }

    /**
     * Writes 1 for enable or 0 for disable into the first selected template's status and saves it.
     * Enabling an already enabled template stops with a tip; disabling has no such check here
     * because setDisable makes it before its confirm box. Each outcome is logged, as publish for
     * enable and edited for disable. A failed save is logged and then rethrown, so the list
     * reloads only after a successful save.
     */
    public void setStatus(boolean status) {
        DynamicObject[] tempObjs = this.getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "AnalysisDesignListPlugin_2", "epm-far-formplugin", new Object[0]));
        if (tempObjs != null) {
            if (status && tempObjs[0].getBoolean("status")) {
                this.getView().showTipNotification(ResManager.loadKDString("分析看板已启用。", "AnalysisDesignListPlugin_25", "epm-far-formplugin", new Object[0]));
                return;
            }
            tempObjs[0].set("status", status ? "1" : "0");
            try {
                SaveServiceHelper.save(tempObjs);

                if (status) {
                    this.writeOpLog(OperationResult.SUCCESS, OperationName.BTN_PUBLISH, tempObjs[0]);
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("分析看板已启用。", "AnalysisDesignListPlugin_25", "epm-far-formplugin", new Object[0]));
                } else {
                    this.writeOpLog(OperationResult.SUCCESS, OperationName.BTN_EDITED, tempObjs[0]);
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("分析看板已禁用。", "AnalysisDesignListPlugin_26", "epm-far-formplugin", new Object[0]));
                }
            } catch (Exception e) {
                if (status) {
                    this.writeOpLog(OperationResult.FAILURE, OperationName.BTN_PUBLISH, tempObjs[0]);
                } else {
                    this.writeOpLog(OperationResult.FAILURE, OperationName.BTN_EDITED, tempObjs[0]);
                }
                throw e;
            }

            this.refrushBillList();
        }
    }

    /**
     * 设置禁用
     */
    public void setDisable() {
        // A template that is already disabled stops with a tip. Otherwise a confirm box names the
        // template, and on Yes confirmCallBack (disableTempalte_comfirm) calls setStatus(false).
        DynamicObject[] tempObjs = this.getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "AnalysisDesignListPlugin_2", "epm-far-formplugin", new Object[0]));
        if (tempObjs != null && !tempObjs[0].getBoolean("status")) {
            this.getView().showTipNotification(ResManager.loadKDString("分析看板已禁用。", "AnalysisDesignListPlugin_26", "epm-far-formplugin", new Object[0]));
            return;
        }
        if (tempObjs != null) {
            this.getView().showConfirm(
                    String.format(ResManager.loadKDString("禁用分析看板“%s”后将不能发布，确认禁用？", "AnalysisDesignListPlugin_28", "epm-far-formplugin",
                            new Object[0]), tempObjs[0].getString("name")), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("disableTempalte_comfirm", this));
        }
    }

    /**
     * 预览界面
     */
    public void preview() {
        // Preview needs the model info from getDiscModel. isEMR picks the business-model helper,
        // otherwise the generic analysis helper; both get the DM model id, the model info id, this
        // page id and the first selected id. closedCallBack handles the far_analysis_preview and
        // far_preview_config action ids.
        Object[] selectedIds = this.getSelectedIds();
        if (selectedIds != null) {
            ModelInfo modelInfo = this.getDiscModel();
            if (Objects.isNull(modelInfo)) {
                this.getView().showTipNotification(ResManager.loadKDString("您要读取的体系数据在系统中不存在，可能已被删除。", "AnalysisDesignListPlugin_23", "epm-far-formplugin", new Object[0]));
                return;
            }
            if (this.isEMR()) {
                BizModelAnalysisServiceHelper.previewSelect(this, this.getDMModelId(), modelInfo.getId(), this.getView().getPageId(), LongUtil.toLong(selectedIds[0]));
            } else {
                AnalysisServiceHelper.previewSelect(this, this.getDMModelId(), modelInfo.getId(), this.getView().getPageId(), LongUtil.toLong(selectedIds[0]));
            }
        }
    }

    /**
     * 执行删除请求
     */
    protected void doDeleteTemplate() {
        // Deletes the first selected template and the data tied to it, in this order: the template
        // row, its permission-class rows for this model, its reports, the modules referenced by
        // each chapter's entries, the variables and datasets of those chapters, and finally the
        // chapters. Chapter ids are collected before any chapter is deleted because the variable
        // and dataset deletes filter on them.
        Object[] selectedIds = this.getSelectedIds();
        if (selectedIds == null) {
            return;
        }
        // 删除模板信息
        QFilter filter = new QFilter("id", QCP.in, selectedIds[0]);
        DeleteServiceHelper.delete(this.getTemplateFormId(), filter.toArray());
        // 删除权限信息
        QFilter permFilter = new QFilter("entityid", QCP.in, selectedIds[0]);
        permFilter.and("fidmmodel", QCP.equals, this.getDMModelId());
        DeleteServiceHelper.delete("bcm_permclass_entity", permFilter.toArray());
        // 删除报表信息
        QFilter qf = new QFilter("template", QCP.equals, selectedIds[0]);
        DeleteServiceHelper.delete("fidm_report", qf.toArray());
        // 删除章节信息
        QFilter chapterfilter = new QFilter("template", QCP.equals, selectedIds[0]);
        DynamicObjectCollection chapters = QueryServiceHelper.query("fidm_chapter", "id", chapterfilter.toArray());
        List<Long> chapterIds = new ArrayList(2);
        chapters.stream().forEach(m -> chapterIds.add(m.getLong("id")));
        for (Long chapterId : chapterIds) {
            // 删除模块
            DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
            DynamicObjectCollection chapterModules = chapter.getDynamicObjectCollection("entryentity");
            // Module ids of 0, meaning entries with no module, are dropped and duplicates removed;
            // the module delete runs only when at least one id remains.
            List<Long> moduleIds = chapterModules.stream().map(e -> e.getLong("module.id")).filter(e -> !e.equals(0L)).distinct().collect(Collectors.toList());
            if (moduleIds.size() > 0) {
                DeleteServiceHelper.delete("fidm_modulerepository", new QFilter[]{new QFilter("id", QCP.in, moduleIds)});
            }
        }
        // 删除参数
        DeleteServiceHelper.delete("fidm_disc_variable", new QFilter("chapterid", QCP.in, chapterIds).toArray());
        // 删除数据集
        DeleteServiceHelper.delete("fidm_dataset", new QFilter("chapterid", QCP.in, chapterIds).toArray());
        // 删除章节信息
        DeleteServiceHelper.delete("fidm_chapter", chapterfilter.toArray());

        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AnalysisDesignListPlugin_13", "epm-far-formplugin", new Object[0]));
        this.refrushBillList();
    }

    /**
     * 获取列表选中行信息
     *
     * @return 选中ids
     */
    public Object[] getSelectedIds() {
        // Returns the primary keys of all selected rows, or null after a tip when none are
        // selected; callers in this class use only index 0.
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        if (billList.getSelectedRows().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "AnalysisDesignListPlugin_2", "epm-far-formplugin", new Object[0]));
            return null;
        } else {
            return billList.getSelectedRows().getPrimaryKeyValues();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Each child form's close is told apart by its action id, which is the id given to its
        // CloseCallBack when the form was opened.
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // The new-template form may return the new id; when it does, the designer opens on that
        // id. The list reloads either way.
        if (actionId.equals(this.getTemplateFormId())) {
            if (returnData != null) {
                this.showAnyliscTemplateEdit((Long) returnData);
            }

            this.refrushBillList();
        } else if (actionId.equals("far_analysiscopy") && returnData != null) {
            this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "AnalysisDesignListPlugin_8", "epm-far-formplugin", new Object[0]));
            this.refrushBillList();
        } else if (Objects.equals("far_myanalysis", actionId)) {
            if (Objects.nonNull(returnData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "AnalysisDesignListPlugin_14", "epm-far-formplugin",
                        new Object[0]));
            }
        } else if (Objects.equals("far_themeanalysisboard", actionId)) {
            if (Objects.nonNull(returnData)) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("发布成功。", "AnalysisDesignListPlugin_14", "epm-far-formplugin", new Object[0]));
            }
        } else if (actionId.equals("fidm_tmpl_modifyBaseInfo") && returnData != null) {
            this.refrushBillList();
        } else if (Objects.equals("far_analysis_preview", actionId) || Objects.equals("far_preview_config", actionId)) {
            if (Objects.nonNull(returnData)) {
                // Handling a preview result needs a current selection. The return data is a
                // serialized map, and its previewresult entry opens the preview window for the
                // first selected template under the FAR app number.
                Object[] selectedIds = getSelectedIds();
                if (selectedIds == null || selectedIds.length == 0) {
                    return;
                }
                Map<String, String> returnInfo = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(String.valueOf(returnData));
                String previewResult = returnInfo.get("previewresult");
                if (Objects.nonNull(previewResult)) {
                    AnalysisServiceHelper.previewWindow(this, this.getDMModelId(), previewResult, LongUtil.toLong(selectedIds[0]), ApplicationTypeEnum.FAR.appnum);
                }
            }
        } else if ("openAnalysisBaseInfo".equals(actionId)) {
            // The base-info dialog always reloads the list; the saved tip appears only when it
            // returns data.
            this.refrushBillList();
            if (Objects.nonNull(returnData)) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("保存成功。", "AnalysisTemplateInfoPlugin_0", "epm-far-formplugin", new Object[0]));
            }
        } else if ("far_analysisdesignimport".equals(actionId)) {
            this.refrushBillList();
            if (Objects.nonNull(returnData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("分析看板导入成功。", "AnalysisDesignImportPlugin_7", "epm-far-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        // Each branch is keyed by the callback id given when its confirm box was shown; the first
        // three act only on Yes.
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        if ("deleteTemplate_comfirm".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
            Object[] selectedIds = getSelectedIds();
            if (Objects.isNull(selectedIds)) {
                return;
            }
            // The template is read before deletion so the operation log can still name it;
            // doDeleteTemplate reads the selection again itself.
            QFilter filter = new QFilter("id", QCP.in, selectedIds[0]);
            DynamicObject template = QueryServiceHelper.queryOne(this.getTemplateFormId(), "id,number,name", new QFilter[]{filter});
            try {
                this.doDeleteTemplate();
                // 数据库写入操作日志
                this.writeOpLog(OperationResult.SUCCESS, OperationName.DELETE, template);
            } catch (Exception e) {
                this.writeOpLog(OperationResult.FAILURE, OperationName.DELETE, template);
                throw e;
            }
        } else if ("copyTempalte_comfirm".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
            Map<String, Object> preview = buildOpenFormPageParams();
            if (preview != null) {
                this.openFormPage("far_analysiscopy", ResManager.loadKDString("编码名称维护", "AnalysisDesignListPlugin_15", "epm-far-formplugin", new Object[0]), preview);
            }
        } else if ("disableTempalte_comfirm".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
            this.setStatus(false);
        } else if ("settingmodel".equals(callBackId)) {

            // For settingmodel, the fidm_model list opens in a new main tab with this form's
            // service app id, and then this page closes itself.
            ListShowParameter lShowParameter = new ListShowParameter();
            lShowParameter.setBillFormId("fidm_model");
            Map<String, Object> parameter = new HashMap<String, Object>();
            lShowParameter.setCustomParams(parameter);
            lShowParameter.setCustomParam("billFormId", "fidm_model");
            lShowParameter.setCustomParam("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(lShowParameter, getView(), getBizAppId());
            this.getView().showForm(lShowParameter);
            this.getView().invokeOperation("close");
        }

    }

    @Override
    public void refrushBillList() {
        // The list filter has three parts: same DM model, catalog (see getCatalogqFilter) and not
        // among templates the user lacks permission for. The selection is cleared, and rows sort
        // by sequence and then number.
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        QFilter filter = new QFilter("model", QCP.equals, this.getDMModelId());
        this.getCatalogqFilter(filter);
        addPermClassFilter(filter);
        billList.clearSelection();
        billList.setFilterParameter(new FilterParameter(filter, "sequence asc,number asc"));
        billList.refresh();
    }

    /**
     * 过滤无权限的数据
     *
     * @param qFilter 过滤参数
     */
    private void addPermClassFilter(QFilter qFilter) {
        // 获取无权限的数据id
        List<Long> noPermIds = new ArrayList<>();
        // Ids listed under key 1 of the permission map are the ones excluded from the list.
        noPermIds.addAll(PermClassEntityHelper.getDiscPermissionMap(this.getTemplateFormId(), this.getDMModelId(), Long.valueOf(this.getUserId()),
                this.getBizAppId()).get("1"));

        // 增加过滤条件
        qFilter.and(new QFilter("id", QCP.not_in, noPermIds));

    }

    /**
     * 分析看板查询条件过滤
     *
     * @param filter 过滤条件
     */
    private void getCatalogqFilter(QFilter filter) {
        // With a focused node, templates in that catalog match. When the checkbox is on, every
        // descendant catalog that queryAllChildNodeList finds in the cached tree list is ORed in.
        // Without a focused node the 1 != 1 condition matches no row, so the list stays empty
        // until a catalog is picked.
        String nodeId = this.getPageCache().get(FOCUS_NODE_ID);
        if (nodeId != null) {
            QFilter qFilter1 = new QFilter("templatecatalog", QCP.equals, LongUtil.toLong(nodeId));
            // The checkbox value is turned into a string and parsed, so only the text true counts
            // as on.
            boolean isallchild = Boolean.parseBoolean(this.getModel().getValue(TREE_CHECK_BOX).toString());
            if (isallchild) {
                List<Map<String, String>> treeList = SerializationUtils.fromJsonString(this.getPageCache().get("treelist"), List.class);
                List<String> list = new ArrayList(16);
                AnalysisDesignListPlugin.this.queryAllChildNodeList(nodeId, treeList, list);
                if (list.size() > 0) {
                    qFilter1.or("templatecatalog", QCP.in, LongUtil.toLongList(list));
                }
            }

            filter.and(qFilter1);
        } else {// 未选择分析看板分类 返回空
            filter.and(new QFilter("1", QCP.not_equals, 1));
        }
    }

    /**
     * 列表超链接单击事件监听
     *
     * @param arg 超链接事件参数
     */
    public void hyperLinkClick(HyperLinkClickEvent arg) {

        // An enabled template opens in preview the same way as preview() does; a disabled one
        // opens in the designer for editing. A template that can no longer be loaded raises a
        // business exception instead of showing a tip.
        ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) arg).getCurrentRow();
        if (currentRow != null) {
            Long pkId = (Long) currentRow.getPrimaryKeyValue();
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(pkId, this.getTemplateFormId());
            if (dy == null) {
                throw new KDBizException(ResManager.loadKDString("该分析看板可能已被删除。", "AnalysisDesignListPlugin_29", "epm-far-formplugin", new Object[0]));
            }
            boolean status = dy.getBoolean("status");
            if (status) {
                ModelInfo modelInfo = this.getDiscModel();
                if (Objects.isNull(modelInfo)) {
                    this.getView().showTipNotification(ResManager.loadKDString("您要读取的体系数据在系统中不存在，可能已被删除。", "AnalysisDesignListPlugin_23", "epm-far-formplugin", new Object[0]));
                    return;
                }
                if (this.isEMR()) {
                    BizModelAnalysisServiceHelper.previewSelect(this, this.getDMModelId(), modelInfo.getId(), this.getView().getPageId(), pkId);
                } else {
                    AnalysisServiceHelper.previewSelect(this, this.getDMModelId(), modelInfo.getId(), this.getView().getPageId(), pkId);
                }
            } else {
                this.showAnyliscTemplateEdit((Long) currentRow.getPrimaryKeyValue());
            }
        }
    }

    /**
     * 编辑分析模板
     *
     * @param templateId 模板id
     */
    private void showAnyliscTemplateEdit(Long templateId) {
        // If the main view already has a designer tab with this template's page id, that tab is
        // activated and no second one opens. Otherwise the designer opens in a new tab of the
        // parent view with the template id, number, name, app id, default chapter id, DM model id
        // and the cached template flag; isEMR adds the model id and the business-model id. Nothing
        // opens when the parent view is null.
        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        String pageId = this.getView().getPageId() + templateId + this.getDesignFormId();
        IFormView openTemplateView;
        if (mainPageView != null && (openTemplateView = mainPageView.getView(pageId)) != null) {
            openTemplateView.activate();
            this.getView().sendFormAction(openTemplateView);
        } else {
            Map<String, Object> customParams = new HashMap(8);
            DynamicObject templateDy = BusinessDataServiceHelper.loadSingleFromCache(templateId, this.getTemplateFormId(),
                    "id, name, number");
            customParams.put("templateID", templateDy.get("id"));
            if (isEMR()) {
                customParams.put("modelId", getDMModelId());
                customParams.put("bizModelId", BizModelAnalysisHelpers.getBizModelIdByTemplateId(templateDy.getLong("id")));
            }
            customParams.put("number", templateDy.getString("number"));
            customParams.put("fileName", templateDy.getString("name"));
            customParams.put("appId", this.getBizAppId());
            customParams.put("chapterId", AnalysisServiceHelper.getDefaultChapterId(this.getDMModelId(), templateId).toString());
            customParams.put("dmmodelid", this.getDMModelId());
            customParams.put("template", this.getPageCache().get("template"));

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(this.getDesignFormId());
            formShowParameter.setCustomParams(customParams);
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, parentView, getBizAppId());
            formShowParameter.setCaption(templateDy.getString("name"));
            formShowParameter.setPageId(pageId);
            if (parentView != null) {
                parentView.showForm(formShowParameter);
                this.getView().sendFormAction(parentView);
            }
        }

    }

    /**
     * These three form ids are protected, so a subclass can point the list at other designer,
     * template and base-info forms.
     */
    protected String getDesignFormId() {
        return "far_analysisdesign";
    }

    protected String getTemplateFormId() {
        return "fidm_template";
    }

    protected String getBaseInfoFormId() {
        return "far_analysis_baseinfo";
    }

    @Override
    public void checkPerm(String opkey) {
        // For add, modify, delete, up and down, a categoryReadOnly entry in the page cache shows a
        // read-only tip; the parent's check still runs afterwards in every case.
        if ((opkey.equals("btn_addnew") || opkey.equals("btn_modify") || opkey.equals("btn_delete") || opkey.equals("btn_up") || opkey.equals("btn_down"))
                && this.getPageCache().get("categoryReadOnly") != null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前分类您仅有只读权限，不能进行此操作。", "AnalysisDesignListPlugin_16", "epm-far-formplugin", new Object[0]));
        }
        super.checkPerm(opkey);
    }

    /**
     * Opens the base-info dialog modal with the template id, the selected model's id when the
     * model field has a value, and the cached template flag. Its close callback id,
     * openAnalysisBaseInfo, is matched in closedCallBack.
     */
    private void openAnalysisBaseInfo(Object templateID) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId(this.getBaseInfoFormId());
        param.setCaption(ResManager.loadKDString("基本信息", "AnalysisDesignListPlugin_17", "epm-far-formplugin", new Object[0]));
        param.setCustomParam("analysis_id", templateID);
        if (Objects.nonNull(this.getModel().getValue(CTL_MODEL))) {
            Long modelId = LongUtil.toLong(((DynamicObject) this.getModel().getValue(CTL_MODEL)).getLong("id"));
            param.setCustomParam("dmmodelid", modelId);
        }
        param.setCustomParam("template", this.getPageCache().get("template"));
        param.setCloseCallBack(new CloseCallBack(this, "openAnalysisBaseInfo"));
        param.setAppId((String) getFormCustomParam("appId"));
        this.getView().showForm(param);
    }

    /**
     * Adds this class name and the catalog type to the caller's map, so that map is changed in
     * place. The form then opens modal under this page, and its form id is the close-callback id
     * that closedCallBack matches against getTemplateFormId and far_analysiscopy.
     */
    private void openFormPage(String formId, String caption, Map<String, Object> params) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        params.put("classname", AnalysisDesignListPlugin.class.getName());
        params.put("ctg_type", this.getType());
        formShowParameter.setCustomParams(params);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(caption);
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Catalog type for the current business app, passed to child forms as ctg_type.
     */
    protected String getType() {
        return DiscTemplateCatalogTypeEnum.getCatalogByAppId(this.getBizAppId()).getType();
    }

    /**
     * 添加操作日志
     *
     * @param result   结果
     * @param opName   操作名称
     * @param template 看板数据
     */
    private void writeOpLog(OperationResult result, OperationName opName, DynamicObject template) {

        // Logs under the analysis-design category with the template's number, or with an empty
        // number when the template is null.
        String templateNumber = template != null ? template.getString("number") : "";
        super.writeOpLog(OperationCategory.ANALYSIS_DESIGN, opName, result, "far_analysisdesign", templateNumber);
    }

}
