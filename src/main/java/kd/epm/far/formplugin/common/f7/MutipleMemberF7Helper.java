/*
 * Builds a dynamic area of dimension member pickers, one per dimension description, and keeps
 * those descriptions as a JSON list in the page cache that every other method reads, changes and
 * writes back. Multi-select dimensions get text fields holding the comma-joined names of the
 * chosen ranges, while single-select dimensions get basedata pickers holding a member id.
 * createDimensionPage must run first. onGetControl then supplies the live controls, showMultiF7
 * opens the multi-select dialog, and setMemberReturnData or setMemberNum store what the dialog
 * returns. getRealMutilF7DimsionInfos reconciles the cached selection with what the fields hold
 * now, and resetEmpty and clearMultiDimInfoByF7Sign empty it.
 */
package kd.epm.far.formplugin.common.f7;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.control.Area;
import kd.epm.far.business.common.control.BaseEditElement;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.control.Page;
import kd.epm.far.business.common.control.TextEditElement;
import kd.epm.far.business.common.f7.base.IF7Operator;
import kd.epm.far.business.common.f7.base.MutilF7DimsionUtils;
import kd.epm.far.business.common.f7.dto.F7QueryExtend;
import kd.epm.far.business.common.f7.dto.MutilF7DimsionInfo;
import kd.epm.far.business.common.f7.dto.MutilF7MemberInfo;
import kd.epm.far.business.common.f7.dto.MutilF7MemberResult;
import kd.epm.far.business.common.helper.ElementHelper;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimMemberRange;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.common.helper.F7PluginHelper;

public class MutipleMemberF7Helper {

    /**
     * Used only by resetEmpty, to log a field that could not be cleared.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(MutipleMemberF7Helper.class);

    /**
     * Page cache key for the JSON list of MutilF7DimsionInfo. createDimensionPage and
     * saveMutilF7DimsionInfos write it, and getMutilF7DimsionInfos reads it.
     */
    public final static String KEY_MUTILF7DIMSIONINFO_DATA = "key_mutilf7dimsioninfo_data";

    /**
     * Page cache key for the dimension number whose multi-select dialog showMultiF7 opened last.
     * setMemberNum reads it to know which dimension the returned selection belongs to.
     */
    public final static String KEY_MUTILF7SEELCT_DIMNUMBER = "key_mutilf7seelct_dimnumber";

    /**
     * Close-callback action id given to the multi-member dialog.
     */
    public final static String SELECT_MEMBER_CLOSE = "select_member_close";

    /**
     * Joins the range names into a multi-select text field. getRealMutilF7DimsionInfos splits the
     * text back on the same character.
     */
    public final static String MUTIL_SPLIT_CHAR = ",";

    /**
     * Chooses the layout in createDimensionPage: General places each element by its position
     * index, and ReportList applies list styles. The numeric type is not read in this class.
     */
    public enum PageEnum {
        General(0), ReportList(1);

        public int type = 0;

        PageEnum(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Adds one element per description, in list order, to a single area keyed by contorlId. It
     * then sets the page on the view, updates it and caches the descriptions. An empty list gives
     * an empty area and caches an empty JSON array.
     */
    public static void createDimensionPage(AbstractFormPlugin plugin, DynamicPage iPage, String contorlId,
                                           List<MutilF7DimsionInfo> dimsionInfos, PageEnum pageEnum) {

        Area area = new Area(contorlId);
        Page page = new Page();
        int index = 1;
        for (MutilF7DimsionInfo dimsionInfo : dimsionInfos) {
            String dimName = dimsionInfo.getDimensionInfo().getName();

            String entityName = dimsionInfo.getDimensionInfo().getEntityName();

            // A multi-select dimension holds free text (the joined range names), so it gets a text
            // element. A single-select one gets a basedata element bound to the dimension's
            // entity.
            if (dimsionInfo.isMutil()) {
                TextEditElement baseEdit = new TextEditElement(dimName, dimsionInfo.getF7Sgin(), entityName);
                baseEdit.setMustInput(dimsionInfo.isMustInput());
                if (pageEnum == PageEnum.General) {
                    ElementHelper.buildF7StyleForGenrate(baseEdit, index);
                } else {
                    ElementHelper.buildF7StyleListForMutil(baseEdit);
                }
                area.addElement(baseEdit);
            } else {
                BaseEditElement baseEdit = new BaseEditElement(dimName, dimsionInfo.getF7Sgin(), entityName);
                baseEdit.setMustInput(dimsionInfo.isMustInput());
                if (pageEnum == PageEnum.General) {
                    ElementHelper.buildF7StyleForGenrate(baseEdit, index);
                } else {
                    ElementHelper.buildF7StyleList(baseEdit);
                }
                area.addElement(baseEdit);
            }

            // The index grows for every dimension, multi or single, so the third description is
            // styled with index 3.
            index++;
        }

        page.addArea(area);
        iPage.setPage(plugin.getView(), page);
        page.updatePage(plugin.getView());
        // Caching happens last. Every later lookup by F7 sign or dimension number depends on this
        // list.
        plugin.getPageCache().put(KEY_MUTILF7DIMSIONINFO_DATA, JSON.toJSONString(dimsionInfos));
    }

    /**
     * A null list is stored as an empty one, so the cache always holds a JSON array.
     */
    public static void saveMutilF7DimsionInfos(AbstractFormPlugin plugin, List<MutilF7DimsionInfo> dimsionInfos) {
        if (dimsionInfos == null) {
            dimsionInfos = new ArrayList<>(100);
        }
        plugin.getPageCache().put(KEY_MUTILF7DIMSIONINFO_DATA, JSON.toJSONString(dimsionInfos));
    }

    /**
     * Each call deserializes a new list. Changes to the returned objects are lost unless they are
     * passed back to saveMutilF7DimsionInfos. A missing or empty cache entry yields an empty list.
     */
    public static List<MutilF7DimsionInfo> getMutilF7DimsionInfos(AbstractFormPlugin plugin) {
        List<MutilF7DimsionInfo> dimsionInfos = new ArrayList<>(100);
        String dataStr = plugin.getPageCache().get(KEY_MUTILF7DIMSIONINFO_DATA);
        if (StringUtils.isEmpty(dataStr)) {
            return dimsionInfos;
        }
        dimsionInfos = JSON.parseArray(dataStr, MutilF7DimsionInfo.class);
        return dimsionInfos;
    }

    /**
     * Supplies the control object for a dynamic field key. It returns without setting one when the
     * view has no page, the key is not an element of it, or no cached description has that F7
     * sign. Multi-select fields get a plain TextEdit with the plugin registered as click listener.
     * Single-select fields get a single-member F7 built through the model strategy.
     */
    public static void onGetControl(AbstractFormPlugin plugin, IFormView view, BeforeF7SelectListener beforeF7SelectListener, IDataModel dataModel,
                                    DynamicPage page, OnGetControlArgs e, Long dmModelId, String callBackClassName,String dataset) {
        if (page.getPage(view) != null) {
            Element element = page.getPage(view).findElementBySign(e.getKey());
            if (element == null) {
                return;
            }

            String f7sign = e.getKey();
            MutilF7DimsionInfo find = findMultiDimInfoByF7Sign(plugin, f7sign);
            if (find == null) {
                return;
            }
            if (find.isMutil()) {
                TextEdit edit = new TextEdit();
                edit.setKey(e.getKey());
                edit.setModel(dataModel);
                edit.setView(view);
                edit.addClickListener(plugin);
                e.setControl(edit);
            } else {

                // Uses the reconciled descriptions rather than the raw cache, so the custom data
                // below reflects the values the fields hold now.
                List<MutilF7DimsionInfo> mutilF7DimsionInfos = getRealMutilF7DimsionInfos(plugin, dataModel,dmModelId);
                F7QueryExtend f7QueryExtend = getBcmCustomData(mutilF7DimsionInfos,f7sign);

                BasedataEdit f7 =   new ModelStrategyEx(dmModelId).getDimensionF7().createSingleMemberF7(view, beforeF7SelectListener, find.getDimensionInfo(),
                        f7sign, callBackClassName,false,dataset,f7QueryExtend);
                e.setControl(f7);
            }
        }
    }

    /**
     * Fills yearNum, yearId, periodId and sceneId from the first member of the year, period and
     * scenario dimensions. It does so only when the requested sign is the entity dimension's
     * picker and all three have at least one member; otherwise the custom data is an empty map.
     * Example: with year, period and scenario first members of ids 10, 20 and 30, the entity
     * picker gets yearId 10, periodId 20 and sceneId 30, and any other picker gets an empty map.
     */
    protected static F7QueryExtend getBcmCustomData(List<MutilF7DimsionInfo> mutilF7DimsionInfos,String f7sign) {
        F7QueryExtend queryExtend = new F7QueryExtend();
        Map<String,Object> customData = new LinkedHashMap<>(3);
        MutilF7DimsionInfo entity =  MutilF7DimsionUtils.findMultiDimInfoByDimNumber(mutilF7DimsionInfos,"entity");//单据组织
        MutilF7DimsionInfo year = MutilF7DimsionUtils.findMultiDimInfoByDimNumber(mutilF7DimsionInfos,"year");
        MutilF7DimsionInfo period = MutilF7DimsionUtils.findMultiDimInfoByDimNumber(mutilF7DimsionInfos,"period");
        MutilF7DimsionInfo scenario = MutilF7DimsionUtils.findMultiDimInfoByDimNumber(mutilF7DimsionInfos,"scenario");
         //设置单据组织
        if(entity!=null && year!=null && period!=null && scenario!=null
                && entity.getF7Sgin().equalsIgnoreCase(f7sign)  && year.getMemberInfos().size()>0
                && period.getMemberInfos().size()>0&& scenario.getMemberInfos().size()>0){
            customData = new LinkedHashMap<>(3);
            customData.put("yearNum",year.getMemberInfos().get(0).getNumber() );
            customData.put("yearId",year.getMemberInfos().get(0).getId() );
            customData.put("periodId",period.getMemberInfos().get(0).getId() );
            customData.put("sceneId",scenario.getMemberInfos().get(0).getId() );
        }
        queryExtend.setCustomData(customData);
        return queryExtend;
    }

    /**
     * Restricts the picker's rows to the current model and to the field's dimension. When the sign
     * has no cached description, dimId stays 0 and the dimension condition uses 0. The event
     * source is cast both to BasedataEdit and to IF7Operator, so it must implement both.
     */
    public static void createBeforeF7Select(AbstractFormPlugin plugin, BeforeF7SelectEvent beforeF7SelectEvent, Long dmModelId, List<QFilter> newFilters) {
        ModelInfo modelInfo =new ModelStrategyEx(dmModelId).getModel().getModelInfo();
        String f7Sign = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        MutilF7DimsionInfo find = findMultiDimInfoByF7Sign(plugin, f7Sign);
        Long dimId = 0L;
        if (find != null) {
            dimId = find.getDimensionInfo().getId();
        }
        QFilter qFilter = new QFilter("model", "=", modelInfo.getModelId());
        qFilter.and("dimension", "=", dimId);
        ((IF7Operator) beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);

        // The model and dimension filter always comes first. Any extra filters from newFilters
        // follow it.
        List<QFilter> filterList = new ArrayList<>(1);
        filterList.add(qFilter);
        if (newFilters != null && newFilters.size() > 0) {
            filterList.addAll(newFilters);
        }
        beforeF7SelectEvent.setCustomQFilters(filterList);
    }

    /**
     * Looks up the dimension by number among the reconciled descriptions and does nothing if it is
     * absent. The dialog is pre-filled with the dimension's current members, and isShowRange is
     * passed through to it.
     */
    public static void showMultiF7(AbstractFormPlugin plugin, Long dmModelId, String dimNumber, boolean isShowRange,String ebDataSet) {

        List<MutilF7DimsionInfo> mutilF7DimsionInfos = getRealMutilF7DimsionInfos(plugin, plugin.getView().getModel(),dmModelId);
        MutilF7DimsionInfo find = MutilF7DimsionUtils.findMultiDimInfoByDimNumber(mutilF7DimsionInfos,dimNumber);
        if (find == null) {
            return;
        }
        F7QueryExtend f7QueryExtend = getBcmCustomData(mutilF7DimsionInfos,find.getF7Sgin());
        // Stored before the dialog opens, because setMemberNum has only this cache entry to tell
        // which dimension the closing dialog served.
        plugin.getPageCache().put(KEY_MUTILF7SEELCT_DIMNUMBER, dimNumber);
        new ModelStrategyEx(dmModelId).getDimensionF7().createMultiMemberF7(plugin.getView() , find.getDimensionInfo(), SELECT_MEMBER_CLOSE,
                plugin.getPluginName(), find.getMemberInfos(),ebDataSet,isShowRange,true,f7QueryExtend);
    }

    /**
     * Handles a picker's returned data, dispatching on the multi flag. For a single-select field,
     * the returned data is converted to one member, and its id is written to the field. The member
     * is also recorded as a temp member, so getRealMutilF7DimsionInfos can restore its viewId
     * later. If the conversion yields null, the field is left unchanged.
     */
    public static void setMemberReturnData(AbstractFormPlugin plugin, IDataModel dataModel, String f7Sign, Long dmModelId,String ebDataset, Object returnData) {
        List<MutilF7DimsionInfo> mutilF7DimsionInfos = getMutilF7DimsionInfos(plugin);
        MutilF7DimsionInfo f7DimsionInfo = MutilF7DimsionUtils.findMultiDimInfoByF7Sgin(mutilF7DimsionInfos,f7Sign);

        if (f7DimsionInfo == null) {
            return;
        }
        if (f7DimsionInfo.isMutil()) {
            setMemberNum(plugin, dataModel, dmModelId,ebDataset, returnData);
        } else {
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
            DimMemberInfo dimMemberInfo = modelStrategyEx.getDimensionF7().singleClosedCallBack(returnData);
            if (dimMemberInfo != null) {
                dataModel.setValue(f7DimsionInfo.getF7Sgin(), dimMemberInfo.getId());
                plugin.getView().updateView(f7Sign);
                F7PluginHelper.addTempMember(plugin, f7Sign, dimMemberInfo);
            }
        }
    }

    /**
     * Stores a multi-select result for the dimension saved by showMultiF7. It returns early on
     * null data, a missing cached dimension number or an unknown dimension. The selection is
     * resolved into ranges. Each range contributes its display name to the field text and every
     * expanded member, tagged with that range's source id and name, to the not-range list.
     * Example: two ranges named A and B give the text "A,B".
     */
    public static void setMemberNum(AbstractFormPlugin plugin, IDataModel dataModel, Long dmModelId, String ebDataset,Object returnData) {
        if (returnData == null) {
            return;
        }

        String dimNumber = plugin.getPageCache().get(KEY_MUTILF7SEELCT_DIMNUMBER);

        if (StringUtils.isEmpty(dimNumber)) {
            return;
        }
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        MutilF7MemberResult mutilF7MemberResult = modelStrategyEx.getDimensionF7().getMutilF7MemberList(plugin, returnData);
        List<MutilF7DimsionInfo> mutilF7DimsionInfos = getMutilF7DimsionInfos(plugin);
        MutilF7DimsionInfo f7DimsionInfo =  MutilF7DimsionUtils.findMultiDimInfoByDimNumber(mutilF7DimsionInfos,dimNumber);
        if(f7DimsionInfo==null){
            return;
        }
        List<String> memberNames = new ArrayList<>(mutilF7MemberResult.getMemberInfos().size());
        List<MutilF7MemberInfo> mutilF7MemberInfos = new ArrayList<>(100);

        //成员范围
        List<DimMemberRange> memberRanges =   modelStrategyEx.getDimMember().getMemberRanges(f7DimsionInfo.getDimensionInfo(),mutilF7MemberResult.getMemberInfos(),ebDataset);
        for (DimMemberRange memberRange : memberRanges) {

            String memeberName =  modelStrategyEx.getDimMember().getRangeName(memberRange.getSource());
            for (DimMemberInfo memberInfo : memberRange.getMemberInfos()) {
                MutilF7MemberInfo mutilF7MemberInfo = new MutilF7MemberInfo();
                mutilF7MemberInfo.setMember(memberInfo);
                mutilF7MemberInfo.setSouceMemeberId(memberRange.getSource().getId());
                mutilF7MemberInfo.setSouceMemeberName(memeberName);
                mutilF7MemberInfos.add(mutilF7MemberInfo);
            }
            memberNames.add(memeberName);
        }
        // The not-range list holds the expanded members, while memberInfos keeps the selected
        // sources as the dialog returned them. Both are saved to the cache before the field text
        // is set.
        f7DimsionInfo.setNotRangeMemberInfos(mutilF7MemberInfos);
        f7DimsionInfo.setMemberInfos(mutilF7MemberResult.getMemberInfos());
        saveMutilF7DimsionInfos(plugin, mutilF7DimsionInfos);
        dataModel.setValue(f7DimsionInfo.getF7Sgin(), String.join(MUTIL_SPLIT_CHAR, memberNames));
    }

    /**
     * Does the same as setMemberReturnData, but with a member list already at hand instead of
     * dialog output. A null or empty list does nothing. The description is matched by F7 sign
     * ignoring case, and a single-select field takes only the first member of the list.
     */
    public static void setMemberReturnDataForDafault(AbstractFormPlugin plugin, IDataModel dataModel, String f7Sign, Long dmModelId,String ebDataset,List<DimMemberInfo> memberInfos){
        if(memberInfos==null || memberInfos.size()==0){
            return;
        }
        List<MutilF7DimsionInfo> mutilF7DimsionInfos = getMutilF7DimsionInfos(plugin);

        MutilF7DimsionInfo f7DimsionInfo =  mutilF7DimsionInfos.stream().filter(m -> f7Sign.equalsIgnoreCase(m.getF7Sgin()))
                .findFirst().orElse(null);
        if(f7DimsionInfo==null){
            return;
        }
        if (f7DimsionInfo.isMutil()) {
            setMemberNumForDafault(plugin, dataModel, dmModelId,ebDataset,f7Sign,memberInfos);
        } else {
            DimMemberInfo dimMemberInfo = memberInfos.get(0);
            if (dimMemberInfo != null) {
                dataModel.setValue(f7DimsionInfo.getF7Sgin(), dimMemberInfo.getId());
                plugin.getView().updateView(f7Sign);
                F7PluginHelper.addTempMember(plugin, f7Sign, dimMemberInfo);
            }
        }
    }

    /**
     * Mirrors setMemberNum, but it finds the dimension by F7 sign instead of by the cached
     * dimension number, so it does not need showMultiF7 to have run. The given members become both
     * the range sources and the stored memberInfos.
     */
    public static void setMemberNumForDafault(AbstractFormPlugin plugin, IDataModel dataModel, Long dmModelId, String ebDataset,String f7Sign,List<DimMemberInfo> memberInfos){

        if(memberInfos==null || memberInfos.size()==0){
            return;
        }

        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        List<MutilF7DimsionInfo> mutilF7DimsionInfos = getMutilF7DimsionInfos(plugin);
        MutilF7DimsionInfo f7DimsionInfo = mutilF7DimsionInfos.stream().filter(m -> f7Sign.equalsIgnoreCase(m.getF7Sgin()))
                .findFirst().orElse(null);
        if(f7DimsionInfo==null){
            return;
        }
        List<String> memberNames = new ArrayList<>(memberInfos.size());
        List<MutilF7MemberInfo> mutilF7MemberInfos = new ArrayList<>(100);

        //成员范围
        List<DimMemberRange> memberRanges =   modelStrategyEx.getDimMember().getMemberRanges(f7DimsionInfo.getDimensionInfo(),memberInfos,ebDataset);
        for (DimMemberRange memberRange : memberRanges) {

            String memeberName =  modelStrategyEx.getDimMember().getRangeName(memberRange.getSource());
            for (DimMemberInfo memberInfo : memberRange.getMemberInfos()) {
                MutilF7MemberInfo mutilF7MemberInfo = new MutilF7MemberInfo();
                mutilF7MemberInfo.setMember(memberInfo);
                mutilF7MemberInfo.setSouceMemeberId(memberRange.getSource().getId());
                mutilF7MemberInfo.setSouceMemeberName(memeberName);
                mutilF7MemberInfos.add(mutilF7MemberInfo);
            }
            memberNames.add(memeberName);
        }
        f7DimsionInfo.setNotRangeMemberInfos(mutilF7MemberInfos);
        f7DimsionInfo.setMemberInfos(memberInfos);
        saveMutilF7DimsionInfos(plugin, mutilF7DimsionInfos);
        dataModel.setValue(f7DimsionInfo.getF7Sgin(), String.join(MUTIL_SPLIT_CHAR, memberNames));
    }

    //根据f7标识查询维度
    public static MutilF7DimsionInfo findMultiDimInfoByF7Sign(AbstractFormPlugin plugin, String f7sign) {
        List<MutilF7DimsionInfo> mutilF7DimsionInfos = getMutilF7DimsionInfos(plugin);
        MutilF7DimsionInfo find = mutilF7DimsionInfos.stream().filter(m -> f7sign.equalsIgnoreCase(m.getF7Sgin()))
                .findFirst().orElse(null);
        return find;
    }

    //实际的MutilF7DimsionInfos
    public static List<MutilF7DimsionInfo> getRealMutilF7DimsionInfos(AbstractFormPlugin plugin, IDataModel dataModel,Long dmModelId) {
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        Map<String, DimMemberInfo> tempMemberMap = F7PluginHelper.getTempMemberMap(plugin);
        List<MutilF7DimsionInfo> mutilF7DimsionInfos = getMutilF7DimsionInfos(plugin);
        for (MutilF7DimsionInfo mutilF7DimsionInfo : mutilF7DimsionInfos) {
            if (mutilF7DimsionInfo.isMutil()) {
                Object memberObject = dataModel.getValue(mutilF7DimsionInfo.getF7Sgin());
                if (memberObject instanceof String) {
                    // Splitting an empty text yields one empty entry, so no range name matches and
                    // the selection becomes empty.
                    List<String> txtStrs = Arrays.stream(memberObject.toString().split(MUTIL_SPLIT_CHAR)).collect(Collectors.toList());
                    //排除手动修改的
                    List<DimMemberInfo> sourceMembers = new ArrayList<>(mutilF7DimsionInfo.getMemberInfos().size());
                    for (DimMemberInfo source : mutilF7DimsionInfo.getMemberInfos()) {
                        // Each source's range name is checked against the split text entries with
                        // TypeUtils.containsIgnore.
                        if (TypeUtils.containsIgnore(txtStrs, modelStrategyEx.getDimMember().getRangeName(source))) {
                            sourceMembers.add(source);
                        }
                    }
                    List<MutilF7MemberInfo> mutilF7MemberInfos = new ArrayList<>(mutilF7DimsionInfo.getNotRangeMemberInfos().size());
                    //根据过滤的sourceMembers过滤一遍
                    for (DimMemberInfo source : sourceMembers) {
                        for (MutilF7MemberInfo mem : mutilF7DimsionInfo.getNotRangeMemberInfos()) {
                            if (mem.getSouceMemeberId().equals(source.getId())) {
                                mutilF7MemberInfos.add(mem);
                            }
                        }
                    }
                    mutilF7DimsionInfo.setNotRangeMemberInfos(mutilF7MemberInfos);
                    mutilF7DimsionInfo.setMemberInfos(sourceMembers);
                }

            } else {
                Object memberObject = dataModel.getValue(mutilF7DimsionInfo.getF7Sgin());
                if (memberObject instanceof DynamicObject) {
                    DynamicObject memberDy = (DynamicObject) memberObject;
                    if (memberDy == null) {
                        continue;
                    }
                    // A single-select field is rebuilt from the stored basedata object's id,
                    // number and name, so it reflects the current value even if it was set outside
                    // the picker callback.
                    DimMemberInfo memberInfo = new DimMemberInfo();
                    memberInfo.setId(memberDy.getLong("id"));
                    memberInfo.setNumber(memberDy.getString("number"));
                    memberInfo.setName(memberDy.getString("name"));
                    //补充临时字段
                    DimMemberInfo dimMemberInfoEx = tempMemberMap.get(mutilF7DimsionInfo.getF7Sgin());
                    // The viewId is copied only when the temp member recorded for this field has
                    // the same id. A temp member left by an earlier, different selection is
                    // ignored.
                    if (dimMemberInfoEx != null && dimMemberInfoEx.getId().equals(memberInfo.getId())) {
                        memberInfo.setViewId(dimMemberInfoEx.getViewId());
                    }

                    MutilF7MemberInfo mutilF7MemberInfo = new MutilF7MemberInfo();
                    mutilF7MemberInfo.setMember(memberInfo);
                    mutilF7MemberInfo.setSouceMemeberId(memberInfo.getId());
                    mutilF7MemberInfo.setSouceMemeberName(memberInfo.getName());

                    // A single member is its own source, so both lists hold that one member.
                    mutilF7DimsionInfo.setNotRangeMemberInfos(Collections.singletonList(mutilF7MemberInfo));
                    mutilF7DimsionInfo.setMemberInfos(Collections.singletonList(memberInfo));
                }
            }
        }
        return mutilF7DimsionInfos;
    }

    /**
     * Clears every field and its cached selection: text values become an empty string, other
     * non-null values become null, and fields already null are left alone. A failure on one field
     * is logged and the loop continues. Both member lists are emptied for every description
     * regardless, and the result is saved once at the end.
     */
    public static void resetEmpty(AbstractFormPlugin plugin, IDataModel dataModel) {
        List<MutilF7DimsionInfo> mutilF7DimsionInfos = getMutilF7DimsionInfos(plugin);
        for (MutilF7DimsionInfo mutilF7DimsionInfo : mutilF7DimsionInfos) {
            if (dataModel.getValue(mutilF7DimsionInfo.getF7Sgin()) != null) {
                try {
                    if (dataModel.getValue(mutilF7DimsionInfo.getF7Sgin()) instanceof String) {
                        dataModel.setValue(mutilF7DimsionInfo.getF7Sgin(), "");
                    } else {
                        dataModel.setValue(mutilF7DimsionInfo.getF7Sgin(), null);
                    }
                } catch (Exception ex) {
                    logger.error("fidm resetEmpty error", ex);
                }
            }
            mutilF7DimsionInfo.setNotRangeMemberInfos(new ArrayList<>(10));
            mutilF7DimsionInfo.setMemberInfos(new ArrayList<>(10));
        }
        saveMutilF7DimsionInfos(plugin, mutilF7DimsionInfos);
    }

    //根据f7标识清空多选维度的成员
    public static void clearMultiDimInfoByF7Sign(AbstractFormPlugin plugin, String f7sign) {
        List<MutilF7DimsionInfo> mutilF7DimsionInfos = getMutilF7DimsionInfos(plugin);
        MutilF7DimsionInfo find = mutilF7DimsionInfos.stream().filter(m -> f7sign.equalsIgnoreCase(m.getF7Sgin()))
                .findFirst().orElse(null);
        if (find != null && find.isMutil()) {
            find.setMemberInfos(new ArrayList<>(2));
            find.setNotRangeMemberInfos(new ArrayList<>(2));
            saveMutilF7DimsionInfos(plugin, mutilF7DimsionInfos);
        }
    }
}
