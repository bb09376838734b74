/*
 * Keeps the list of default value objects as JSON in the page cache and shows one grid row per
 * entry. Every read parses that JSON afresh, and every change writes the whole list back. A cell
 * click records the row in the cache and opens a single-member or multi-member picker.
 * closedCallBack reads that row back, updates the matching object and redraws the row. OK saves
 * the list for the model with the EB dataset set, and returns the save result.
 */
package kd.epm.far.formplugin.common.dimension;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.far.business.common.dimension.MemberDefaultHelper;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;
import kd.epm.far.business.common.model.extend.ModelExtendControlHelper;
import kd.epm.far.business.far.model.DimDefaultValueVo;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

/**
 * Edits the default values of dimensions of a consolidation or budgeting model (the list's
 * "model", "modeltype", "dimVos" and EB "dataset"): a row per dimension; a click on the default
 * member or the range defaults of a row opens the dimension's member picker, and "btnok" keeps
 * them through MemberDefaultHelper and hands the list a result.
 */
public class DimDefaultValueEditPlugin extends AbstractBaseDMFormPlugin implements CellClickListener, BeforeF7SelectListener {

    private static final String ENTRYENTITY = "entryentity";
    /**
     * The two value field keys also serve as the pickers' action ids, which closedCallBack uses to
     * tell the pickers apart.
     */
    private static final String DEFAULTVALUE = "defaultvalue";
    private static final String DEFAULTCURS = "defaultcurs";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        ((EntryGrid) getControl(ENTRYENTITY)).addCellClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The opener's JSON list is copied into the page cache once, at creation; from then on the
        // cache, not the parameter, holds the current values.
        getPageCache().put("dimVos", (String) getView().getFormShowParameter().getCustomParam("dimVos"));
        List<DimDefaultValueVo> vos = getVos();
        List<DimensionInfo> dims = getDims();
        getModel().batchCreateNewEntryRow(ENTRYENTITY, vos.size());
        for (int i = 0; i < vos.size(); i++) {
            Long dimId = vos.get(i).getDimId();
            getModel().setValue("dimid", dimId, i);
            // The name is looked up by dimension id among the model's dimensions; an id with no
            // match leaves the name null.
            getModel().setValue("name", dims.stream().filter(d -> d.getId().equals(dimId)).map(DimensionInfo::getName).findFirst().orElse(null), i);
            showRow(vos.get(i), i);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            ModelDisplayInfoEx info = ModelExtendControlHelper.createModelDisplayInfoEx(getEditModelId());
            info.setEbDataset((String) getView().getFormShowParameter().getCustomParam("dataset"));
            // Everything saved comes from the cached list, so the member ids picked are included
            // even though the grid shows only numbers.
            getView().returnDataToParent(MemberDefaultHelper.save(info, getVos()));
            getView().close();
        }
    }

    @Override
    public void cellClick(CellClickEvent event) {
        int row = event.getRow();
        // The grid row index serves as the list index, which holds because rows were created in
        // list order and no rows are added or removed here.
        DimDefaultValueVo vo = getVos().get(row);
        DimensionInfo dim = getDims().stream().filter(d -> d.getId().equals(vo.getDimId())).findFirst().orElse(null);
        // A dimension that is not among the model's dimensions opens no picker.
        if (dim == null) {
            return;
        }
        // The row is cached because closedCallBack receives only the picker's return data.
        getPageCache().put("row", String.valueOf(row));
        String dataset = (String) getView().getFormShowParameter().getCustomParam("dataset");
        if (DEFAULTVALUE.equals(event.getFieldKey())) {
            getStrategy().getDimensionF7().createSingleMemberF7(getView(), this, dim, DEFAULTVALUE, getClass().getName(), true, dataset);
        } else if (DEFAULTCURS.equals(event.getFieldKey())) {
            getStrategy().getDimensionF7().createMultiMemberF7(getView(), dim, DEFAULTCURS, getClass().getName(), vo.getDefaultCurs(), dataset, true, true);
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent event) {
    }

    /** The picker lists the dimension's members of the model, as the picker's field filters them. */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String row = getPageCache().get("row");
        // A picker closed without data, or a callback with no cached row, changes nothing.
        if (e.getReturnData() == null || row == null) {
            return;
        }
        List<DimDefaultValueVo> vos = getVos();
        DimDefaultValueVo vo = vos.get(Integer.parseInt(row));
        if (DEFAULTVALUE.equals(e.getActionId())) {
            DimMemberInfo member = getStrategy().getDimensionF7().singleClosedCallBack(e.getReturnData());
            // A null member clears the default: the id becomes 0 and the number null.
            vo.setMemberId(member == null ? 0L : member.getId());
            vo.setDefaultValue(member == null ? null : member.getNumber());
        } else if (DEFAULTCURS.equals(e.getActionId())) {
            vo.setDefaultCurs(getStrategy().getDimensionF7().getMutilF7MemberList(this, e.getReturnData()).getMemberInfos());
        }
        // Only writing the whole list back keeps the change; until then the parsed vo is a
        // detached copy.
        getPageCache().put("dimVos", JSON.toJSONString(vos));
        showRow(vo, Integer.parseInt(row));
    }

    /** The row's default member (number) and range defaults (numbers). */
    private void showRow(DimDefaultValueVo vo, int row) {
        getModel().setValue(DEFAULTVALUE, vo.getDefaultValue(), row);
        // Range defaults show as comma-joined numbers: members A and B show as "A,B".
        getModel().setValue(DEFAULTCURS, vo.getDefaultCurs().stream().map(DimMemberInfo::getNumber).collect(Collectors.joining(",")), row);
    }

    private List<DimDefaultValueVo> getVos() {
        return JSON.parseArray(getPageCache().get("dimVos"), DimDefaultValueVo.class);
    }

    private Long getEditModelId() {
        Object model = getView().getFormShowParameter().getCustomParam("model");
        return LongUtil.toLong(String.valueOf(model));
    }

    private ModelStrategyEx getStrategy() {
        // A new strategy is built on every call from the model and modeltype parameters, so each
        // getDims call goes through a fresh one.
        return new ModelStrategyEx(getEditModelId(), (String) getView().getFormShowParameter().getCustomParam("modeltype"));
    }

    private List<DimensionInfo> getDims() {
        return getStrategy().getDim().getDimList();
    }
}
