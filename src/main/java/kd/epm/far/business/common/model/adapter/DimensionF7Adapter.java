/*
 * Builds the fields and modal list pickers that let a page pick members of one dimension of the
 * model, and turns what a picker hands back into DimMemberInfo. The create and open methods set up
 * a field filtered to the model and dimension and, when asked, open the member picker at once
 * through memberPicker, whose close callback sends the result to the named plug-in under the field
 * key. That plug-in then passes the returned data to singleClosedCallBack or getMutilF7MemberList,
 * which accept the picker's selected rows, a single row, or the consolidation picker's rows with
 * ranges.
 */
package kd.epm.far.business.common.model.adapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.far.business.common.f7.base.IF7Operator;
import kd.epm.far.business.common.f7.base.MemberF7Edit;
import kd.epm.far.business.common.f7.dto.F7QueryExtend;
import kd.epm.far.business.common.f7.dto.MutilF7MemberResult;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;

/**
 * The member pickers (F7) of a model's dimensions: they list the dimension's members (its member
 * entity, rows of the model and dimension).
 */
public class DimensionF7Adapter {

    /** The member picker of the dimension's product: it hands back the member's row (single), or member rows with their range. */
    private static final String MEMBER_PICKER = "bcm_memberpicker";

    /**
     * The model whose members are listed: used in the model filter of the several-members fields
     * and handed to MemberF7Edit.
     */
    private final Long modelId;

    public DimensionF7Adapter(Long modelId) {
        this.modelId = modelId;
    }

    /**
     * A single-member field f7Key of the view; the listener hears its picker open. The callback
     * class, the data set and the extra data go to the picker as its parameters; with isCallBack
     * the picker opens at once.
     */
    public BasedataEdit createSingleMemberF7(IFormView view, BeforeF7SelectListener listener, DimensionInfo dimensionInfo,
                                             String f7Key, String callBackClassName, boolean isCallBack, String dataset,
                                             F7QueryExtend queryExtend) {
        // The extra data is copied first so the fixed keys below overwrite any entries of the same
        // name in it.
        Map<String, Object> params = new LinkedHashMap<>(queryExtend.getCustomData());
        params.put("callBackClassName", callBackClassName);
        params.put("isCallBack", isCallBack);
        params.put("dataset", dataset);
        // MemberF7Edit gets the model, the dimension id and the parameters; its filters are the
        // ones the immediate picker uses.
        MemberF7Edit edit = new MemberF7Edit(modelId, dimensionInfo.getId(), params);
        edit.setKey(f7Key);
        edit.setView(view);
        edit.addBeforeF7SelectListener(listener);
        if (isCallBack) {
            // the picker opens at once; the member picked goes to the plug-in callBackClassName under f7Key
            ListShowParameter param = memberPicker(dimensionInfo, edit.getQFilters(), false, callBackClassName, f7Key);
            // beforeF7Select runs the registered listener on the picker's parameters first; when
            // it cancels, no picker is shown but the field is still returned.
            if (!edit.beforeF7Select(param, 0).isCancel()) {
                view.showForm(param);
            }
        }
        return edit;
    }

    /**
     * A several-members field (actionId) of the view; with show (or a click on it), its picker opens: the
     * members ticked there go to the plug-in named pluginName, under actionId. The picked members
     * and the other settings go to the picker as its parameters.
     */
    public MulBasedataEdit createMultiMemberF7(IFormView view, DimensionInfo dimensionInfo, String actionId, String pluginName,
                                               List<DimMemberInfo> selected, String ebDataset, boolean isShowRange, boolean show,
                                               F7QueryExtend queryExtend) {
        // The model and dimension filter, held in one list that the field and the immediate picker
        // both start from.
        QFilter filter = new QFilter("model", "=", modelId).and("dimension", "=", dimensionInfo.getId());
        // a click on the field opens the picker as "show" does
        MulBasedataEdit edit = new MulBasedataEdit() {
            @Override
            public void click() {
                // Each click builds a second field and opens a new picker with the original
                // arguments, including selected as it was at creation; the field built there is
                // dropped.
                createMultiMemberF7(view, dimensionInfo, actionId, pluginName, selected, ebDataset, isShowRange, true, queryExtend);
            }
        };
        edit.setKey(actionId);
        edit.setView(view);
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        edit.setQFilters(filters);
        if (show) {
            ListShowParameter param = memberPicker(dimensionInfo, filters, true, pluginName, actionId);
            // The extra data goes in first, so the selected, dataset and isShowRange settings
            // below win over keys of the same name.
            param.getCustomParams().putAll(queryExtend.getCustomData());
            // The picker gets only the ids of the members already picked; an empty list passes an
            // empty id list.
            param.setCustomParam("selected", selected.stream().map(DimMemberInfo::getId).collect(Collectors.toList()));
            param.setCustomParam("dataset", ebDataset);
            param.setCustomParam("isShowRange", isShowRange);
            // No before-select listener runs on this path, unlike the single-member field and
            // openComMutilF7.
            view.showForm(param);
        }
        return edit;
    }

    /**
     * A several-members field as above, with no extra settings for its picker.
     */
    public MulBasedataEdit createMultiMemberF7(IFormView view, DimensionInfo dimensionInfo, String actionId, String pluginName,
                                               List<DimMemberInfo> selected, String ebDataset, boolean isShowRange, boolean show) {
        // The extra data is then whatever a new F7QueryExtend holds.
        return createMultiMemberF7(view, dimensionInfo, actionId, pluginName, selected, ebDataset, isShowRange, show, new F7QueryExtend());
    }

    /**
     * The member picked in a single-member picker; null when none was picked.
     */
    public DimMemberInfo singleClosedCallBack(Object returnData) {
        List<DimMemberInfo> members = toMembers(returnData);
        // Only the first member counts when the data holds several; unknown data and null give
        // null.
        return members.isEmpty() ? null : members.get(0);
    }

    /**
     * The members ticked in a several-members picker.
     */
    public MutilF7MemberResult getMutilF7MemberList(AbstractFormPlugin plugin, Object returnData) {
        // The plug-in argument is not used; unrecognised return data gives a result with an empty
        // list.
        return new MutilF7MemberResult(toMembers(returnData));
    }

    private static List<DimMemberInfo> toMembers(Object returnData) {
        List<DimMemberInfo> members = new ArrayList<>();
        if (returnData instanceof ListSelectedRowCollection) {
            for (ListSelectedRow row : (ListSelectedRowCollection) returnData) {
                DimMemberInfo member = new DimMemberInfo();
                // The primary key is read as a Number and widened to long, so a key of another
                // type fails the cast.
                member.setId(((Number) row.getPrimaryKeyValue()).longValue());
                member.setNumber(row.getNumber());
                member.setName(row.getName());
                members.add(member);
            }
        } else if (returnData instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) returnData;
            // A single row gives one member from its id, number and name.
            members.add(member(row.getLong("id"), row.getString("number"), row.getString("name")));
        } else if (returnData instanceof DynamicObjectCollection) {
            // the rows of the consolidation picker: each member (mid1, mnum1, mname1) with its range (filltypevalue1)
            for (DynamicObject row : (DynamicObjectCollection) returnData) {
                // Example: a row with mid1 5, mnum1 A01, mname1 Cash and filltypevalue1 2 gives
                // member 5, A01, Cash with range 2.
                DimMemberInfo member = member(row.getLong("mid1"), row.getString("mnum1"), row.getString("mname1"));
                member.setRange(row.getInt("filltypevalue1"));
                members.add(member);
            }
        }
        // Any other type, null included, fails every instanceof test and gives an empty list.
        return members;
    }

    private static DimMemberInfo member(long id, String number, String name) {
        DimMemberInfo member = new DimMemberInfo();
        member.setId(id);
        member.setNumber(number);
        member.setName(name);
        return member;
    }

    /** A single-member field as above, with no extra settings for its picker. */
    public BasedataEdit createSingleMemberF7(IFormView view, BeforeF7SelectListener listener, DimensionInfo dimensionInfo,
                                             String f7Key, String callBackClassName, boolean isCallBack, String dataset) {
        return createSingleMemberF7(view, listener, dimensionInfo, f7Key, callBackClassName, isCallBack, dataset, new F7QueryExtend());
    }

    /**
     * A several-members field f7Key of the view holding the members selected so far; the listener
     * hears its picker open, which lists the dimension's members of the model.
     */
    public MulBasedataEdit openComMutilF7(IFormView view, DynamicObjectCollection selected, DimensionInfo dimensionInfo,
                                          String dataset, BeforeF7SelectListener listener, String f7Key,
                                          String callBackClassName, boolean isCallBack) {
        // MulMemberF7Edit lets plug-ins replace the field's filter through setCustomFilter.
        MulBasedataEdit edit = new MulMemberF7Edit();
        edit.setKey(f7Key);
        edit.setView(view);
        List<QFilter> filters = new ArrayList<>();
        // Only members of this model and this dimension are listed.
        filters.add(new QFilter("model", "=", modelId).and("dimension", "=", dimensionInfo.getId()));
        edit.setQFilters(filters);
        edit.addBeforeF7SelectListener(listener);
        if (isCallBack) {
            // the picker opens at once; the members ticked go to the plug-in callBackClassName under f7Key
            ListShowParameter param = memberPicker(dimensionInfo, filters, true, callBackClassName, f7Key);
            // the field's rows hold their member under "fbasedataid"
            param.setCustomParam("selected", selected.stream().map(row -> row.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull).map(member -> member.getLong("id")).collect(Collectors.toList()));
            // selected must not be null; rows without a member under fbasedataid were left out of
            // the preselected ids, and the data set is passed as given.
            param.setCustomParam("dataset", dataset);
            // The listener may cancel the opening; the field is returned either way.
            if (!edit.beforeF7Select(param, 0).isCancel()) {
                view.showForm(param);
            }
        }
        return edit;
    }

    /**
     * The modal picker of the dimension's members (several with multi), listing those the filters
     * keep; what is picked goes to the plug-in callBackClassName under key.
     */
    private static ListShowParameter memberPicker(DimensionInfo dimensionInfo, List<QFilter> filters, boolean multi,
                                                  String callBackClassName, String key) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId(MEMBER_PICKER);
        // The picker lists rows of the dimension's member entity.
        param.setBillFormId(dimensionInfo.getEntityName());
        param.setLookUp(true);
        param.setMultiSelect(multi);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The filters are copied into the picker's own list, so adding to the caller's list later
        // does not reach a picker already built.
        param.getListFilterParameter().getQFilters().addAll(filters);
        // The callback names the plug-in class and the key that tells it which field the result is
        // for.
        param.setCloseCallBack(new CloseCallBack(callBackClassName, key));
        return param;
    }

    /** A several-members field whose picker's members the plug-ins may filter. */
    private static class MulMemberF7Edit extends MulBasedataEdit implements IF7Operator {
        @Override
        public void setCustomFilter(QFilter filter) {
            // The plug-in's filter replaces every earlier one, the model and dimension filter
            // included; the singleton is wrapped in a new ArrayList so the field holds a
            // changeable list.
            setQFilters(new ArrayList<>(Collections.singletonList(filter)));
        }
    }
}
