/*
 * Lets the user pick one member for each dimension a template uses before a report preview. On new
 * data it reads the preview parameter and caches the source model id, the model type, the template
 * dimension map and a number-to-id map. It then builds one dimension F7 per template dimension in
 * the flex panel, pre-selects each dimension's first given member and disables the read-only ones.
 * F7 controls are created on request in onGetControl, and selections come back through
 * closedCallBack. The preview button hands the parameter and the chosen members to the parent.
 */
package kd.epm.far.formplugin.disclosure.report;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.design.dto.PreviewFormParam;
import kd.epm.far.business.fidm.task.dto.PreviewTaskInput;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.common.helper.DmSingleF7ServiceHelper;
import kd.epm.far.formplugin.common.helper.F7PluginHelper;

public class ReportPreviewEditPlugin extends AbstractBaseDMFormPlugin implements DynamicPage {
    private static final String MODELTYPE = "modeltype";
    /**
     * Page-cache key for a JSON map from lower-case dimension number to dimension id;
     * closedCallBack uses its keys to recognise a dimension F7's action id.
     */
    private static final String DIMF7MAP = "dimf7map";
    /**
     * Page-cache key for the JSON map the dimension service returns for the template's dimension
     * ids; its keys drive page building and getMemberMap.
     */
    private static final String TEMPLATEDIMMAP = "templatedimmap";
    private static final String FLEXPANELAP = "flexpanelap";
    private WatchLogger log = BcmLogFactory.getWatchLogInstance(true,this.getClass());

    @Override
    public void registerListener(EventObject e) {
        // Only the preview button gets a click listener here; the F7 fields are served through
        // onGetControl and beforeF7Select.
        addClickListeners("btnpreview");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        PreviewFormParam formParam = getFormInputParam();
        // Without the preview parameter no F7s are built and nothing is written to the page cache.
        if (formParam == null) {
            return;
        }
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(formParam.getDmModelId());
        String modelType = modelStrategyEx.getModel().getModelInfo().getModelType();
        Long sourceModelId = modelStrategyEx.getModel().getModelInfo().getModelId();
        // Model id taken from the model info; onGetControl and beforeF7Select pass it to the F7
        // helpers.
        getPageCache().put("KEY_MODEL_ID", sourceModelId.toString());
        getPageCache().put(MODELTYPE, modelType);

        Map<String,DimMemberInfo> tempMemberMap = new HashMap<>(formParam.getDimensionInfos().size());
        Map<String, Long> dimF7Map = new HashMap<>(10);
        // 准备维度
        List<DimensionInfo> dimList = formParam.getDimensionInfos();
        // 过滤模板维度成员
        List<String> filterDimIdList = new ArrayList<>(dimList.size());
        // Numbers are lower-cased to match the field keys used elsewhere. Only the first member of
        // each dimension is kept as its default, and a dimension with no members gets no entry.
        for(DimensionInfo dim : dimList){
            dimF7Map.put(dim.getNumber().toLowerCase(), dim.getId());
            filterDimIdList.add(dim.getId().toString());
            if(dim.getMembers().size()>0){
                tempMemberMap.put(dim.getNumber().toLowerCase(),dim.getMembers().get(0));
            }
        }
        // The dimension service is asked only about these dimension ids; its result decides which
        // F7s the page builds.
        Map<String, Set<Long>> templateDimMap = modelStrategyEx.getDim().getDimDataMap(filterDimIdList);

        // Stored as JSON so getMemberMap and closedCallBack can read the maps back on later
        // events.
        getPageCache().put(TEMPLATEDIMMAP, SerializationUtils.toJsonString(templateDimMap));
        getPageCache().put(DIMF7MAP, SerializationUtils.toJsonString(dimF7Map));
        // The default members are kept by F7PluginHelper so that getMemberMap can copy their view
        // ids later.
        F7PluginHelper.setTempMemberMap(this,tempMemberMap);
        DmSingleF7ServiceHelper.createDimensionPage(this, this, FLEXPANELAP, templateDimMap);
        // Runs after the page is built; both methods skip any number that has no model property.
        setDefaultDimValue(dimList);
        setReadOnlyDim(formParam.getReadonlyDimension());
    }

    private void setDefaultDimValue(List<DimensionInfo> dimList) {
        if (dimList == null || dimList.size() == 0) {
            return;
        }
        for (DimensionInfo dim : dimList) {
            if (dim.getMembers().size() > 0) {
                // Uses the number as given, unlike the lower-cased keys elsewhere; a dimension
                // whose field is absent is skipped.
                if (this.getModel().getProperty(dim.getNumber()) != null) {
                    this.getModel().setValue(dim.getNumber(), dim.getMembers().get(0).getId());
                }
            }
        }
    }

    private void setReadOnlyDim(List<String> filterReadDimNumbers) {
        if (filterReadDimNumbers == null || filterReadDimNumbers.size() == 0) {
            return;
        }
        for (String number : filterReadDimNumbers) {
            try {
                // A failure for one dimension is logged together with the full list, and the loop
                // goes on to the next number.
                if (this.getModel().getProperty(number) != null) {
                    this.getView().setEnable(false, number.toLowerCase());
                }
            } catch (Exception ex) {
                log.error("setReadOnlyDim filterReadDimNumbers:" + JSON.toJSONString(filterReadDimNumbers), ex);
            }
        }
    }

    private PreviewFormParam getFormInputParam() {
        return DisclosureFormHelper
                .getFormInputParam(this.getView(),PreviewFormParam.class,true);

    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        // An F7 is built only for keys that match an element of the dynamic page.
        if (getPage(this.getView()) != null) {
            Element c = getPage(this.getView()).findElementBySign(e.getKey());
            if (c != null) {
                Long modeId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
                Map<String, Object> customData = new LinkedHashMap<>(2);
                // The entity F7 also gets the selected year and period, read without tips. If any
                // template dimension is still empty, getMemberMap returns null and customData
                // stays empty.
                if ("entity".equalsIgnoreCase(e.getKey())) {
                    Map<String, DimMemberInfo> memberMap = getMemberMap(false);
                    if (memberMap != null) {
                        DimMemberInfo yearMember = memberMap.get("year");
                        DimMemberInfo periodMember = memberMap.get("period");
                        if (yearMember != null && periodMember != null) {
                            customData.put("yearNum", yearMember.getNumber());
                            customData.put("yearId", yearMember.getId());
                            customData.put("periodId", periodMember.getId());
                        }
                    }
                }

                // Passes the cached model id, this class name, the template's ebdataset and the
                // custom data to the helper that creates the F7.
                BasedataEdit f7 = DmSingleF7ServiceHelper.createBaseDataEdit(this, modeId, e.getKey(), this.getClass().getName(),
                        getEBDataset(), customData);
                e.setControl(f7);
            }
        }

    }

    private String getEBDataset() {
        String ebDataset = "";

        PreviewFormParam formParam = getFormInputParam();
        if (formParam == null) {
            return ebDataset;
        }
        // Returns "" when there is no parameter, the template id is not a valid long, the template
        // is not found or its ebdataset is empty, so callers never get null.
        if (!LongUtil.isvalidLong(formParam.getTemplateId())){
            return ebDataset;
        }
        DynamicObject template = DisclosureTemplateHelper.getTemplate(formParam.getTemplateId());
        if (template != null) {
            ebDataset = template.getString("ebdataset");
        }
        if (StringUtils.isEmpty(ebDataset)) {
            ebDataset = "";
        }
        return ebDataset;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnpreview".equals(key)) {
            PreviewFormParam formParam = getFormInputParam();
            if (formParam == null) {
                return;
            }
            // The preview goes ahead only when every template dimension has a member; otherwise a
            // tip names the first empty one and the dialog stays open.
            Map<String, DimMemberInfo> memberMap = this.getMemberMap(true);
            if(memberMap == null){
                return;
            }
            PreviewTaskInput previewTaskParam =  new PreviewTaskInput();
            previewTaskParam.setFormParam(formParam);
            previewTaskParam.setMemberMap(memberMap);


            // The parent receives the form parameter together with the chosen members, keyed by
            // lower-case dimension number.
            returnDataToParent(previewTaskParam);
            this.getView().close();
        }
    }

    private Map<String, DimMemberInfo> getMemberMap(boolean showTips) {
        // Members recorded at load and updated by closedCallBack; here they only supply view ids.
        Map<String, DimMemberInfo> tempMemberMap = F7PluginHelper.getTempMemberMap(this);
        // 从缓存中读出模板使用的维度以及成员信息
        Map<String, Set<Long>> templateDimMap = SerializationUtils.fromJsonString(getPageCache().get(TEMPLATEDIMMAP), Map.class);
        // 处理维度成员对
        Map<String, DimMemberInfo> memberMap = new HashMap<>(16);
        for (String F7Key : templateDimMap.keySet()) {
            // 界面维度F7组件的key、维度number、维度name
            String[] F7Split = F7Key.split("/");
            String F7Number = F7Split[1];
            String F7Name = F7Split[2];
            // Stops at the first empty dimension and returns null for the whole map, so a partial
            // selection never reaches the caller.
            if (getModel().getValue(F7Number.toLowerCase()) == null) {
                if (showTips) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s不能为空。", "ReportPreviewEditPlugin_1",
                            "epm-far-formplugin", new Object[0]), F7Name));
                }
                return null;
            }
            DynamicObject memberDy = (DynamicObject) getModel().getValue(F7Number.toLowerCase());
            DimMemberInfo dimMemberInfo = DimensionUtils.convertToMemberInfo(memberDy);
            //查询是否有视图，如果有需要放到DimMemberInfo中
            DimMemberInfo dimMemberInfoEx = tempMemberMap.get(F7Number.toLowerCase());
            // The cached view id is copied only when the selected member is the cached one, so a
            // different member does not inherit another member's view.
            if (dimMemberInfoEx != null && dimMemberInfoEx.getId().equals(dimMemberInfo.getId())) {
                dimMemberInfo.setViewId(dimMemberInfoEx.getViewId());
            }
            memberMap.put(F7Number.toLowerCase(), dimMemberInfo);
        }
        return memberMap;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only action ids equal to a lower-case dimension number from the cached map are handled;
        // other callbacks are ignored here.
        Map<String, Long> f7DimMap = SerializationUtils.fromJsonString(getPageCache().get(DIMF7MAP), Map.class);

        if (f7DimMap.containsKey(actionId)) {
            // Converts the F7's return data using the strategy for getDMModelId; a null result
            // leaves the field unchanged.
            DimMemberInfo dimMemberInfo = new ModelStrategyEx(getDMModelId()).getDimensionF7().singleClosedCallBack(closedCallBackEvent.getReturnData());
            if (dimMemberInfo != null) {
                this.getModel().setValue(actionId, dimMemberInfo.getId());
                this.getView().updateView(actionId);

                //改写视图信息到缓存
                F7PluginHelper.addTempMember(this,actionId,dimMemberInfo);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // Uses the same cached model id as onGetControl, so the selector works against the model
        // the F7s were built for.
        Long modeId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        DmSingleF7ServiceHelper.createBeforeF7Select(this, beforeF7SelectEvent, modeId);
    }
}
