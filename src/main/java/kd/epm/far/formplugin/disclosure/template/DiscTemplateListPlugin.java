/*
 * Drives a disclosure template list page: a catalog tree chooses which templates a bill list
 * shows, and toolbar buttons add, upload, copy, delete, enable, disable, reorder, preview and
 * generate reports from the selected rows. Every list refresh builds one filter from the current
 * model, the focused catalog (optionally with its descendants) and the templates the user may see.
 * Before each page of rows is packed, the row order and each template's word type are cached in
 * the page, and the move-up/down and count-label logic read that cache back. Dialogs opened here
 * return through closedCallBack or confirmCallBack, keyed by the form id or callback id given when
 * they were opened. The model id is kept under the page cache key KEY_MODEL_ID, which
 * afterCreateNewData and a model change must set before the add buttons read it.
 */
package kd.epm.far.formplugin.disclosure.template;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.business.common.enums.DisclosureCopyEnum;
import kd.epm.far.business.common.other.GeneralCopyHepler;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.base.DisclosureTreeHelper;
import kd.epm.far.business.fidm.base.dto.DisclosureListLine;
import kd.epm.far.business.fidm.base.dto.DisclosureTreeDto;
import kd.epm.far.business.fidm.design.DisclosurePageJumpHelper;
import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;
import kd.epm.far.business.fidm.design.preview.DisclosurePreviewSelectHelper;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.perm.PermClassTemplateHelper;
import kd.epm.far.business.fidm.report.dto.GenerateFormInput;
import kd.epm.far.business.fidm.report.dto.GenerateFormResult;
import kd.epm.far.business.fidm.report.dto.GenerateResult;
import kd.epm.far.business.fidm.task.DisclosureTaskHepler;
import kd.epm.far.business.fidm.task.dto.GenerateTaskInput;
import kd.epm.far.business.fidm.task.dto.GenerateTaskResult;
import kd.epm.far.business.fidm.task.dto.PreviewTaskInput;
import kd.epm.far.business.fidm.task.dto.PreviewTaskResult;
import kd.epm.far.business.fidm.template.DisclosureTemplateCopyHelper;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;
import kd.epm.far.business.fidm.template.TemplateCatalogHelper;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.AppUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.OpenStyleUtil;
import kd.epm.far.formplugin.disclosure.template.helper.DiscTemplateListPluginHelper;

/**
 * Tree handling, focused catalog, validator, permission checks, page cache access and operation
 * logging are inherited; this class adds the template list behaviour on top of them.
 */
public class DiscTemplateListPlugin extends AbstractDiscTemplateTreePlugin {

    private static final String BILL_LIST_AP = "billlistap";
    private static final String TREE_CHECK_BOX = "treecheckbox";
    private static final String TEMPLATE_CATALOG = "templatecatalog";

    private static final String CTL_MODEL = "modelbd";

    private static final String ADV_MOVEUP = "adv_moveup";
    private static final String ADV_MOVEDOWN = "adv_movedown";

    private static final String LAB_SUMTIPS = "lab_sumtips";

    /**
     * Callback id for the delete confirmation; confirmCallBack runs the actual deletion only when
     * the user answers Yes.
     */
    private static final String CALLBACKID_DEL_CONFIRM = "callbackid_del_confirm";
    /**
     * Callback id shared by both copy confirmations (duplicate number or over-long number/name);
     * on Yes the general copy dialog opens instead of a direct copy.
     */
    private static final String CALLBACKID_COPYTEMPALTE_COMFIRM = "copyTempalte_comfirm";

    /**
     * Per-instance memo of template id to word type text, filled lazily from the page cache by
     * getTemplateWordTypes; once non-empty it is reused and the cache is not read again.
     */
    private Map<Long, String> realWordTypesMap = new HashMap<>(1);

    @Override
    public void initialize() {
        // The app id is reset before super.initialize so the inherited setup runs against the
        // disclosure app; registerListener and afterCreateNewData repeat the same reset before
        // their super calls.
        DisclosureFormHelper.resetAppId(this.getView());
        super.initialize();

        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // The list's bill form comes from the business entity number resolved at runtime rather
        // than a fixed form id.
        billList.setBillFormId(this.getBizEntityNumber());

        billList.addHyperClickListener(this::hyperLinkClick);
        // beforePackData must see each page of rows before packData runs per row, because packData
        // reads the word types that beforePackData caches.
        billList.addBeforePackageDataListener(this::beforePackData);
        billList.addPackageDataListener(this::packData);
        billList.addListRowClickListener(this);
        // afterBindData recomputes the "selected / total" label after every bind, using the order
        // list cached by beforePackData.
        billList.addAfterBindDataListener(this::afterBindData);

        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void registerListener(EventObject eo) {
        DisclosureFormHelper.resetAppId(this.getView());
        super.registerListener(eo);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        DisclosureFormHelper.resetAppId(this.getView());

        super.afterCreateNewData(evt);

        // 默认第一个模型
        Long dmModelId = getDMModelId();
        // The chosen model id goes both into the model field and into the page cache, because the
        // add and upload buttons read it back from the cache as a Long.
        this.getModel().setValue(CTL_MODEL, dmModelId);
        this.getPageCache().put("KEY_MODEL_ID", dmModelId.toString());
        // Sequence repair, config repair and root catalog creation all run before the first
        // refresh, so the tree and list are built over repaired data with a root node present.
        DisclosureTemplateHelper.repairSequence(dmModelId);
        DMConfigServiceHelper.repair();// 初始化参数
        // 增加根节点到目录表中
        this.addCatalogRoot(dmModelId);

        this.refreshTreeAndList(null);
        setBtnVisable();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // When the inherited validator fails, the change is ignored and neither the list nor the
        // tree is refreshed.
        if (!this.validator()) {
            return;
        }

        String key = e.getProperty().getName();
        if (key.equals(TREE_CHECK_BOX)) {
            // Toggling the checkbox only changes whether descendant catalogs are included, so the
            // list is re-queried without rebuilding the tree.
            this.refreshBillList();
        } else if (key.equals(CTL_MODEL)) {// 切换模型
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // Reselecting the same model (equal primary keys) is a no-op; a change from or to null
            // still falls through and refreshes.
            if (newValue != null && oldValue != null && newValue.getPkValue().equals(oldValue.getPkValue())) {
                return;
            }
            // The cache key is updated before the root catalog is added and the tree rebuilt, so
            // later add/upload clicks use the new model.
            this.getPageCache().put("KEY_MODEL_ID", getDMModelId().toString());
            this.addCatalogRoot(getDMModelId());
            this.refreshTreeAndList(null);
        }
    }

    private void setBtnVisable() {
        // In the report app the generate-report button replaces publish; in any other app publish
        // is shown and generate-report hidden.
        if (AppUtils.isFidmReport(this.getBizAppId())) { // 报告
            this.getView().setVisible(false, "bar_publish");
            this.getView().setVisible(true, "bar_generatereport");
        } else {
            this.getView().setVisible(true, "bar_publish");
            this.getView().setVisible(false, "bar_generatereport");
        }
    }

    private void addCatalogRoot(Long dmModelId) {
        TemplateCatalogHelper.addCatalogRoot(dmModelId, DiscTemplateCatalogTypeEnum.TMPL_CATALOG);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        if (!this.validator()) {
            return;
        }

        String key = evt.getItemKey();
        // The focused catalog id is read once up front; both add paths refuse to open the form
        // when it is null.
        String catelogId = this.getFocusCataLog();
        switch (key) {
            case "bar_add":
                if (catelogId == null) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请选择模板分类后再操作。",
                                    "DiscTemplateListPlugin_2", "epm-far-formplugin", new Object[] {}));
                    return;
                }
                Map<String, Object> params = new HashMap<>();
                // Long.valueOf throws if KEY_MODEL_ID was never put in the page cache, so this
                // relies on afterCreateNewData or a model change having run first.
                params.put("modelId", Long.valueOf(this.getPageCache().get("KEY_MODEL_ID")));
                params.put("templateCatalogId", Long.valueOf(catelogId));

                String title = ResManager.loadKDString("新增模板", "DiscTemplateListPlugin_3", "epm-far-formplugin",
                        new Object[] {});
                // The same form opens under a template caption in the report app and under a
                // dashboard caption otherwise.
                if (!AppUtils.isFidmReport(this.getBizAppId())) {
                    title = ResManager.loadKDString("新增看板", "DiscTemplateListPlugin_25", "epm-far-formplugin",
                            new Object[] {});
                }
                // The dialog closes back under the action id fidm_template, where a returned id
                // opens the new template in the editor.
                this.openFormPage("fidm_template", title, params);

                break;
            case "bar_uploadtemplate":// 上传模板创建模板
                // Uploading a template is checked against the add button's permission, so it needs
                // the same right as a plain add.
                this.checkPerm("bar_add");
                if (catelogId == null) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请选择模板分类后再操作。",
                                    "DiscTemplateListPlugin_2", "epm-far-formplugin", new Object[] {}));
                    return;
                }
                Map<String, Object> params1 = new HashMap<>();
                params1.put("modelId", Long.valueOf(this.getPageCache().get("KEY_MODEL_ID")));
                params1.put("templateCatalogId", Long.valueOf(catelogId));
                // The extra flag isUploadTemplateFile = "1" is what makes the same fidm_template
                // form behave as an upload-based create.
                params1.put("isUploadTemplateFile", "1");

                String title2 = ResManager.loadKDString("新增模板", "DiscTemplateListPlugin_3", "epm-far-formplugin",
                        new Object[] {});
                if (!AppUtils.isFidmReport(this.getBizAppId())) {
                    title2 = ResManager.loadKDString("新增看板", "DiscTemplateListPlugin_25", "epm-far-formplugin",
                            new Object[] {});
                }
                this.openFormPage("fidm_template", title2, params1);
                break;
            case "bar_delete":
                this.actionDelete();
                break;
            case "bar_copy":
                this.copyTempalte();
                break;
            case "bar_enable":
                this.setStatus(true);
                break;
            case "bar_disable":
                this.setStatus(false);
                break;
            case "bar_preview":// 预览
                Object[] selectedIds = this.getSelectedIds();
                // A null result means getSelectedIds already showed its "select a row" tip.
                if (selectedIds == null || selectedIds.length == 0) {
                    return;
                }
                if (selectedIds.length != 1) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请选择一行。", "DiscTemplateListPlugin_34",
                                    "epm-far-formplugin", new Object[] {}));
                    return;
                }

                String noChapterMsg = ResManager.loadKDString("请先进入模板编辑页面，新增章节后再进行预览。", "DiscTemplateListPlugin_19",
                        "epm-far-formplugin", new Object[] {});
                // Preview needs at least one fidm_chapter row for the single selected template,
                // otherwise the given message is shown instead.
                if (!this.checkHaveChapterIds(noChapterMsg)) {
                    return;
                }

                if (selectedIds != null && selectedIds.length > 0) {
                    DisclosurePreviewSelectHelper.openByTemplate(this, this.getView(), this.getDMModelId(),
                            LongUtil.toLong(selectedIds[0]));
                }
                
                break;
            case "bar_generatereport":// 生成报告
                this.generatereport();
                break;
            case "bar_refresh":// 刷新
                // Refresh rebuilds the tree while keeping the currently focused catalog as the
                // selected node.
                this.refreshTreeAndList(this.getFocusCataLog());
                break;
            case "bar_baseinfo":// 基本信息
                this.modifyBaseInfo();
                break;
            case ADV_MOVEDOWN: // 下移
                this.moveTemplateDown();
                break;
            case ADV_MOVEUP: // 上移
                this.moveTemplateUp();
                break;
        }
    }

    @SuppressWarnings("unchecked")
    private void moveTemplateUp() {
        Object[] selectedIds = getSelectedIds();
        if (selectedIds == null || selectedIds.length == 0) {
            return;
        }

        // This order list is the one recorded by beforePackData for the rows currently displayed.
        List<DisclosureListLine> templateSortList = DiscTemplateListPluginHelper.getTemplateSortList(this.getView());
        if (templateSortList == null || templateSortList.size() == 0) {
            return;
        }
        
        // 根据选中项生成排序数据（因为目前是从前端取得选中项ID）：如ID选了被打乱了，要重新排序
        List<DisclosureListLine> templateSortLines = new ArrayList<>(selectedIds.length);
        // Selected ids that are not in the cached order are dropped, so only rows on the current
        // page take part.
        for (Object selectedId : selectedIds) {
            DisclosureListLine find = templateSortList.stream()
                    .filter(m -> m.getId().equalsIgnoreCase(selectedId.toString())).findFirst().orElse(null);
            if (find != null) {
                templateSortLines.add(find);
            }
        }

        // 从上到下排序
        List<DisclosureListLine> sortLines = templateSortLines.stream()
                .sorted((e1, e2) -> e1.getLineNo().compareTo(e2.getLineNo())).collect(Collectors.toList());

        for (DisclosureListLine line : sortLines) {
            if (line.getLineNo().intValue() == 0) { // 到顶了
                this.getView()
                        .showTipNotification(ResManager.loadKDString("当前选中数据中存在最上层的数据，不能上移。",
                                "AbstractTemplateTreePlugin_25", "epm-far-formplugin", new Object[] {}));
                return;
            }

            int prefix = line.getLineNo() - 1;
            // 上一个
            DisclosureListLine prefixTemplate = templateSortList.stream()
                    .filter(m -> m.getLineNo().intValue() == prefix).findFirst().orElse(null);
            // A missing neighbour line is skipped rather than aborting the other selected rows.
            if (prefixTemplate == null) { // 找不到则忽略掉
                continue;
            }

            // The persistent swap happens first; when it reports failure, the remaining rows are
            // left unmoved and the list is not refreshed.
            boolean success = DisclosureTemplateHelper.repalceSequence(LongUtil.toLong(line.getId()),
                    LongUtil.toLong(prefixTemplate.getId()));
            if (!success) { // 交换失败，则中断
                return;
            }

            // 交换序号: 前面的更新为当前选中项序号，选中项序号-1
            prefixTemplate.setLineNo(line.getLineNo());
            line.setLineNo(prefix);
        }

        // Passing false keeps the selection so the moved rows stay selected after the reload
        // re-records the order.
        this.refreshBillList(false);
    }

    @SuppressWarnings("unchecked")
    private void moveTemplateDown() {
        Object[] selectedIds = getSelectedIds();
        if (selectedIds == null || selectedIds.length == 0) {
            return;
        }

        List<DisclosureListLine> templateSortList = DiscTemplateListPluginHelper.getTemplateSortList(this.getView());
        if (templateSortList == null || templateSortList.size() == 0) {
            return;
        }
        
        // 根据选中项生成排序数据（因为目前是从前端取得选中项ID）：如ID选项被打乱了，要重新排序
        List<DisclosureListLine> templateSortLines = new ArrayList<>(selectedIds.length);
        for (Object selectedId : selectedIds) {
            DisclosureListLine find = templateSortList.stream()
                    .filter(m -> m.getId().equalsIgnoreCase(selectedId.toString())).findFirst().orElse(null);
            if (find != null) {
                templateSortLines.add(find);
            }
        }

        // 从下到上排序
        List<DisclosureListLine> sortLines = templateSortLines.stream()
                .sorted((e1, e2) -> e2.getLineNo().compareTo(e1.getLineNo())).collect(Collectors.toList());

        for (DisclosureListLine line : sortLines) {
            if (line.getLineNo().intValue() == templateSortList.size() - 1) { // 到底了
                this.getView()
                        .showTipNotification(ResManager.loadKDString("当前选中数据中存在最下层的数据，不能下移。",
                                "AbstractTemplateTreePlugin_26", "epm-far-formplugin", new Object[] {}));
                return;
            }

            int next = line.getLineNo() + 1;
            // 下一个
            DisclosureListLine nextTemplate = templateSortList.stream()
                    .filter(m -> m.getLineNo().intValue() == next).findFirst().orElse(null);
            if (nextTemplate == null) { // 找不到则忽略掉
                continue;
            }

            boolean success = DisclosureTemplateHelper.repalceSequence(LongUtil.toLong(line.getId()),
                    LongUtil.toLong(nextTemplate.getId()));
            if (!success) { // 交换失败，则中断
                return;
            }

            // 交换序号: 后面的更新为当前选中项序号，选中项序号+1
            nextTemplate.setLineNo(line.getLineNo());
            line.setLineNo(next);
        }

        // As with moving up, the selection is kept so the same rows can be moved again at once.
        this.refreshBillList(false);
    }

    private void generatereport() {
        Object[] selectedIds = this.getSelectedIds();
        // Only a null check here: getSelectedIds returns null with a tip on an empty selection, so
        // an empty array never reaches the length test.
        if (selectedIds == null) {
            return;
        }
        if (selectedIds.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行。", "DiscTemplateListPlugin_34",
                    "epm-far-formplugin", new Object[] {}));
            return;
        }

        Long templateId = LongUtil.toLong(selectedIds[0]);
        // Only the status field is loaded; the template must be enabled before the chapter check
        // and the generate dialog are reached.
        DynamicObject tmpl = BusinessDataServiceHelper.loadSingle(templateId, "fidm_template", "status");
        if (tmpl.getBoolean("status")) {
            String noChapterMsg = ResManager.loadKDString("请先进入模板编辑页面，新增章节后再生成报告。", "DiscTemplateListPlugin_20",
                    "epm-far-formplugin", new Object[] {});
            if (!this.checkHaveChapterIds(noChapterMsg)) {
                return;
            }

            String formId = "fidm_report_generate";
            String generateTitle = ResManager.loadKDString("生成报告", "DiscTemplateListPlugin_8", "epm-far-formplugin",
                    new Object[] {});
            // The form input carries the model, template and operation type "generate" into the
            // dialog; its result comes back under the fidm_report_generate action id.
            GenerateFormInput formInput = new GenerateFormInput();
            formInput.setDmModelId(this.getModelId());
            formInput.setTemplateId(templateId);
            formInput.setOperType("generate");
            FormShowParameter formShowParameter = DisclosureFormHelper.createFormParam(formInput);
            formShowParameter.setFormId(formId);
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCaption(generateTitle);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, formId));
            this.getView().showForm(formShowParameter);
        } else {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("该模板已禁用，请先启用。", "DiscTemplateListPlugin_9",
                            "epm-far-formplugin", new Object[] {}));
        }
    }

    private void modifyBaseInfo() {
        Object[] selectedIds = this.getSelectedIds();
        if (selectedIds == null || selectedIds.length <= 0) {
            return;
        }
        if (selectedIds.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行。", "DiscTemplateListPlugin_34",
                    "epm-far-formplugin", new Object[] {}));
            return;
        }

        Object templateID = selectedIds[0];
        // Opens the same fidm_template form in edit mode on the selected primary key, so base
        // information is changed on the existing record.
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("fidm_template");
        param.setCaption(ResManager.loadKDString("基本信息", "DiscTemplateListPlugin_28", "epm-far-formplugin", new Object[] {}));
        param.setPkId(templateID);
        param.setCustomParam("templateId", templateID);
        param.setStatus(OperationStatus.EDIT);
        // This distinct action id lets closedCallBack refresh the list only when the edit dialog
        // returns data.
        param.setCloseCallBack(new CloseCallBack(this, "fidm_tmpl_modifyBaseInfo"));

        this.getView().showForm(param);
    }

    @Override
    protected void refreshControl() {
        String nodeId = this.getFocusCataLog();
        // A focused read-only catalog disables the buttons; no focus or a writable catalog enables
        // them.
        if (!StringUtils.isEmpty(nodeId) && this.isCataLogReadOnly(nodeId)) {
            this.setButtonEnable(false);
        } else {
            this.setButtonEnable(true);
        }
    }

    /**
     * Returns true only when the first selected template has at least one fidm_chapter row;
     * otherwise it shows the caller's message and returns false.
     */
    private boolean checkHaveChapterIds(String msg) {
        Object[] selectedIds = this.getSelectedIds();
        if (selectedIds == null || selectedIds.length <= 0) {
            return false;
        }
        // Only the first selected id is checked, so callers require a single selection before
        // relying on this.
        QFilter qFilter = new QFilter("template", "=", selectedIds[0]);

        if (QueryServiceHelper.exists("fidm_chapter", qFilter.toArray())) {
            return true;
        }

        this.getView().showTipNotification(msg);
        return false;
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        String nodeId = this.getFocusCataLog();
        boolean cateLogReadOnly = this.isCataLogReadOnly(nodeId);
        // Under a writable catalog the buttons follow the selected rows' permissions; under a
        // read-only catalog they are left as refreshControl set them.
        if (billList.getSelectedRows().size() > 0 && !cateLogReadOnly) {
            Object[] selectNodeIds = billList.getSelectedRows().getPrimaryKeyValues();
            Map<Long, String> tempaltePermMap = PermClassTemplateHelper.getTemplatePermMap(getDMModelId(),
                    TypeUtils.convertValueToLongList(selectNodeIds));// 选中的行根据权限设置按钮是否可用
            boolean isWrite = true;
            // One selected template with no permission or only read permission is enough to
            // disable the buttons for the whole selection.
            for (Map.Entry<Long, String> cateEntry : tempaltePermMap.entrySet()) {
                if (PermClassBaseHelper.isNoPerm(cateEntry.getValue())
                        || PermClassBaseHelper.isReadPerm(cateEntry.getValue())) {
                    isWrite = false;
                    break;
                }
            }
            if (isWrite) {
                this.setButtonEnable(true);
            } else {
                this.setButtonEnable(false);
            }
        } else if (billList.getSelectedRows().size() == 0 && !cateLogReadOnly) {
            this.setButtonEnable(true);
        }

        // Called with null so the count label reflects the new selection without waiting for a
        // rebind.
        this.afterBindData(null);
    }

    private void copyTempalte() {
        // The loading of selected rows is inherited; a null result ends the copy without further
        // messages here.
        DynamicObject[] tempObjs = this.getSelectedTempDynaObjs(
                ResManager.loadKDString("请选择具体行。", "DiscTemplateListPlugin_10", "epm-far-formplugin", new Object[] {}));
        if (tempObjs == null) {
            return;
        }
        if (tempObjs.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行。", "DiscTemplateListPlugin_34",
                    "epm-far-formplugin", new Object[] {}));
            return;
        }

        // 复制：编码、名称后追加 copy
        String newNumber = tempObjs[0].getString("number").concat("copy");
        String newName = tempObjs[0].getString("name").concat("copy");

        // 是否存在相同编码
        QFilter qf = new QFilter("model", "=", tempObjs[0].getLong("model.id"));
        qf.and("number", "=", newNumber);

        // The 50 and 100 character limits decide between a direct copy and asking the user;
        // over-long values always go to the confirmation dialog.
        if (newNumber.length() <= 50 && newName.length() <= 100) {
            if (QueryServiceHelper.exists("fidm_template", qf.toArray())) {
                this.getView().showConfirm(ResManager.loadKDString("您复制生成的报告模板编码已存在，是否继续？",
                        "DiscTemplateListPlugin_12", "epm-far-formplugin", new Object[] {}), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(CALLBACKID_COPYTEMPALTE_COMFIRM, this));
            } else {
                // The direct copy only happens when the new number is free within the model and
                // both values fit their limits.
                DisclosureTemplateCopyHelper.copyTempalte(tempObjs[0], newNumber, newName);

                this.getView()
                        .showSuccessNotification(ResManager.loadKDString("复制成功。", "DiscTemplateListPlugin_13",
                                "epm-far-formplugin", new Object[] {}));
                this.refreshBillList();
            }
        } else {
            this.getView().showConfirm(ResManager.loadKDString("您复制生成的报告模板编码或名称超过指定长度无法保存，是否继续？",
                    "DiscTemplateListPlugin_11", "epm-far-formplugin", new Object[] {}), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CALLBACKID_COPYTEMPALTE_COMFIRM, this));
        }
    }

    private void actionDelete() {
        Object[] selectedIds = this.getSelectedIds();
        if (selectedIds == null || selectedIds.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。",
                    "ChapterRepositoryListPlugin_18", "epm-far-formplugin", new Object[] {}));
            return;
        }

        this.getView()
                .showConfirm(
                        ResManager.loadKDString("请确认是否删除？", "DiscTemplateListPlugin_15", "epm-far-formplugin", new Object[] {}),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_DEL_CONFIRM, this));

    }

    /**
     * Deletes each selected template in turn and reports per-row failures without stopping; only
     * an exception stops the loop, after logging that row as a failed delete and rethrowing.
     */
    private void actionDeleteResult() {
        String msg = "";

        Long dmModelId = this.getDMModelId();
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        List<Long> deleteSuccessIds = new ArrayList<>(billList.getSelectedRows().size());
        for (ListSelectedRow row : billList.getSelectedRows()) {
            Long templateId = LongUtil.toLong(row.getPrimaryKeyValue());
            try {
                // 调用删除模板接口
                ResultInfo resultInfo = DisclosureTemplateHelper.deleteTemplate(dmModelId, templateId);
                if (!resultInfo.isSuccess()) {
                    // A business failure shows the row name plus the helper's message and moves on
                    // to the next row; it is neither logged nor counted.
                    msg = row.getName() + "：" + resultInfo.getMessage();
                    this.getView().showTipNotification(msg);
                    continue;
                }
                // 删除成功的行
                deleteSuccessIds.add(templateId);
                writeOpLog(OperationResult.SUCCESS, OperationName.DELETE, row);
            } catch (Exception ex) {
                writeOpLog(OperationResult.FAILURE, OperationName.DELETE, row);
                // Rethrowing leaves the remaining rows undeleted; rows already deleted stay
                // deleted and were logged as successes.
                throw ex;
            }
        }

        // 成功删除的行数
        if (deleteSuccessIds.size() > 0) {
            // Example: if 3 rows are selected and 2 succeed, the message reads with 2 in place of
            // %s.
            String str = ResManager.loadKDString("成功删除%s条数据。", "ChapterRepositoryListPlugin_20",
                    "epm-far-formplugin", new Object[] {});
            msg = String.format(str, deleteSuccessIds.size());
            getView().showSuccessNotification(msg);
        }

        // The refresh clears the selection, so rows that failed to delete must be selected again.
        this.refreshBillList();
    }

    private void setStatus(boolean status) {
        // The selected rows are loaded as full objects so their status can be written and saved in
        // one batch.
        DynamicObject[] tempObjs = this.getSelectedTempDynaObjs(ResManager
                .loadKDString("请选择具体行。", "ModuleRepositoryListPlugin_1", "epm-far-formplugin", new Object[] {}));
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (tempObjs == null) {
            return;
        }
        for (DynamicObject tempObj : tempObjs) {
            // Status is stored as the strings "1" and "0"; generatereport reads the same field
            // back as a boolean.
            tempObj.set("status", status ? "1" : "0");
        }
        try {
            // One save covers all rows; on an exception every selected row is logged as a failed
            // enable or disable before the exception propagates.
            SaveServiceHelper.save(tempObjs);
        } catch (Exception e) {
            OperationName opName = status ? OperationName.ENABLE : OperationName.DISABLE;
            batchWriteOpLog(OperationResult.FAILURE, opName, selectedRows);
            throw e;
        }

        if (status) {
            batchWriteOpLog(OperationResult.SUCCESS, OperationName.ENABLE, selectedRows);
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "DiscTemplateListPlugin_17",
                    "epm-far-formplugin", new Object[] {}));
        } else {
            batchWriteOpLog(OperationResult.SUCCESS, OperationName.DISABLE, selectedRows);
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "DiscTemplateListPlugin_24",
                    "epm-far-formplugin", new Object[] {}));
        }

        this.refreshBillList();
    }

    /**
     * Returns the selected primary keys, or shows a "select a row" tip and returns null when
     * nothing is selected, so callers never get an empty array from here.
     */
    private Object[] getSelectedIds() {
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        if (billList.getSelectedRows().size() == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择具体行。", "DiscTemplateListPlugin_10",
                            "epm-far-formplugin", new Object[] {}));
            return null;
        }
        return billList.getSelectedRows().getPrimaryKeyValues();
    }

    /**
     * The caller's map is modified: classname is added before it becomes the form's custom
     * parameters, so the opened form knows which list opened it.
     */
    private void openFormPage(String formId, String caption, Map<String, Object> params) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        params.put("classname", DiscTemplateListPlugin.class.getName());
        formShowParameter.setCustomParams(params);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        formShowParameter.setCaption(caption);

        // The form id doubles as the callback action id, which is how closedCallBack tells the
        // add/upload dialog apart.
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        formShowParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();

        switch (actionId) {
            case "fidm_template": // 新增模板
                // A non-null return is the new template's id, used as a Long to open its editor;
                // the list refreshes either way.
                if (returnData != null) {
                    DisclosurePageJumpHelper.showTemplateEdit(this.getView(), this.getDMModelId(),
                            (Long) returnData);
                }
                this.refreshBillList();
                break;
            case "fidm_data_copy":// 扩展复制弹窗
                // The general copy dialog opened after the copy confirmation returns here; only a
                // non-null result counts as a successful copy.
                if (returnData != null) {
                    this.getView()
                            .showSuccessNotification(ResManager.loadKDString("复制成功。",
                                    "DiscTemplateListPlugin_13", "epm-far-formplugin", new Object[] {}));
                    this.refreshBillList();
                }
                break;
            case "fidm_tmpl_modifyBaseInfo":
                if (returnData != null) {// 修改了基本信息
                    this.refreshBillList();
                }
                break;
            case "fidm_report_preview":
            case "fidm_report_preview_emr":
                if (returnData == null) {
                    return;
                }
                // The preview selection dialog returns a serialized string that the inherited
                // deSerializedBytes turns back into a PreviewTaskInput for dispatch.
                PreviewTaskInput previewTaskParam = (PreviewTaskInput) deSerializedBytes((String) returnData);
                if (previewTaskParam == null) {
                    return;
                }

                // Dispatching the preview task leads to a later callback under
                // task_preview_close_back with its result.
                DisclosureTaskHepler.previewDispatch(this, this.getView(), previewTaskParam);
                break;
            case "task_preview_close_back":// 预览关闭回调
                PreviewTaskResult taskResult = DisclosureTaskHepler.getPreviewCallBackData(returnData);
                if (taskResult == null) {
                    return;
                }

                // A failed preview shows the task's message; a successful one with a result jumps
                // to the preview page for this model.
                if (!taskResult.success) {
                    this.getView().showTipNotification(taskResult.message);
                } else {
                    ChapterPreviewResult previewResult = taskResult.getResult();
                    if (previewResult == null) {
                        return;
                    }

                    DisclosurePageJumpHelper.preview(this.getView(), this.getDMModelId(), previewResult);
                }
                break;
            case "fidm_report_generate":// 生成报告回调
                if (returnData == null) {
                    return;
                }
                // The generate dialog returns its settings serialized; they are wrapped in a
                // GenerateTaskInput before the generation task is dispatched.
                GenerateFormResult genetateFormResult = (GenerateFormResult) deSerializedBytes((String) returnData);
                if (genetateFormResult == null) {
                    return;
                }
                GenerateTaskInput generateTaskInput = new GenerateTaskInput();
                generateTaskInput.setGenetateFormResult(genetateFormResult);

                DisclosureTaskHepler.generateDispatch(this, this.getView(), generateTaskInput);

                break;
            case "task_general_close_back":// 报告回调
                GenerateTaskResult generateTaskResult = DisclosureTaskHepler.getGeneralCallBackData(returnData);
                if (generateTaskResult == null) {
                    return;
                }

                // A failed generation shows the task message; success with an empty result list
                // ends quietly without a notification.
                if (!generateTaskResult.getSuccess()) {
                    this.getView().showTipNotification(generateTaskResult.getMessage());
                } else {
                    List<GenerateResult> generateResults = generateTaskResult.getResult();
                    if (generateTaskResult.getResult() == null || generateTaskResult.getResult().size() == 0) {
                        return;
                    }

                    // 成功。
                    this.getView().showSuccessNotification(ResManager.loadKDString("生成成功。",
                            "ReportListPlugin_28", "epm-far-formplugin", new Object[] {}));

                    if (generateResults.size() > 0) {
                        GenerateResult firstResult = generateResults.get(0);
                        // Only the first generated report is opened, and only when the generate
                        // form asked to go to the report detail.
                        if (generateTaskResult.getInput().getGenetateFormResult().getGoToReportDetail()) { // 跳转到编辑器
                            DisclosurePageJumpHelper.openEditPage(this.getView(), firstResult.getReportId(),
                                    this.getDMModelId());
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);

        String callBackId = mbce.getCallBackId();
        switch (callBackId) {
            case CALLBACKID_DEL_CONFIRM:
                // Deletion runs only on Yes; any other answer leaves the rows untouched.
                if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                    this.actionDeleteResult();
                }
                break;
            case CALLBACKID_COPYTEMPALTE_COMFIRM:
                if (!mbce.getResult().equals(MessageBoxResult.Yes)) {
                    return;
                }
                // The selection is read again when the confirmation closes, so the copy dialog
                // uses the first row selected at that moment.
                Object[] selectedIds = this.getSelectedIds();
                if (selectedIds == null || selectedIds.length <= 0) {
                    return;
                }

                Long oldValId = LongUtil.toLong(selectedIds[0]);
                String title = ResManager.loadKDString("报告模板复制", "DiscTemplateListPlugin_32", "epm-far-formplugin", new Object[] {});
                // The general copy window closes back as fidm_data_copy, where the success notice
                // and refresh happen.
                GeneralCopyHepler.openWindow(this.getView(), this, this.getDMModelId(), DisclosureCopyEnum.Template, oldValId, title);

                break;
            case "settingmodel":
                // Opens the fidm_model list in a new main tab under the same service app, then
                // closes this page.
                ListShowParameter lShowParameter = new ListShowParameter(); // 模型.
                lShowParameter.setBillFormId("fidm_model");
                Map<String, Object> parameter = new HashMap<>();
                lShowParameter.setCustomParams(parameter);
                lShowParameter.setCustomParam("billFormId", "fidm_model");
                lShowParameter.setCustomParam("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
                // 打开新页面。
                OpenStyleUtil.setRightOpenStyle4MainNewTabPage(lShowParameter, getView(), this.getBizAppId());
                this.getView().showForm(lShowParameter);
                this.getView().invokeOperation("close");
                break;
        }
    }

    @Override
    protected void refreshBillList() {
        // The default refresh clears the selection; only the move actions call the overload that
        // keeps it.
        this.refreshBillList(true);
    }

    protected void refreshBillList(boolean clearSelection) {
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // The filter always starts with the current model, then the catalog and permission
        // conditions are ANDed onto the same object.
        QFilter filter = new QFilter("model", "=", this.getDMModelId());
        this.getCatalogqFilter(filter);
        this.addPermClassFilter(filter);
        if (clearSelection) {
            billList.clearSelection();
        }
        // Sorting uses the helper's list order string, which is the order that beforePackData
        // records as line numbers.
        billList.setFilterParameter(new FilterParameter(filter, DisclosureTemplateHelper.ListOrderString));
        billList.refresh();
    }

    private void setTemplateWordTypes(Map<Long, String> wordTypesMap) {
        // Word types are kept as JSON in the page cache under TemplateWordTypes so later packData
        // calls can read them.
        this.getPageCache().put("TemplateWordTypes", JSON.toJSONString(wordTypesMap));
    }

    private Map<Long, String> getTemplateWordTypes() {
        // An already filled memo is returned as is; an empty memo falls back to the page cache
        // every time.
        if (realWordTypesMap != null && realWordTypesMap.size() > 0) {
            return realWordTypesMap;
        }

        Map<Long, String> wordTypesMap = new HashMap<>(1);
        String templateWordTypesStr = this.getPageCache().get("TemplateWordTypes");
        // With no cached JSON the result is an empty map, so packData writes empty text for every
        // row.
        if (!StringUtils.isEmpty(templateWordTypesStr)) {
            wordTypesMap = JSON.parseObject(templateWordTypesStr, Map.class);
        }
        this.realWordTypesMap = wordTypesMap;
        return realWordTypesMap;
    }

    /**
     * Runs once per page of data before the rows are packed, recording each row's position and
     * loading word types for the whole page in one call.
     */
    private void beforePackData(BeforePackageDataEvent e) {
        // 在获取(PageData)数据之前: 保存数据库中的顺序
        List<DisclosureListLine> templateSortList = new ArrayList<>(e.getPageData().size());
        Integer index = 0;
        for (DynamicObject template : e.getPageData()) {
            DisclosureListLine line = new DisclosureListLine();
            line.setId(template.getString("id"));
            // Line numbers are 0-based positions in this page's data; e.g. three rows get 0, 1 and
            // 2.
            line.setLineNo(index);
            templateSortList.add(line);

            index++;
        }
        // Stored through the helper on the view so move actions, the count label and a later
        // request can read the same order.
        DiscTemplateListPluginHelper.setTemplateSortList(this.getView(), templateSortList);

        List<Long> templateIds = templateSortList.stream().map(m -> LongUtil.toLong(m.getId()))
                .collect(Collectors.toList());
        // An empty page skips the word type query, leaving the previously cached word types in
        // place.
        if (templateIds.size() > 0) {
            Map<Long, String> wordTypesMap = DisclosureTemplateHelper.getTemplateOpenWordType(templateIds);
            this.setTemplateWordTypes(wordTypesMap);
        }
    }

    /**
     * For each packed row, the word type found for its id is written into the creator.number
     * column, with a missing entry shown as empty text.
     */
    private void packData(PackageDataEvent e) {
        try {
            Map<Long, String> wordTypesMap = getTemplateWordTypes();
            if (e.getRowData() != null) {
                String wordTypeText = wordTypesMap.get(e.getRowData().getLong("id"));
                if (wordTypeText == null) {
                    wordTypeText = "";
                }
                e.getRowData().set("creator.number", wordTypeText);
            }
        } catch (Exception ex) {
            this.log.error("fimd packData failed", ex);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        List<DisclosureListLine> templateSortList = DiscTemplateListPluginHelper.getTemplateSortList(this.getView());
        // With no rows on the current page the label is cleared rather than showing zero counts.
        if (templateSortList.size() == 0) {
            this.setLabelText(LAB_SUMTIPS, "");
            return;
        }

        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // The total is the size of the cached order list, meaning rows of the current page, not
        // the full query count.
        String msg1 = String.format(ResManager.loadKDString("已选%s条", "AbstractTemplateTreePlugin_27",
                "epm-far-formplugin", new Object[] {}), billList.getSelectedRows().size());
        String msg2 = String.format(ResManager.loadKDString("共%s条", "AbstractTemplateTreePlugin_28",
                "epm-far-formplugin", new Object[] {}), templateSortList.size());

        // Example: 2 of 10 rows selected shows the selected text, a full-width comma, then the
        // total; with nothing selected only the total is shown.
        if (billList.getSelectedRows().size() == 0) {
            this.setLabelText(LAB_SUMTIPS, msg2);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(msg1);
            sb.append("，");
            sb.append(msg2);

            this.setLabelText(LAB_SUMTIPS, sb.toString());
        }
    }

    /**
     * Sets a label's text if the control exists; any failure is logged and swallowed so label
     * updates never break the page.
     */
    private void setLabelText(String labelName, String text) {
        try {
            Label lab = this.getControl(labelName);
            if (lab != null) {
                lab.setText(text);
            }
        } catch (Exception ex) {
            this.log.error(" reports setValue  controlFlag error", ex);
        }
    }

    /**
     * 添加过滤权限
     * 
     * @param qFilter
     */
    private void addPermClassFilter(QFilter qFilter) {
        // Templates the user has no permission on are excluded by id; with none such ids the
        // filter is left unchanged.
        List<Long> noPermIds = PermClassBaseHelper.getNoPermIds(this.getDMModelId(), "fidm", "fidm_template");
        if (noPermIds.size() > 0) {
            qFilter.and(new QFilter("id", "not in", noPermIds));
        }
    }

    /**
     * 获取树的查询条件 ：选中一个节点
     * 
     * @param filter
     */
    private void getCatalogqFilter(QFilter filter) {
        // Adds the catalog condition to the given filter in place rather than returning a new one.
        List<DisclosureTreeDto> treeDtos = this.getTreeList();
        String nodeId = this.getFocusCataLog();
        if (!StringUtils.isEmpty(nodeId)) {
            boolean isallchild = DisclosureFormHelper
                    .getFormControlValueBool(this.getModel().getValue(TREE_CHECK_BOX));
            List<String> cataLogIds = new ArrayList<>(treeDtos.size());
            if (isallchild) {// 所有子
                // With the checkbox on, every id returned for the focused node from the tree list
                // is used; otherwise only the focused catalog itself.
                cataLogIds.addAll(DisclosureTreeHelper.getTreeIds(treeDtos, nodeId));
            } else {
                cataLogIds.add(nodeId);
            }
            filter.and(new QFilter(TEMPLATE_CATALOG, "in", LongUtil.toLongList(cataLogIds)));
        } else {// 如果没有选择任何节点，则过滤掉所有的节点，说明不允许。
            // The condition 1 != 1 never matches, so with no focused catalog the list shows no
            // rows.
            filter.and(new QFilter("1", "!=", 1));
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent arg) {
        // Only clicks on the number column are handled; they open the clicked template's editor
        // for the current model.
        if (arg.getFieldName().equals("number")) {
            ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) arg).getCurrentRow();
            DisclosurePageJumpHelper.showTemplateEdit(this.getView(), this.getDMModelId(),
                    (Long) currentRow.getPrimaryKeyValue());
        }
    }

    @Override
    public String getModelSign() {
        // Tells the inherited code which field holds the model selection.
        return CTL_MODEL;
    }
    
    private void writeOpLog(OperationResult result, OperationName opName, ListSelectedRow row) {
        // Single-row log entries go under the template category for the fidm_templatelist form,
        // identified by the row's number and name.
        super.writeOpLog(OperationCategory.TEMPLATE, opName, result, "fidm_templatelist", row.getNumber(), row.getName());
    }

    private void batchWriteOpLog(OperationResult result, OperationName opName, ListSelectedRowCollection selectedRows) {
        // Batch counterpart of writeOpLog, used by enable and disable for every selected row at
        // once.
        super.batchWriteOpLogRows(OperationCategory.TEMPLATE, opName, result, "fidm_templatelist", selectedRows);
    }
}
