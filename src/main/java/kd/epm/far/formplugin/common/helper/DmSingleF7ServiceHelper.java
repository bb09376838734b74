/*
 * Builds a preview page of F7 edit controls from a template dimension map and sets the member
 * filters applied when such an F7 opens. Template map keys are slash-separated strings read by
 * position: dimension id, dimension number, dimension name and entity name. The page-cache entry
 * "dimf7map" maps an F7 control key to a dimension id. Both createBaseDataEdit and
 * createBeforeF7Select read that entry, so it must be cached before either runs. The selection
 * handlers put one QFilter on the F7 source and pass a list holding it, plus any extra conditions,
 * to the event.
 */
package kd.epm.far.formplugin.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.far.business.bcm.dto.BcmPermService;
import kd.epm.far.business.common.control.Area;
import kd.epm.far.business.common.control.BaseEditElement;
import kd.epm.far.business.common.control.Page;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.DmDimMemberEntityEnum;
import kd.epm.far.business.common.f7.base.IF7Operator;
import kd.epm.far.business.common.f7.dto.F7QueryExtend;
import kd.epm.far.business.common.helper.ElementHelper;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;

public class DmSingleF7ServiceHelper {


    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String RANGE = "range";

    /**
     * 根据维度成员生成预览
     */
    public static void createDimensionPage(AbstractBaseFormPlugin plugin, DynamicPage iPage, String contorlId, Map<String, Set<Long>> templateDimMap) {

        // All preview elements go into this one area, keyed by the control id, which becomes the
        // page's only area.
        Area area = new Area(contorlId);
        Page page = new Page();


        //维度
        int index = 1;
        for(Map.Entry<String, Set<Long>> entry : templateDimMap.entrySet()) {
            String dimKey = entry.getKey();

            // The key must have at least four parts, or reading index 3 throws; part 0 (the
            // dimension id) is not used here.
            String[] splitDimKey = dimKey.split("/");

            String dimNumber = splitDimKey[1];
            String dimName = splitDimKey[2];
            String entityName = splitDimKey[3];

            BaseEditElement baseEdit = new BaseEditElement(dimName, dimNumber, entityName);
            ElementHelper.buildF7StyleForPreview(baseEdit, index);
            index++;

            area.addElement(baseEdit);
        }

        page.addArea(area);

        // The page is attached to the dynamic page before updatePage pushes it to the view.
        iPage.setPage(plugin.getView(), page);

        page.updatePage(plugin.getView());
    }

    /**
     * 创建单成员F7基础数据类型控件
     */
    public static BasedataEdit createBaseDataEdit(AbstractBaseFormPlugin plugin, Long dmModelId, String f7Key, String callBackClassName, String dataset, Map<String, Object> customData) {
        // A control key missing from the cached map leaves dimId null, and that null is passed on
        // to the dimension lookup.
        Map<String, Long> f7DimMap = SerializationUtils.fromJsonString(plugin.getPageCache().get("dimf7map"), Map.class);
        Long dimId = f7DimMap.get(f7Key);
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        DimensionInfo dimensionInfo = DimensionUtils.getDimById(modelStrategyEx.getDim().getDimList(false), dimId);

        // The caller's customData is wrapped in an F7QueryExtend and passed to the single-member
        // F7 builder along with the looked-up dimension.
        return modelStrategyEx.getDimensionF7()
                .createSingleMemberF7(plugin.getView(), plugin, dimensionInfo, f7Key, callBackClassName, false, dataset, new F7QueryExtend(customData));
    }

    /**
     * 维度控件BeforeF7Select事件处理
     */
    public static void createBeforeF7Select(AbstractBaseFormPlugin plugin, BeforeF7SelectEvent beforeF7SelectEvent, Long modelId) {
        Map<String, Long> f7DimMap = SerializationUtils.fromJsonString(plugin.getPageCache().get("dimf7map"), Map.class);
        // The firing control's key is the lookup key into the cached control-to-dimension map.
        String dimKey = ((BasedataEdit)beforeF7SelectEvent.getSource()).getKey();

        Long dimId = f7DimMap.get(dimKey);
        // The same filter object is set as the control's custom filter and is also the first entry
        // of the event's filter list.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("dimension", "=", dimId );
        ((IF7Operator)beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);
        //customQFilter
        List<QFilter> filterList = new ArrayList<>(1);
        filterList.add(qFilter);
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
        // Only a model whose type matches CM gets the extra permission filter on member id.
        if(DisModelTypeEnum.CM.getType().equals(modelStrategyEx.getModel().getModelInfo().getModelType())){
            BcmPermService bcmPermService = new BcmPermService(modelId, dimId);
            QFilter permQFilter = bcmPermService.getPermQFilter("id");
            filterList.add(permQFilter);
        }
        beforeF7SelectEvent.setCustomQFilters(filterList);
    }
    /**
     * 期间、年度等维度控件BeforeF7Select事件特殊处理
     */
    public static void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent, Long modelid,
                               Map<String, Set<Long>> templateDimMap, Map<String, Long> f7DimMap ,
                               Object scenario , String dimKey) {

        // Opening the period F7 on a form that has a scenario control fails until a scenario is
        // chosen.
        if ("period".equals(dimKey) && f7DimMap.containsKey("scenario") && scenario == null) {
            //期间限制 情景不为空
            throw new KDBizException(ResManager.loadKDString("请先选择情景。",
                    "AnalysisSingleF7ServiceHelper_0",
                    "epm-far-formplugin", new Object[0]));
        }
        // 维度成员过滤
        Long dimId = 0L;
        QFilter qFilter = new QFilter("model", "=", modelid);

        for (Map.Entry<String, Set<Long>> templateDim : templateDimMap.entrySet()) {
            String templatMapKey = templateDim.getKey();

            String[] splitDimKey = templatMapKey.split("/");

            String dimNumber = splitDimKey[1];

            // Dimension numbers are compared ignoring case, and the break below means only the
            // first matching entry is used.
            if (!dimKey.equalsIgnoreCase(dimNumber)){
                continue;
            }
            dimId = LongUtil.toLong(splitDimKey[0]);

            // An empty member set adds no id condition, so every member of the dimension stays
            // selectable; a set {5, 7} limits the choice to ids 5 and 7.
            Set<Long> memberList = new HashSet<>();
            memberList.addAll(templateDim.getValue());
            if (memberList.size() != 0) {
                qFilter.and(new QFilter("id", "in", memberList));
            }
            qFilter.and(new QFilter("dimension", "=",dimId));
            break;
        }
        ((IF7Operator)beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);
        // 动态对象过滤
        List<QFilter> filterList = new ArrayList<>(1);
        filterList.add(qFilter);

        //BCM自定义条件
        // 年：过滤当前年、上一年；期间：过滤当前期、上一期
        if(DmDimMemberEntityEnum.BCM_YEAR.getNumber().equalsIgnoreCase(dimKey)){
            // The year and period F7s hide their relative members, matched by number, so only
            // concrete members can be picked.
            filterList.add(new QFilter("number","!=","LastYear").and(new QFilter("number","!=","CurrentYear")));
        }else if(DmDimMemberEntityEnum.BCM_PERIOD.getNumber().equalsIgnoreCase(dimKey)){
            filterList.add(new QFilter("number","!=","LastPeriod").and(new QFilter("number","!=","CurrentPeriod")));
        }

        // 数据权限过滤
        List<DimensionInfo> allDims = new ModelStrategyEx(modelid).getDim().getDimList();
        DimensionInfo dimensionInfo = DimensionUtils.getDimById(allDims,dimId);
        // Here the permission filter is added whenever the dimension is found, with no model-type
        // check as in createBeforeF7Select.
        if (dimensionInfo != null) {
            BcmPermService bcmPermService = new BcmPermService(modelid, dimId);
            QFilter filter = bcmPermService.getPermQFilter("id");
            filterList.add(filter);
        }
        beforeF7SelectEvent.setCustomQFilters(filterList);
    }


}
