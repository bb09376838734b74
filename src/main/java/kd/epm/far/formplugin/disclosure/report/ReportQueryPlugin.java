/*
 * Lists disclosure reports in one of two entry grids, chosen by the model's type: `ebentryentity`
 * for EB models and `bcmentryentity` for every other model or when no model is set. Form events
 * are passed on to the filter, tree, tool and status area helpers, each of which receives this
 * plugin. `refreshBillList` runs the status helper first, then queries rows through the BCM or EB
 * query helper and rewrites the grid, and finally runs the tool helper. A hyperlink click in
 * either grid opens that row's report page.
 */
package kd.epm.far.formplugin.disclosure.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.f7.dto.MutilF7DimsionInfo;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.design.DisclosurePageJumpHelper;
import kd.epm.far.business.fidm.report.dto.MyReportListInput;
import kd.epm.far.business.fidm.reportQurey.ReportQueryBCMHelper;
import kd.epm.far.business.fidm.reportQurey.ReportQueryEBHelper;
import kd.epm.far.business.fidm.reportQurey.dto.ReportQueryColumn;
import kd.epm.far.business.fidm.reportQurey.dto.ReportQueryDto;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.common.f7.MutipleMemberF7Helper;
import kd.epm.far.formplugin.disclosure.report.query.FilterAreaHelper;
import kd.epm.far.formplugin.disclosure.report.query.StatusAreaHelper;
import kd.epm.far.formplugin.disclosure.report.query.ToolAreaHelper;
import kd.epm.far.formplugin.disclosure.report.query.TreeAreaHelper;

public class ReportQueryPlugin extends AbstractBaseDMFormPlugin implements DynamicPage {

    public static final String BCMENTRYENTITY = "bcmentryentity";
    public static final String EBENTRYENTITY = "ebentryentity";

    public MyReportListInput getFormInputParam() {
        return DisclosureFormHelper.getFormInputParam(getView(), MyReportListInput.class, false);
    }

    /**
     * Uses the BCM grid when the id fails `isvalidLong`; otherwise it loads the model and switches
     * to the EB grid only for the EB model type. `refreshListColumn`, `hyperLinkClick` and
     * `refreshBillListData` all call this, so they always agree on which grid is in use.
     */
    private String getEntryEntityName(Long dmModelId) {
        //如果模型为空，则是按照标准版报告进行处理
        //如果模型没有空，则还需要确定是标准版还是EB版本
        String entryGridKey = BCMENTRYENTITY;
        if (LongUtil.isvalidLong(dmModelId)) {
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
            String modelType = modelStrategyEx.getModel().getModelInfo().getModelType();
            if (DisModelTypeEnum.EB.getType().equals(modelType)) {
                entryGridKey = EBENTRYENTITY;
            }
        }
        return entryGridKey;
    }
    @Override
    public void initialize() {
        DisclosureFormHelper.resetAppId(this.getView());
        super.initialize();
        // Both grids get the listener because the grid that is shown depends on the model picked
        // at runtime; `hyperLinkClick` works out again which grid's field to read.
        EntryGrid bcmentryGrid = (EntryGrid) this.getView().getControl(BCMENTRYENTITY);
        bcmentryGrid.addHyperClickListener(this::hyperLinkClick);
        EntryGrid ebentryGrid = (EntryGrid) this.getView().getControl(EBENTRYENTITY);
        ebentryGrid.addHyperClickListener(this::hyperLinkClick);
    }

    @Override
    public void registerListener(EventObject e) {
        DisclosureFormHelper.resetAppId(this.getView());
        super.registerListener(e);
        TreeAreaHelper.registerListener(this);
        ToolAreaHelper.registerListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DisclosureFormHelper.resetAppId(this.getView());
        super.afterCreateNewData(e);

        FilterAreaHelper.initModel(this);

        DMConfigServiceHelper.repair();
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Control lookup runs first; the filter helper is then given only keys that match an
        // element sign on the dynamic page, and only when a page exists.
        this.getBcmControl(e);

        if(this.getPage(this.getView()) != null) {
            Element c = this.getPage(this.getView()).findElementBySign(e.getKey());
            if(c!= null) {
                FilterAreaHelper.onGetControl(this, e, c);
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);

        FilterAreaHelper.beforeF7Select(this, beforeF7SelectEvent);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        FilterAreaHelper.propertyChanged(this, e);
        StatusAreaHelper.propertyChanged(this, e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        ToolAreaHelper.itemClick(this, evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        FilterAreaHelper.click(this, evt);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The model id is read before the switch, although only the member-selection branch uses
        // it.
        Long dmModelId = FilterAreaHelper.getDmModelId(this);

        String actionId = evt.getActionId();
        switch (actionId) {
            case "select_member_close":
                // Writes the members picked in the multi-member selector back into the model,
                // using the EB dataset of the current model.
                MutipleMemberF7Helper.setMemberNum(this, this.getModel(), dmModelId,  FilterAreaHelper.getEbdataset(this, dmModelId), evt.getReturnData());
                break;
            case "fidm_report_reminder":
                // The reminder dialog returns its user ids only after it has sent the message, so
                // closing it without sending shows no notification.
                if(evt.getReturnData() != null) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作完毕。","ReportReminderPlugin_4", "epm-far-formplugin"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * BCM表格和EB表格切换
     * @param dmModelId 为空，则表示显示BCM的表格； 否则判断是不是BCM模型还是EB模型
     */
    public void refreshListColumn(Long dmModelId) {
        // Exactly one grid is left visible: for example, an EB model id hides `bcmentryentity` and
        // shows `ebentryentity`.
        String entryGridKey = getEntryEntityName(dmModelId);
        if(EBENTRYENTITY.equalsIgnoreCase(entryGridKey)) {
            this.getView().setVisible(false, BCMENTRYENTITY);
            this.getView().setVisible(true, EBENTRYENTITY);
        } else {
            this.getView().setVisible(true, BCMENTRYENTITY);
            this.getView().setVisible(false, EBENTRYENTITY);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent arg) {
        // Negative row indexes are ignored and never reach the permission check.
        if(arg.getRowIndex() < 0) {
            return;
        }
        this.checkPerm("report_edit");

        Long dmModelId = FilterAreaHelper.getDmModelId(this);
        Long reportId = 0L;
        String entryGridKey = getEntryEntityName(dmModelId);
        if(EBENTRYENTITY.equalsIgnoreCase(entryGridKey)) {
            // The EB grid keeps its report in `ebreportid` and the BCM grid in `reportid`; the
            // Long id comes from the field's `id`.
            reportId = DisclosureFormHelper.getFormControlValueLong(getModel().getValue("ebreportid", arg.getRowIndex()), "id");
        } else {
            reportId = DisclosureFormHelper.getFormControlValueLong(getModel().getValue("reportid", arg.getRowIndex()), "id");
        }
        // The report page opens only when both the model id and the report id pass `isvalidLong`.
        if (LongUtil.isvalidLong(dmModelId) && LongUtil.isvalidLong(reportId)) {
            DisclosurePageJumpHelper.openReportPage(getView(), reportId, dmModelId);
        }
    }

    /**
     * Runs in a fixed order: the optional reset of empty F7 filters, status preparation, filling
     * the grid, then the tool area update.
     */
    public void refreshBillList(boolean isRefreshFlowContrl, boolean isResetEmptyF7) {
        if(isResetEmptyF7) {
            MutipleMemberF7Helper.resetEmpty(this, this.getModel());
        }

        StatusAreaHelper.refreshBillListBefore(this, isRefreshFlowContrl);

        this.refreshBillListData();

        ToolAreaHelper.refreshBillListBefore(this);
    }

    //填充帐表数据
    private void refreshBillListData() {
        // Templates are collected under the tree node that currently has focus.
        Long focusTemplateNodeId = LongUtil.toLong(TreeAreaHelper.getFocusCataLog(this));
        List<Long> tempalteIds = TreeAreaHelper.getTemplateIds(this, focusTemplateNodeId);
        Long dmModelId = FilterAreaHelper.getDmModelId( this);
        List<String> statusList = StatusAreaHelper.getFlowStatusList(this);
        String entryGridKey = getEntryEntityName(dmModelId);
        ReportQueryDto queryDto = null;
        // An invalid model or focus node, or a status list that exists but is empty, still runs a
        // query, but with empty template, filter and status lists (and an empty dataset for EB). A
        // null status list takes the full query path.
        if(!LongUtil.isvalidLong(dmModelId) || !LongUtil.isvalidLong(focusTemplateNodeId) || (statusList != null && statusList.size() <= 0) ) {
            if(EBENTRYENTITY.equalsIgnoreCase(entryGridKey)) {
                queryDto = ReportQueryEBHelper.query(dmModelId, new ArrayList<>(1), new ArrayList<>(1), new ArrayList<>(1), "" );
            } else {
                queryDto = ReportQueryBCMHelper.query(dmModelId, new ArrayList<>(1), new ArrayList<>(1), new ArrayList<>(1));
            }
        } else {
            // F7 dimension filters are read only on the full path, and the EB query also needs the
            // dataset bound to the model.
            List<MutilF7DimsionInfo> mutilF7DimsionInfos = FilterAreaHelper.getPageF7Filter(this, dmModelId);
            if(EBENTRYENTITY.equalsIgnoreCase(entryGridKey)) {
                String ebDataset = FilterAreaHelper.getEbdataset(this, dmModelId);
                queryDto = ReportQueryEBHelper.query(dmModelId, tempalteIds, mutilF7DimsionInfos, statusList, ebDataset);
            } else {
                queryDto = ReportQueryBCMHelper.query(dmModelId, tempalteIds, mutilF7DimsionInfos, statusList);
            }
        }

        // The status helper receives the same result after the rows are written.
        this.refreshRows(entryGridKey, queryDto);

        StatusAreaHelper.afterBindData(this, queryDto);
    }

    /**
     * The query result is laid out by column, so the row count is taken from the first column.
     * This requires a non-empty column list with equal-length columns. Example: 2 columns of 3
     * values each give 3 rows and 6 `setValue` calls, each keyed by the column number and the row
     * index.
     */
    private void refreshRows(String entryGridKey, ReportQueryDto table) {
        AbstractFormDataModel iModel = (AbstractFormDataModel) this.getView().getModel();
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entryGridKey);

        // `beginInit` wraps the delete and the bulk writes of the rebuild.
        iModel.beginInit();
        iModel.deleteEntryData(entryGridKey);
        int rowSize = table.getCloumnList().get(0).getCellValues().size();
        if (rowSize > 0) {
            iModel.batchCreateNewEntryRow(entryGridKey, rowSize);

            for (int i = 0; i < rowSize; i++) {
                for (ReportQueryColumn column : table.getCloumnList()) {
                    this.getModel().setValue(column.getNumber(), column.getCellValues().get(i), i);
                }
            }
        }

        //不调用这个接口时，浏览器可能会将form设置为编辑状态，导致网页上出现：离开此编辑面板吗？系统可能不会保存您的更改。
        iModel.endInit();
        // Marks the reloaded rows as unchanged, so the refresh does not count as an edit.
        iModel.setDataChanged(false);
        // Paging returns to page 1 because the new row count may be smaller than before; only this
        // grid is then pushed to the client.
        entryGrid.setPageIndex(1);
        entryGrid.clearEntryState();
        this.getView().updateView(entryGridKey);
    }

}
