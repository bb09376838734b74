/*
 * Drives the pivot-analysis view: it keeps a catalog tree of analysis categories and schemes,
 * loads the chosen scheme's dataset or pop-up dataset formula, gathers parameter members from the
 * page cache, fetches data and pushes a pivot model to the pivot table control. A tree click
 * reaches treeClickNodeScheme, which binds the scheme and loads its dataset fields. A refresh goes
 * through evtUpdateData, getDataSetRes and getPivotModel before evtToPivotTable. Methods share
 * state through page cache keys such as "focusnodeid", "dimsMember", "textnumberscache",
 * "CHANGESCHEME", "clear_dataset" and "headnodeid". Saving writes back to far_pivot_scheme in one
 * of three storage modes chosen by app type and dataset kind.
 */
package kd.epm.far.formplugin.faranalysis.pivot;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.formplugin.pageinteraction.CommandParam;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetFilterVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.perm.permclass.PermClassCache;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignConstants;
import kd.epm.far.formplugin.faranalysis.pivot.dto.ColsField;
import kd.epm.far.formplugin.faranalysis.pivot.dto.DataFormula;
import kd.epm.far.formplugin.faranalysis.pivot.dto.PivotModel;
import kd.epm.far.formplugin.faranalysis.pivot.uitls.PivotLogHelper;
import kd.epm.far.formplugin.faranalysis.pivot.uitls.PivotPermHelper;
import kd.epm.far.formplugin.faranalysis.pivot.uitls.PivotServiceHelper;
import kd.epm.far.formplugin.faranalysis.pivot.uitls.PivotTreeHelper;

/**
 * Abstract form plugin that listens to the "catalog" tree and to the F7 selection of the
 * "dataset_basedata" field, and builds the catalog tree, scheme loading, pop-up dataset handling
 * and data refresh on top of AbsPivotPlugin.
 */
public abstract class AbsPivotViewPlugin extends AbsPivotPlugin implements BeforeF7SelectListener, AfterF7SelectListener, TreeNodeClickListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tree is rebuilt right after the new data is created, so the catalog for the current
        // model shows as soon as the page opens.
        refreshTreeView();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These controls must be registered here, or treeNodeClick and the F7 select callbacks of
        // this class would never be called.
        TreeView tview = this.getControl("catalog");
        tview.addTreeNodeClickListener(this);
        BasedataEdit datasetBaseData = this.getControl("dataset_basedata");
        datasetBaseData.addBeforeF7SelectListener(this);
        datasetBaseData.addAfterF7SelectListener(this);
    }

    @Override
    protected void evtPageInit() {
        // Page init sends no parameters; the pivot table only gets the PIVOT_PAGE_INIT event type.
        this.evtToPivotTable(null, AnalysisDesignConstants.PropsDataType.PIVOT_PAGE_INIT);
    }

    @Override
    protected void evtUpdateData() {
        // Sends a "getF7Member" command to the "far_pivot_f7" page before the data is read, asking
        // that panel for its parameter members.
        sendMsgToF7Panel();
        Object dataSetRes = this.getDataSetRes(false);
        // A null result means getDataSetRes fetched nothing, for example because it showed the
        // missing-parameter tip, so nothing is pushed to the pivot table and no success message is
        // shown.
        if (Objects.isNull(dataSetRes)) {
            return;
        }
        PivotModel pivotModel = this.getPivotModel((List<Map>) dataSetRes);
        Map<String, Object> params = PivotServiceHelper.buildPivotModel(pivotModel);
        String dataSetId = String.valueOf(getCurDataSetId());
        // A pop-up dataset has no global dataset id (it is 0), so the fixed id "1" tells the table
        // a dataset exists. Example: a pop-up scheme with dataset id 0 sends "1", and a global
        // dataset 123 sends "123".
        if (checkPopDataSet(false)) {
            dataSetId = "1";
        }
        // Only FAR receives a real dataset id here; every other app type gets -1L.
        params.put("hasDataSet", isFAR() ? dataSetId : -1L);
        // The refresh log entry is written in the finally block, so it is saved whether the table
        // update succeeds or throws. A failure is marked FAILURE and rethrown, so the success
        // notification below is reached only after a clean update.
        AnalysisOpLogParam logParam = getSCHEMESingleLogParam();
        logParam.buildOpName(OperationName.SCHEME_REFRESH);
        try {
            this.evtToPivotTable(params, AnalysisDesignConstants.PropsDataType.PIVOT_UPDATE, true);
            logParam.buildOpResult(OperationResult.SUCCESS);
        } catch (Exception e) {
            logParam.buildOpResult(OperationResult.FAILURE);
            throw e;
        } finally {
            AnalysisOpLogHelper.writeOperationLog(logParam);
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("数据已更新。", "PivotViewPlugin_2", "epm-far-formplugin", new Object[0]));
    }

    @Override
    protected Object getDataSetRes(boolean isShowTable) {
        // Member values default to an empty map, which stays in use when the page cache has no
        // "dimsMember" entry.
        Map<String, List<Map<String, String>>> dimMembers = new HashMap<>(12);
        String dimsMember = this.getView().getPageCache().get("dimsMember");
        if (StringUtils.isNotEmpty(dimsMember)) {
            dimMembers = (Map<String, List<Map<String, String>>>) deSerializedBytes(dimsMember);
        }
        // Text parameter values cached under "textnumberscache" map column numbers to raw strings;
        // they are merged into the dataset filters by setDtoWithTextValue.
        Map<String, String> textInfos = Maps.newHashMapWithExpectedSize(4);
        String textNumbersCache = this.getView().getPageCache().get("textnumberscache");
        if (kd.bos.util.StringUtils.isNotEmpty(textNumbersCache)) {
            textInfos = (Map<String, String>) deSerializedBytes(textNumbersCache);
        }
        Object res = null;
        String formalTipsStr = null;
        DatasetDto datasetDto = null;
        // Three ways to get the dataset. Outside CM and EMR, the scheme's global dataset is read.
        // In only-analysis mode, the stored formula is used without members. Otherwise, the stored
        // formula is rebuilt with the cached members.
        if (!isCM() && !isEMR()) {
            datasetDto = PivotServiceHelper.getDataSetDto(getCurSchemeId(), getCurDataSetId());
            Map<String, Boolean> f7Dims = PivotServiceHelper.getF7Dims(datasetDto.getExpression());
            // A dimensional dataset whose expression has F7 dimensions cannot run without members,
            // so an empty member map is an error. No-dimensional sources (metadata, CSV, voucher)
            // skip this check.
            if (!isNoDimensional(datasetDto) && !f7Dims.isEmpty() && (dimMembers == null || dimMembers.isEmpty())) {
                throw new KDBizException(ResManager.loadKDString("参数成员存在异常。", "PivotViewPlugin_11", "epm-far-formplugin", new Object[0]));
            }
        } else if (onlyAnalysis()) {
            try {
                DataFormula dataFormula = this.buildDataFormula(null);
                // A null formula is replaced by an empty DatasetDto, so the null check below does
                // not report a missing formula.
                datasetDto = Objects.nonNull(dataFormula) ? dataFormula.getDatasetDto() : new DatasetDto();
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("构建取数公式异常，请联系管理员。", "PivotViewPlugin_18", "epm-far-formplugin", new Object[0]));
            }
        } else {
            try {
                DataFormula dataFormula = this.buildDataFormula(dimMembers);
                datasetDto = Objects.nonNull(dataFormula) ? dataFormula.getDatasetDto() : new DatasetDto(); //避免为空时，下边抛异常，找不到取数公式
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("构建取数公式异常，请联系管理员。", "PivotViewPlugin_18", "epm-far-formplugin", new Object[0]));
            }

        }
        // Guard against a missing dataset before members and text values are applied.
        if (datasetDto == null) {
            throw new KDBizException(ResManager.loadKDString("取数公式对象不存在。", "PivotViewPlugin_17", "epm-far-formplugin", new Object[0]));
        }
        if (onlyAnalysis()) {
            // In only-analysis mode the members come from the stored formula's dimension
            // parameters, with upper-cased keys (getDimMap), not from the page cache.
            dimMembers = this.getDimMap();
        }
        boolean isMetadata = isNoDimensional(datasetDto);
        // When parameters are incomplete, only a tip is shown: res stays null and the formula tips
        // are cleared with null. No-dimensional datasets and only-analysis mode always go on to
        // fetch.
        if (!onlyAnalysis() && !PivotServiceHelper.checkFillAllParams(datasetDto, dimMembers) && !isMetadata) {
            this.getView().showTipNotification(ResManager.loadKDString("请先补全数据集参数。", "PivotViewPlugin_16", "epm-far-formplugin", new Object[0]));
        } else {
            datasetDto = setDtoWithTextValue(datasetDto, textInfos);
            res = PivotServiceHelper.getEnhanceRes(datasetDto, dimMembers, getAppType());//后台纬度成员替换过来
            PivotServiceHelper.handleDtoParamException(datasetDto); //判断是否存在结构代码不可用的情况
            DatasetUtil.buildDetails(datasetDto); //置灰描述
            formalTipsStr = datasetDto.getDetails();
        }
        // Called on every path, so tips left from an earlier dataset are always replaced, with
        // null when nothing was fetched.
        this.updateFormalTips(formalTipsStr);
        // The table preview is shown only when asked for; evtUpdateData passes false and uses the
        // result only to build the pivot model.
        if (isShowTable) {
            PivotServiceHelper.showTableView(res, this.getView(), String.valueOf(this.getCurModelId()), String.valueOf(this.getCurDataSetId()));
        }
        return res;
    }

    /**
     * 设置文本参数值 （设置到DTO中）
     */
    private DatasetDto setDtoWithTextValue(DatasetDto datasetDto, Map<String, String> textInfos) {
        // Nothing changes when no text values are cached; the same DTO is returned.
        if (Objects.nonNull(textInfos) && textInfos.size() > 0) {
            String data = datasetDto.getData();
            // The DTO's data JSON is parsed into columns. Each column whose number matches a
            // cached text value loses all its filters and gets new equality filters.
            DatasetDataVo datasetDataVo = JSON.parseObject(data, new TypeReference<DatasetDataVo>() {},
                    new Feature[0]);
            List<DatasetPropertyVo> datasetPropertyVoList = datasetDataVo.getColumns();
            Boolean hasFilter = Boolean.FALSE;
            for (DatasetPropertyVo datasetPropertyVo : datasetPropertyVoList) {
                String number = datasetPropertyVo.getNumber();
                if (textInfos.containsKey(number)) {
                    List<DatasetFilterVo> filters = datasetPropertyVo.getFilters();
                    filters.clear();
                    String filterValue = textInfos.get(number);
                    Integer paramType = datasetPropertyVo.getParamType();
                    // A null cached value still clears that column's filters in the parsed object,
                    // but that change reaches the DTO only if some other column had a value,
                    // because the data is written back only when hasFilter is set.
                    if (Objects.nonNull(filterValue)) {
                        hasFilter = Boolean.TRUE;
                        // Parameter type 2 allows several values, so a comma list is split into
                        // one "=" filter per item. Example: "A,B" gives two filters, value A and
                        // value B. Any other type keeps "A,B" as one filter value.
                        if (2 == paramType) {
                            //如果是多值 value值多个成员
                            if (filterValue.contains(",")) {
                                String[] cursValArr = filterValue.split(",");
                                for (String cursVal : cursValArr) {
                                    DatasetFilterVo datasetFilterVo = new DatasetFilterVo();
                                    datasetFilterVo.setValue(cursVal);
                                    datasetFilterVo.setCondition("=");
                                    filters.add(datasetFilterVo);
                                }
                            } else {
                                DatasetFilterVo datasetFilterVo = new DatasetFilterVo();
                                datasetFilterVo.setValue(filterValue);
                                datasetFilterVo.setCondition("=");
                                filters.add(datasetFilterVo);
                            }

                        } else {
                            DatasetFilterVo datasetFilterVo = new DatasetFilterVo();
                            datasetFilterVo.setValue(filterValue);
                            datasetFilterVo.setCondition("=");
                            filters.add(datasetFilterVo);
                        }
                    }
                }
            }
            // The DTO's data string is replaced only when at least one filter was rebuilt.
            if (hasFilter) {
                String curData = JSON.toJSONString(datasetDataVo);
                datasetDto.setData(curData);
            }
        }
        return datasetDto;
    }

    @Override
    protected void treeClickNodeScheme(String schemeId) {
        // The tips are reset to the default text first; getDataSetRes replaces them later.
        this.updateFormalTips(ResManager.loadKDString("当前数据集公式。", "PivotViewPlugin_14", "epm-far-formplugin", new Object[0]));
        // Only ids that exist in far_pivot_scheme are loaded. A catalog id passed in from a tree
        // click therefore changes nothing beyond the tips.
        boolean exists = QueryServiceHelper.exists("far_pivot_scheme", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(schemeId))});
        if (exists) {
            // While "CHANGESCHEME" is in the page cache, isEffective returns false. This flag is
            // set before the scheme value changes; this class never removes it.
            this.getPageCache().put("CHANGESCHEME", "1");
            this.getModel().setValue("scheme", LongUtil.toLong(schemeId));
            loadDataSetModel(LongUtil.toLong(schemeId));
            Object pop=this.getModel().getValue("popdataset");
            // An empty "popdataset" value means the scheme has no pop-up formula, and that is
            // passed to resetPopDataSetStatus.
            resetPopDataSetStatus(pop==null|| StringUtils.isEmpty(pop.toString()));
            this.openDataSetConfig();
        }
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        // Custom events meant for another plugin on the same page are ignored before the base
        // class sees them.
        if (isNotCurPlugin()) {
            return;
        }
        super.customEvent(evt);
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();
        if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_PIVOT_SAVE.toString())) {
            // p1 of the returned tuple holds the message to show, and p2 holds the result that
            // chooses between a success notification and a tip.
            Tuple<String, OperationResult, Long> res = this.saveScheme(eventArgs);
            if (res.p2==OperationResult.SUCCESS) {
                this.getView().showSuccessNotification(res.p1);
            } else {
                this.getView().showTipNotification(res.p1);
            }
        }
    }

    public void loadDataSetModel(Long schemeId) {
        // The pop-up name is cleared first, so a scheme without a pop-up formula, or a missing
        // scheme, never shows the name of the scheme opened before.
        this.getModel().setValue("popdataset", null);
        DynamicObject dy = QueryServiceHelper.queryOne("far_pivot_scheme", "number,name,dataset,dataparams",
                new QFilter[]{new QFilter("id", "=", schemeId)});
        if (dy != null) {
            // A stored dataset id of 0 means the scheme has no global dataset, so the field is set
            // to null instead of to a nonexistent record.
            this.getModel().setValue("dataset_basedata", dy.getLong("dataset") == 0 ? null : dy.get("dataset"));
            DataFormula dataparams = JSONObject.parseObject(dy.getString("dataparams"), DataFormula.class);
            if (dataparams != null && dataparams.getDatasetDto() != null) {
                String name = dataparams.getDatasetDto().getNameStr();//过滤描述后-名称
                // The pop-up name field shows the dataset name stored in the formula, falling back
                // to the scheme name when that name is empty.
                this.getModel().setValue("popdataset", StringUtils.isEmpty(name) ? dy.getString("name") : name);//弹出式名称
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // Every button needs a selected model and a focused tree node; without either, the click
        // does nothing more than show a tip.
        if (!this.checkModel()) {
            return;
        }
        String nodeId = this.getPageCache().get("focusnodeid");
        if (StringUtils.isEmpty(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中文件夹后再操作。", "AbstractAnalysisTreePlugin_0", "epm-far-formplugin", new Object[0]));
            return;
        }
        // Buttons in noControlButtons are blocked by checkOnlyRead for nodes the user may only
        // read.
        if (noControlButtons.contains((c.getKey().toLowerCase(Locale.ENGLISH)))) {
            if (checkOnlyRead(nodeId, true)) {
                return;
            }
        }
        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
            case "btn_refreshlist":
                this.refreshTreeView();
                break;
            case "btn_addnew":
                PivotTreeHelper.newCatalog(nodeId, true, this);
                break;
            case "btn_delete":
                // The root is found by comparing with the "headnodeid" cache entry that tree
                // building stores.
                if (nodeId.equals(this.getPageCache().get("headnodeid"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不允许删除。", "AbsPivotPlugin_11", "epm-far-formplugin", new Object[0]));
                    return;
                }
                // Deletion only starts after confirmation; the "deletecatalog_comfirm" id is
                // matched in confirmCallBack, which calls deleteCatalogNode.
                this.getView().showConfirm(ResManager
                                .loadKDString("确认要删除选中的分析方案分类吗？", "PivotSchemeListPlugin_11", "epm-far-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("deletecatalog_comfirm"));
                break;
            case "btn_modify":
                if (nodeId.equals(this.getPageCache().get("headnodeid"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不允许编辑。", "AbsPivotPlugin_3", "epm-far-formplugin", new Object[0]));
                    return;
                }
                PivotTreeHelper.newCatalog(nodeId, false, this);
                break;
            case "btn_up":
            case "btn_down":
                // Both keys are passed on lower-cased, and downAndUpMember picks the direction by
                // comparing the key with "btn_up" and "btn_down".
                downAndUpMember(nodeId, c.getKey().toLowerCase(Locale.ENGLISH));
                break;
            case "btn_newpop":
            case "btn_newpop1":
                // Both new-pop buttons open the same confirm box, whose callback id is always
                // "btn_newpop".
                this.openPopConfirm();
                break;
            case "btn_editpop":
                this.openPop(false);
                break;
            case "btn_delpop":
                this.delPopConfirm();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("model".equals(propertyName)) {
            // Only the first change-set row is read; a cleared model, or the same primary key as
            // before, stops here and leaves the tree and caches unchanged.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();//模型
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (newValue == null) {
                return;
            } else if (newValue != null && oldValue != null && newValue.getPkValue().equals(oldValue.getPkValue())) {
                return;
            }
            // Both model-id cache keys are refreshed. "focusnodeid" is dropped so the rebuilt tree
            // does not try to refocus a node of the previous model.
            this.getPageCache().put("KEY_MODEL_ID", this.getDMModelId().toString());
            this.getPageCache().put("dmmodelid", newValue.getString("id"));
            this.getPageCache().remove("focusnodeid");
            this.refreshTreeView();
            changeModelAndStatus();
            cacheModelMemory(newValue.getLong("id"));
        }
    }

    /**
     * Tells callers whether the current value change should be handled. "CHANGESCHEME" blocks
     * every check while it stays in the cache. "TREECLICK_CATALOG_EVT" and "clear_dataset" block
     * only the first check, because they are removed here. Example: after a pop-up save sets
     * "clear_dataset", the first call returns false and the next returns true.
     */
    protected boolean isEffective() {
        if (Objects.nonNull(this.getPageCache().get("CHANGESCHEME"))) {
            return false;
        }
        if (Objects.nonNull(this.getPageCache().get("TREECLICK_CATALOG_EVT"))) {
            this.getPageCache().remove("TREECLICK_CATALOG_EVT");
            return false;
        }
        //判断执行清空数据集操作
        if (Objects.nonNull(this.getView().getPageCache().get("clear_dataset"))) {
            this.getView().getPageCache().remove("clear_dataset");
            return false;
        }
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A closed dialog that returns no data, such as one that was cancelled, causes no action.
        if (Objects.nonNull(returnData)) {
            switch (actionId) {
                case "CATALOGNODE_CALLBACK":
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractAnalysisPlugin_4", "epm-far-formplugin", new Object[0]));
                    this.refreshTreeView();
                    break;
                case "POPDATASET_CALLBACK":
                    // The returned JSON is turned into a DatasetDto and stored as the scheme's
                    // pop-up formula. savePopDto also clears the cached members.
                    savePopDto(SerializationUtils.fromJsonString(returnData.toString(), DatasetDto.class));
                    // The flag is set before dataset_basedata is cleared, so the next isEffective
                    // check reports false once. The scheme is then reloaded, showing the new
                    // pop-up dataset.
                    this.getView().getPageCache().put("clear_dataset", "1");
                    this.getModel().setValue("dataset_basedata", null);
                    this.treeClickNodeScheme(this.getCurSchemeId().toString());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        // Each branch acts only when the user answered Yes; No or a closed box leaves everything
        // unchanged.
        if ("deletecatalog_comfirm".equals(callBackId)) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                this.deleteCatalogNode();
            }
        } else if ("btn_newpop".equals(callBackId) || "btn_newpop1".equals(callBackId)) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                this.openPop(true);
            }
        } else if ("btn_delpop".equals(callBackId)) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                // After the pop-up formula and layout are removed, the catalog buttons are
                // disabled and the scheme is reloaded, so the view shows the scheme without its
                // pop-up dataset.
                this.delPivotPop();
                this.resetStatus(false);
                this.getView().setEnable(Boolean.FALSE, "btn_modify", "btn_delete", "btn_up", "btn_down");
                this.treeClickNodeScheme(this.getCurSchemeId().toString());
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The node is cached before anything else, so click and delete handlers can read
        // "focusnodeid" and "parent" later.
        this.cacheTreeNode(evt);
        this.getView().getPageCache().remove("TREECLICK_CATALOG_EVT");
        TreeView t = (TreeView) evt.getSource();
        getView().setEnable(Boolean.TRUE, "btn_modify", "btn_delete", "btn_up", "btn_down");
        Map<String, Object> focusNode = t.getTreeState().getFocusNode();
        // A node whose parent id is "0" or empty is top level, and clicking it only updates model
        // status. A node with a null parent id matches neither branch.
        if (Objects.nonNull(focusNode) && Objects.nonNull(focusNode.get("parentid")) && (StringUtils.equals("0", focusNode.get("parentid").toString()) || StringUtils.equals("", focusNode.get("parentid").toString()))) {
            changeModelAndStatus();
        }
        // 判断点击节点为根节点，则不执行打开方案的操作
        if (Objects.nonNull(focusNode) && Objects.nonNull(focusNode.get("parentid")) && !StringUtils.equals("", focusNode.get("parentid").toString()) && !StringUtils.equals("0", focusNode.get("parentid").toString())) {
            resetStatus(false);
            getView().setEnable(Boolean.FALSE, "btn_modify", "btn_delete", "btn_up", "btn_down");
            String schemeId = focusNode.get("id").toString();
            try {
                this.treeClickNodeScheme(schemeId);
            } catch (Exception e) {
                this.getView().showTipNotification(e.getMessage());
            }
        }
    }

    @Override
    protected PivotModel getPivotModel(List<Map> data) {
        long dataSetId = getCurDataSetId();
        DataFormula dataFormula = null;
        try {
            // Only CM and EMR rebuild the formula here. An empty member cache passes null, so
            // buildDataFormula keeps the stored parameters. Formula errors are shown as a tip, and
            // dataFormula stays null.
            if (isCM() || isEMR()) {
                Map<String, List<Map<String, String>>> dimMembers = new HashMap<>(12);
                String dimsMember = this.getView().getPageCache().get("dimsMember");
                if (StringUtils.isNotEmpty(dimsMember)) {
                    dimMembers = (Map<String, List<Map<String, String>>>) deSerializedBytes(dimsMember);
                }
                dataFormula = this.buildDataFormula(dimMembers.isEmpty() ? null : dimMembers);
            }
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
        }
        // Column metadata comes from the scheme's dataset in FAR. Elsewhere it comes from the
        // formula's DTO, or from the data rows when no formula was built; a null data list is
        // replaced by an empty list.
        List<ColsField> meta = isFAR() ? PivotServiceHelper.getColsFields(PivotServiceHelper.getDataSetDto(this.getCurSchemeId(), dataSetId)) :
                (dataFormula == null ? PivotServiceHelper.getColsFields(data != null ? data : new ArrayList(2)) : PivotServiceHelper.getColsFields(dataFormula.getDatasetDto())
                );
        PivotModel pivotModel = new PivotModel(meta, data);

        // With a scheme selected, its saved field layout (pivotfields) and config (congfigfields)
        // are parsed from JSON and attached, so the table reopens with its saved arrangement.
        if (Objects.nonNull(this.getModel().getValue("scheme"))) {
            Long schemeId = getCurSchemeId();
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(schemeId), "far_pivot_scheme", "pivotfields,congfigfields");
            pivotModel.setId(String.valueOf(schemeId));
            pivotModel.setFields(JSONObject.parseObject(scheme.getString("pivotfields")));
            pivotModel.setConfig(JSONObject.parseObject(scheme.getString("congfigfields")));
        }
        return pivotModel;
    }

    @Override
    protected Long getPivotModelId() {
        return getDMModelId();
    }

    protected void refreshF7Panel() {
        // The F7 parameter panel is filled only when model, dataset and scheme all pass their
        // checks; otherwise the parameter area is collapsed.
        if (this.checkModel() && this.checkDataSet(true) && this.checkScheme(true)) {
            Map<String, Object> params = new HashMap(12);
            params.put("modelId", this.getCurModelId());
            params.put("datasetId", this.getCurDataSetId());
            params.put("scheme", this.getCurSchemeId());
            DatasetDto dataSetDto = PivotServiceHelper.getDataSetDtoByDynamicObject(getCurDataSetId(), getCurSchemeId());
            params.put("DataSetDto", dataSetDto);
            PivotServiceHelper.showF7Panel(this.getView(), params);
        } else {
            this.collapseParamFlex(false);
        }
    }

    protected void sendMsgToF7Panel() {
        CommandParam commandParam = new CommandParam("far_pivot", "far_pivot_f7", "getF7Member");
        sendMsg(this.getView(), commandParam);
    }

    @Override
    protected DataFormula buildDataFormula(Map<String, List<Map<String, String>>> params) {
        // Starts from the scheme's stored formula (an empty DataFormula if none). Null or empty
        // params return it unchanged.
        DataFormula dataFormula = (DataFormula) this.getShowCustomParams();
        DatasetDto datasetDto = dataFormula.getDatasetDto();
        if (Objects.nonNull(params) && !params.isEmpty()) {
            Map<String, List<Map<String, String>>> allParams = params;
            // In a formula that cannot be edited, the new member map keeps only stored dimensions
            // whose member list is empty, then adds the supplied params over them, and the
            // expression and temp expression are rebuilt. Example: stored {ENTITY:[], PERIOD:[p1]}
            // with params {ENTITY:[e1]} gives {ENTITY:[e1]}, and PERIOD is left out.
            if (!dataFormula.isAllowEdit()) {
                allParams = dataFormula.getDimParams().entrySet().stream().filter(entry -> entry.getValue().isEmpty()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a));
                allParams.putAll(params);
                String formulaStr = DatasetUtil.buildExpression(allParams, null, false);
                datasetDto.setExpression(formulaStr);
                datasetDto.setTempExpression(formulaStr);
            }
            // In an editable formula the supplied params replace the dimension parameters as they
            // are, and the expression is not rebuilt.
            dataFormula.setDimParams(allParams);
        }
        return dataFormula;
    }

    protected void cacheTreeNode(TreeNodeEvent evt) {
        this.getPageCache().put("focusnodeid", evt.getNodeId().toString());
        this.getPageCache().put("parent", evt.getParentNodeId().toString());
    }

    private void initTree() {
        // Without a model the tree is left empty.
        if (!checkModel()) {
            return;
        }
        long modelId = getCurModelId();
        this.initNode();
        TreeNode catalog = new TreeNode();
        // The focused node id is read before it is removed below, so the same node can be
        // refocused after the rebuild.
        String nodeId = this.getPageCache().get("focusnodeid");
        String algoKey = this.getClass().getName();
        String selectFields = PivotTreeHelper.getSelectFields();
        // Only catalogs of the current model and model entity type are loaded, ordered by
        // sequence; that order is the one moveCatalogUp and moveCatalogDown swap.
        QFilter fmodelId = new QFilter("model", "=", modelId).and("model_type", "=", getModelEntity());
        QFilter[] filters = new QFilter[]{fmodelId};
        String orderBys = "sequence";
        DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, "far_pivotcatalog", selectFields, filters, orderBys);
        PermClassCache.cachePermission(getPageCache(), "far_pivotcatalog", String.valueOf(modelId));

        // Read-only ids are cached before the nodes are built, so later button clicks can check
        // them.
        cacheAllOnlyReadNodes();

        // Catalog ids the user has no permission for are passed to loadTreeNode, which builds the
        // list of nodes to show.
        List<Long> noPerms = PivotPermHelper.getNoPermIds("far_pivotcatalog", modelId, RequestContext.get().getUserId(), getAppType());
        //最终需要展示管理界面的数据
        List<Map<String, String>> treeList = new ArrayList<>(16);
        this.getPageCache().remove("focusnodeid");
        PivotTreeHelper.loadTreeNode(modelId, dcs, noPerms, treeList, getAppType(), getModelEntity());
        String headid = PivotTreeHelper.initRootNode(catalog, this);
        this.getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        BCMTreeUtils.setEntryNodeDm(catalog, treeList, headid);
        BCMTreeUtils.spreadAllNode(catalog);
        // When the root node got no id, nothing is added to the control.
        if (StringUtils.isEmpty(catalog.getId())) {
            return;
        }
        TreeView tree = this.getControl("catalog");
        tree.addNode(catalog);
        // The built tree is also cached as JSON under "TREEROOT".
        this.getPageCache().put("TREEROOT", SerializationUtils.toJsonString(catalog));
        TreeNode fo = PivotTreeHelper.findFocusNodeById(nodeId, catalog);
        // When the earlier focused node no longer exists, for example after a delete, the root
        // gets focus and "focusnodeid" stays removed. Otherwise the id is cached again.
        if (fo == null) {
            fo = catalog;
        } else {
            this.getPageCache().put("focusnodeid", fo.getId());
        }
        tree.focusNode(fo);
    }

    protected void cacheAllOnlyReadNodes() {
        // Read-only catalog ids and scheme ids go into one serialized list under "ONLY_READNODES",
        // so one lookup covers both node kinds.
        List<Long> noPermIds = Lists.newArrayList();
        List<Long> onlyReadCatalogIds = PivotPermHelper.getOnlyReadIds("far_pivotcatalog", getCurModelId(), RequestContext.get().getUserId(), getAppType());
        List<Long> onlyReadSchemeIds = PivotPermHelper.getOnlyReadIds("far_pivot_scheme", getCurModelId(), RequestContext.get().getUserId(), getAppType());
        noPermIds.addAll(onlyReadCatalogIds);
        noPermIds.addAll(onlyReadSchemeIds);
        getView().getPageCache().put("ONLY_READNODES", toByteSerialized(noPermIds));
    }

    public void evtClear() {
        // Clearing needs a valid scheme, model and dataset; if any check fails, nothing is sent
        // and nothing is logged.
        if (this.checkScheme(true) && this.checkModel() && this.checkDataSet(true)) {
            AnalysisOpLogParam logParam = getSCHEMESingleLogParam();
            logParam.buildOpName(OperationName.SCHEME_CLEAR);
            try {
                // An empty parameter map is sent with the DATA_PIVOTVIEW_CLEAR event. The log is
                // written in finally, and a failure is rethrown before the success message.
                this.evtToPivotTable(Collections.emptyMap(), AnalysisDesignConstants.PropsDataType.DATA_PIVOTVIEW_CLEAR);
                logParam.buildOpResult(OperationResult.SUCCESS);
            } catch (Exception e) {
                logParam.buildOpResult(OperationResult.FAILURE);
                throw e;
            } finally {
                AnalysisOpLogHelper.writeOperationLog(logParam);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("方案已清空。", "PivotViewPlugin_3", "epm-far-formplugin", new Object[0]));
        }

    }

    @Override
    protected boolean saveDtoScheme(PivotModel pivotModel, Object pivotParams, Object pivotConfig) {
        // Members are read from the page cache; with no entry the empty map is stored.
        Map<String, List<Map<String, String>>> dimMembers = new HashMap<>(12);
        String dimsMember = this.getView().getPageCache().get("dimsMember");
        if (StringUtils.isNotEmpty(dimsMember)) {
            dimMembers = (Map<String, List<Map<String, String>>>) ObjectSerialUtil.deSerializedBytes(dimsMember);
        }
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(pivotModel.getId(), "far_pivot_scheme");
        // A scheme id that does not resolve returns false without saving anything.
        if (dy != null) {
            dy.set("pivotfields", pivotParams);
            dy.set("congfigfields", pivotConfig);
            // CM stores the rebuilt formula and clears the global dataset, dims and text fields,
            // so only dataparams describes the data.
            if (isCM()) {//CM参数を保存
                DataFormula dataFormula = this.buildDataFormula(dimMembers);
                dy.set("dataset", null);
                dy.set("dims", null);
                dy.set("textparam", null);
                dy.set("dataparams", JSONObject.toJSONString(dataFormula));
            } else if (getCurDataSetId() == 0L && checkPopDataSet(false)) {
                DataFormula dataparams = JSONObject.parseObject(dy.getString("dataparams"), DataFormula.class);
                dataparams.setDimParams(dimMembers);
                dy.set("dataset", null);
                dy.set("dims", null);
                dy.set("textparam", null);
                dy.set("dataparams", JSONObject.toJSONString(dataparams));
            } else {
                // A global dataset stores the dataset id, dims JSON and text parameters and clears
                // dataparams, so the three modes never leave both sources filled.
                dy.set("dataset", getCurDataSetId());
                setTextParam(dy);
                dy.set("dims", JSONObject.toJSONString(dimMembers));
                dy.set("dataparams", null);
            }
            try {
                SaveServiceHelper.save(new DynamicObject[]{dy});
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * 设置文本参数编写串到实体中
     */
    private void setTextParam(DynamicObject dy) {
        Map<String, String> textInfos = Maps.newHashMapWithExpectedSize(4);
        String textNumbersCache = this.getView().getPageCache().get("textnumberscache");
        if (kd.bos.util.StringUtils.isNotEmpty(textNumbersCache)) {
            textInfos = (Map<String, String>) deSerializedBytes(textNumbersCache);
        }
        // An empty or missing text cache stores null, so values from an earlier save are not kept.
        if (Objects.nonNull(textInfos) && textInfos.size() > 0) {
            dy.set("textparam", JSONObject.toJSONString(textInfos));
        } else {
            dy.set("textparam", null);
        }
    }

    public void refreshTreeView() {
        TreeView Tree = this.getControl("catalog");
        // All nodes are removed first, because initTree adds a new root node and would otherwise
        // add a second tree.
        Tree.deleteAllNodes();
        this.initTree();
    }

    protected void downAndUpMember(String nodeId, String key) {
        // The root cannot move. Unlike click, the node that moves is the last id in the tree's
        // selection, not the cached focus id.
        if (nodeId.equals(this.getPageCache().get("headnodeid"))) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不允许移动。", "AbsPivotPlugin_12", "epm-far-formplugin", new Object[0]));
            return;
        }
        TreeView treeView = (TreeView) this.getView().getControl("catalog");
        TreeView.TreeState treeState = treeView.getTreeState();
        List<String> selectNodeIds = treeState.getSelectedNodeId();
        // An empty selection shows a tip and moves nothing.
        if (selectNodeIds == null || selectNodeIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个分析分类。", "AbsPivotPlugin_6", "epm-far-formplugin", new Object[0]));
            return;
        }
        String selectedNodeId = selectNodeIds.get(selectNodeIds.size() - 1);
        try {
            if ("btn_up".equals(key)) {
                moveCatalogUp(selectedNodeId, "far_pivotcatalog");
            } else if ("btn_down".equals(key)) {
                moveCatalogDown(selectedNodeId, "far_pivotcatalog");
            }
        } catch (Exception e) {
            throw e;
        }
    }

    protected void moveCatalogUp(String id, String formId) {
        DynamicObject dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(formId));
        // A sequence of 0 marks the first position, so no query is made. getDSeq returns 1 when
        // the id does not match exactly one row, which then goes through the query path.
        int seq = getDSeq(Long.parseLong(id), formId);
        if (seq == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("该分类已是当前父节点的最顶层，不能上移。", "AbsPivotPlugin_7", "epm-far-formplugin", new Object[0]));
        } else {
            String parentId = "0";
            QFilter qFilter = new QFilter("model", "=", this.getCurModelId());
            // Looks for the top-level catalog of the same model with the nearest smaller sequence
            // (sorted descending, limit 1), so only parent-0 catalogs take part.
            qFilter.and("parent", "=", 0L).and("sequence", "<", dyTree.getInt("sequence"));
            QFilter[] filters = new QFilter[]{qFilter};
            DynamicObjectCollection dcs = QueryServiceHelper
                    .query(this.getClass().getName(), formId, "id,sequence", filters, "sequence desc", 1);
            if (dcs != null && dcs.size() > 0) {
                //日志
                AnalysisOpLogParam logParam = PivotLogHelper.getCatalogTreeSingleLogParam(dyTree, this.getAppType(), this);
                logParam.buildOpName(OperationName.CATALOG_MOVE_UP);
                try {
                    DynamicObject dyTree2 = BusinessDataReader
                            .loadSingle(dcs.get(0).get("id"), EntityMetadataCache.getDataEntityType(formId));
                    // The two sequences are swapped and both records saved together. Example:
                    // moving a catalog at 3 above a neighbour at 2 leaves it at 2 and the
                    // neighbour at 3.
                    int seq2 = dyTree2.getInt("sequence");
                    dyTree2.set("sequence", seq);
                    dyTree.set("sequence", seq2);
                    SaveServiceHelper.save(dyTree.getDataEntityType(), new Object[]{dyTree, dyTree2});
                    ((TreeView) this.getControl("catalog")).deleteAllNodes();
                    this.initTree();
                    TreeNode node = new TreeNode(parentId, id, dyTree.getString("name"));
                    ((TreeView) this.getControl("catalog")).focusNode(node);
                    logParam.buildOpResult(OperationResult.SUCCESS);
                } catch (Exception e) {
                    logParam.buildOpResult(OperationResult.FAILURE);
                    throw e;
                } finally {
                    AnalysisOpLogHelper.writeOperationLog(logParam);
                }
            } else {
                // No top-level catalog with a smaller sequence means it is already first.
                this.getView().showTipNotification(ResManager.loadKDString("该分类已是当前父节点的最顶层，不能上移。", "AbsPivotPlugin_7", "epm-far-formplugin", new Object[0]));
            }
        }
    }

    protected void moveCatalogDown(String id, String formId) {
        DynamicObject dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(formId));
        // Moving down has no early stop; it relies on the query finding no catalog with a larger
        // sequence.
        int seq = getDSeq(Long.parseLong(id), formId);
        String parentId = "0";
        QFilter qFilter = new QFilter("model", "=", getCurModelId());
        // Looks for the top-level catalog of the same model with the nearest larger sequence
        // (sorted ascending, limit 1).
        qFilter.and("parent", "=", 0L).and("sequence", ">", dyTree.getInt("sequence"));
        QFilter[] filters = new QFilter[]{qFilter};
        DynamicObjectCollection dcs = QueryServiceHelper
                .query(this.getClass().getName(), formId, "id,sequence", filters, "sequence asc", 1);
        if (dcs != null && dcs.size() > 0) {
            // 成功、失败日志
            AnalysisOpLogParam logParam = PivotLogHelper.getCatalogTreeSingleLogParam(dyTree, this.getAppType(), this);

            try {
                logParam.buildOpName(OperationName.CATALOG_MOVE_DOWN);
                DynamicObject dyTree2 = BusinessDataReader
                        .loadSingle(dcs.get(0).get("id"), EntityMetadataCache.getDataEntityType(formId));
                // The sequences are swapped both ways and saved in one call, so the order stays
                // consistent. Example: moving 2 below a neighbour at 5 gives 5 and 2.
                int seq2 = dyTree2.getInt("sequence");
                dyTree2.set("sequence", seq);
                dyTree.set("sequence", seq2);
                SaveServiceHelper.save(dyTree.getDataEntityType(), new Object[]{dyTree, dyTree2});
                ((TreeView) this.getControl("catalog")).deleteAllNodes();
                this.initTree();
                TreeNode node = new TreeNode(parentId, id, dyTree.getString("name"));
                ((TreeView) this.getControl("catalog")).focusNode(node);
                logParam.buildOpResult(OperationResult.SUCCESS);
            } catch (Exception e) {
                logParam.buildOpResult(OperationResult.FAILURE);
                throw e;
            } finally {
                AnalysisOpLogHelper.writeOperationLog(logParam);
            }
        } else {
            // No top-level catalog with a larger sequence means it is already last.
            this.getView().showTipNotification(ResManager.loadKDString("该分类已是当前父节点的最底层，不能下移。", "AbsPivotPlugin_8", "epm-far-formplugin", new Object[0]));
        }
    }


    protected int getDSeq(long id, String formId) {
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", id)};
        DynamicObjectCollection dcs = QueryServiceHelper
                .query(this.getClass().getName(), formId, "sequence", filters, "sequence");
        // Only a single matching row gives its sequence; no match, or more than one, returns 1.
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getInt("sequence");
        } else {
            return 1;
        }

    }

    @Override
    protected Map<String, List<Map<String, String>>> getDimMap() {
        Object params = this.getShowCustomParams();//查询公式内容
        Map<String, List<Map<String, String>>> tempDimMap = ((DataFormula) params).getDimParams();
        // Keys are converted to upper case so they match the expression keys, which is why
        // only-analysis mode reads its members through this method.
        Map<String, List<Map<String, String>>> dimMap = PivotServiceHelper.keyTransferUpper(tempDimMap);//拼接时，key转换为大写，多语言解析
        return dimMap;
    }

    @Override
    protected Object getShowCustomParams() {
        // The current scheme's "dataparams" JSON is parsed into a DataFormula; an empty column
        // gives a new empty DataFormula instead of null.
        DynamicObject dy = QueryServiceHelper.queryOne("far_pivot_scheme", "number,name,dataparams",
                new QFilter[]{new QFilter("id", "=",this.getCurSchemeId())});
        DataFormula dataParams = JSONObject.parseObject(dy.getString("dataparams"), DataFormula.class);
        return Objects.isNull(dataParams) ? new DataFormula() : dataParams;
    }

    /**
     * @param isAddNew 是否新增
     */
    public void openPop(boolean isAddNew) {
        // Editing needs an existing pop-up dataset; creating a new one skips both checks.
        if (!isAddNew && !this.checkPopDataSet(true)) {
            return;
        }
        if (!isAddNew) {
            DynamicObject dy = BusinessDataServiceHelper.loadSingle("far_pivot_scheme", "dataparams",
                    new QFilter[]{new QFilter("id", "=", this.getCurSchemeId())});
            if (dy != null) {
                DataFormula dataparams = JSONObject.parseObject(dy.getString("dataparams"), DataFormula.class);
                // Only a formula marked allowEdit can be edited. savePopDto sets that mark when it
                // creates the formula.
                if (dataparams == null || !dataparams.isAllowEdit()) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅支持弹出式数据集编辑。", "AbsPivotPlugin_20", "epm-far-formplugin", new Object[0]));
                    return;
                }
            }
        }
        if (this.checkModel() && this.checkScheme(true)) {
            FormShowParameter pivotPopForm = PivotServiceHelper.getPivotPopForm(this.getCurModelId(), this.getCurSchemeId(), this.isFAR());
            // The dialog result is handled in closedCallBack under "POPDATASET_CALLBACK", which
            // saves the returned DTO.
            pivotPopForm.setCloseCallBack(new CloseCallBack(this, "POPDATASET_CALLBACK"));
            this.getView().showForm(pivotPopForm);
        }
    }

    public void delPivotPop() {
        if (this.checkModel() && this.checkScheme(true) && this.checkPopDataSet(true)) {
            DynamicObject dy = BusinessDataServiceHelper.loadSingle("far_pivot_scheme", "pivotfields,congfigfields,dataparams",
                    new QFilter[]{new QFilter("id", "=", this.getCurSchemeId())});
            if (dy == null) {
                return;
            }
            // The pop-up formula and the saved layout and config are cleared together, so the
            // removed dataset's field layout is not kept.
            dy.set("dataparams", null);
            dy.set("pivotfields", null);
            dy.set("congfigfields", null);
            SaveServiceHelper.save(dy.getDataEntityType(), new Object[]{dy});
        }
    }

    public void savePopDto(DatasetDto dto) {
        if (dto == null) {
            return;
        }
        // A null DTO, or failed checks, stops here before anything is loaded.
        if (!this.checkModel() && !this.checkScheme(true)) {
            return;
        }
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("far_pivot_scheme", "pivotfields,congfigfields,dataset,dims,dataparams",
                new QFilter[]{new QFilter("id", "=", this.getCurSchemeId())});
        if (dy != null) {
            DataFormula dataparams = JSONObject.parseObject(dy.getString("dataparams"), DataFormula.class);
            // An existing formula keeps its other settings and only replaces its DTO. A new
            // formula is marked allowEdit, which later lets openPop edit it.
            if (dataparams != null) {
                dataparams.setDatasetDto(dto);
            } else {
                dataparams = new DataFormula();
                dataparams.setAllowEdit(true);
                dataparams.setDatasetDto(dto);
            }
            dy.set("dataparams", JSONObject.toJSONString(dataparams));
            // The global dataset, dims and old layout are cleared, because the pop-up formula now
            // defines the columns.
            dy.set("dataset", null);
            dy.set("dims", null);
            dy.set("pivotfields", null);
            dy.set("congfigfields", null);
            SaveServiceHelper.save(new DynamicObject[]{dy});
        }
        // Cached members belonged to the earlier dataset, so they are dropped and cannot be
        // applied to the new one.
        getView().getPageCache().remove("dimsMember");
    }

    private void deleteCatalogNode() {
        AnalysisOpLogParam logParam = null;
        try {
            // isOk shows its own tip when deletion is not allowed, and in that case nothing is
            // deleted or logged.
            if (this.isOk()) {
                Map<String, Object> focusNode = PivotTreeHelper.getCurTreeNode(this);
                String catalogId = focusNode.get("id").toString();
                DynamicObject dyTree = BusinessDataReader
                        .loadSingle(LongUtil.toLong(catalogId), EntityMetadataCache.getDataEntityType("far_pivotcatalog"));
                logParam = PivotLogHelper.getCatalogTreeSingleLogParam(dyTree, this.getAppType(), this);
                logParam.buildOpName(OperationName.DELETE_SCHEME_CATALOG);
                int delete = DeleteServiceHelper
                        .delete("far_pivotcatalog", new QFilter[]{new QFilter("id", "=", Long.parseLong(catalogId))});
                // A delete count above zero means the catalog row is gone; the tree is then
                // rebuilt, and initTree focuses the root because the node no longer exists.
                if (delete > 0) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AbstractTemplateTreePlugin_7", "epm-far-formplugin", new Object[0]));
                    this.refreshTreeView();
                    logParam.buildOpResult(OperationResult.SUCCESS);
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除失败。", "AbsPivotPlugin_9", "epm-far-formplugin", new Object[0]));
                    logParam.buildOpResult(OperationResult.FAILURE);
                }
                AnalysisOpLogHelper.writeOperationLog(logParam);
            }
        } catch (Exception e) {
            // The log is written on an exception only if it was already created, that is, once the
            // catalog had been loaded.
            if (Objects.nonNull(logParam)) {
                logParam.buildOpResult(OperationResult.FAILURE);
                AnalysisOpLogHelper.writeOperationLog(logParam);
            }
            throw e;
        }

    }

    /**
     * Checks in order: a node is focused, it is not the root, its number is not "default", the
     * model keeps at least one other catalog, and no scheme of the model uses it. The first check
     * that fails shows a tip and returns false.
     */
    private boolean isOk() {
        Map<String, Object> focusNode = PivotTreeHelper.getCurTreeNode(this);
        if (Objects.isNull(focusNode)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择分类节点。", "AbsPivotPlugin_10", "epm-far-formplugin", new Object[0]));
            return false;
        }
        String catalogId = focusNode.get("id").toString();
        if (catalogId.equals(this.getPageCache().get("headnodeid"))) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不允许删除。", "AbsPivotPlugin_11", "epm-far-formplugin", new Object[0]));
            return false;
        }
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(catalogId, "far_pivotcatalog", "number");
        if (Objects.nonNull(dy) && StringUtils.equals(dy.getString("number"), "default")) {
            this.getView().showTipNotification(ResManager.loadKDString("默认分析分类不允许删除。", "AbsPivotPlugin_13", "epm-far-formplugin", new Object[0]));
            return false;
        }
        long modelId = getModelId();
        QFilter filter = new QFilter("model", "=", Objects.nonNull(modelId) ? modelId : 0);
        // Catalogs of the whole model are counted; a count of 1 means this is the last one, so it
        // must stay.
        int count = QueryServiceHelper.queryOne("far_pivotcatalog", "count(id) num", new QFilter[]{filter}).getInt("num");
        if (count == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("至少保留一个分类。", "AbsPivotPlugin_1", "epm-far-formplugin", new Object[0]));
            return false;
        }
        //当前分类下方案时不可删除
        boolean catalog = QueryServiceHelper.exists("far_pivot_scheme", new QFilter[]{new QFilter("model", "=", modelId)
                .and("catalog", "=", Long.parseLong(catalogId))});
        if (catalog) {
            this.getView().showTipNotification(ResManager.loadKDString("当前分类下存在方案，无法删除当前分类节点。", "AbsPivotPlugin_2", "epm-far-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    protected void treeClickCatalog() {
        // A catalog click resets the status, clears the dataset and scheme values and collapses
        // the parameter panel.
        this.resetStatus(true);
        this.clearDatasetAndScheme();
        this.collapseParamFlex(false);
    }

    private void openPopConfirm() {
        // A Yes answer comes back to confirmCallBack as "btn_newpop" and opens a new pop-up
        // dataset with openPop(true).
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_newpop");
        this.getView().showConfirm(ResManager.loadKDString("新增弹出式数据集后会覆盖全局数据集，删除后才可以重新选择全局数据集。", "AbsPivotPlugin_18", "epm-far-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, confirmCallBacks);
    }

    private void delPopConfirm() {
        // A Yes answer comes back as "btn_delpop", which deletes the pop-up formula and reloads
        // the scheme.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_delpop");
        this.getView().showConfirm(ResManager.loadKDString("删除当前方案弹出式数据集后无法找回，确定要删除该数据集吗？", "AbsPivotPlugin_19", "epm-far-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, confirmCallBacks);
    }

    /**
     * 是否无维度数据源
     * @param datasetDto
     * @return
     */
    protected boolean isNoDimensional(DatasetDto datasetDto) {
        // A null DTO counts as dimensional, so getDataSetRes still runs its member checks for it.
        if (Objects.isNull(datasetDto)) {
            return false;
        }
        String dataSrcType = datasetDto.getDataSrcType();
        // ISC metadata, CSV and voucher sources have no dimension members, so getDataSetRes skips
        // the member and complete-parameter checks for them.
        if (DataSrcTypeEnum.ISC_METADATA.getType().equals(dataSrcType) ||
                DataSrcTypeEnum.CSV.getType().equals(dataSrcType) ||
                DataSrcTypeEnum.EPM_VOUCHER.getType().equals(dataSrcType)) {
            return true;
        }
        return false;
    }
}
