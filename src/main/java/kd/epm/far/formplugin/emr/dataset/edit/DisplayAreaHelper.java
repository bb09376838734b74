/*
 * Drives the display-settings area of the dataset edit form. init fills its combo boxes from the
 * data-range rows and a stored DisplayInfoDto, shows or hides controls by dataset type, and
 * finally rebuilds the combined expression field. propertyChanged reacts to edits of the display
 * fields: it clears the foreign-currency member selection when its dimension changes or its text
 * is emptied, then recomputes the expression from the current rows and getData. The chosen
 * foreign-currency members are kept as a serialized list in the page cache under
 * "displayMemnumMembers". setDisplayMembers writes that entry and getDisplayMembers reads it, so
 * getData takes the members from the cache, not from the text field.
 */
package kd.epm.far.formplugin.emr.dataset.edit;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.emr.EMRDataReader;
import kd.epm.far.business.emr.EMRMemberHelper;
import kd.epm.far.business.emr.dataset.edit.dto.BaseInfoAreaDto;
import kd.epm.far.business.emr.dataset.edit.dto.DataRangeRowDto;
import kd.epm.far.business.emr.dataset.edit.dto.DisplayInfoDto;
import kd.epm.far.business.emr.dataset.expression.DatasetExpressionHelper;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.enums.FacTabFieldDefEnum;
import kd.epm.far.formplugin.emr.dataset.EMRDatasetEditPlugin;

public class DisplayAreaHelper {
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, DisplayAreaHelper.class);

    /**
     * Keys of the display-area controls. propertyChanged refreshes the expression only for
     * property names starting with "display", so a key without that prefix would stop triggering
     * the refresh.
     */
    protected static final String DISPLAYDECIMAL = "displaydecimal";
    protected static final String DISPLAYDEFVALUE = "displaydefvalue";
    protected static final String DISPLAYGROUPBY = "displaygroupby";
    protected static final String DISPLAYORDERBY = "displayorderby";
    protected static final String DISPLAYASC = "displayasc";
    protected static final String DISPLAYTOP = "displaytop";
    protected static final String DISPLAYRTCDIMNUM = "displayrtcdimnum";
    protected static final String DISPLAYRTCMEMNUM = "displayrtcmemnum";
    protected static final String DISPLAYEXPRESSION = "displayexpression";

    /**
     * Only the foreign-currency member field gets a click listener here; the other display
     * controls are handled through propertyChanged.
     */
    public static void registerListener(EMRDatasetEditPlugin plugin) {
        plugin.addClickListeners(DISPLAYRTCMEMNUM);
    }

    public static void click(EMRDatasetEditPlugin plugin, String key) {
    }

    public static void propertyChanged(EMRDatasetEditPlugin plugin, PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // The default value, order-by, ascending and top cases only break; their sole effect is
        // the expression refresh after the switch.
        switch (name){
            case DISPLAYDEFVALUE:
                break;//缺省值
            case DISPLAYORDERBY:
                break;//升序降序字段
            case DISPLAYASC:
                break;//升序降序
            case DISPLAYTOP:
                break;//top值
            case DISPLAYRTCDIMNUM:{//外币维度
                //清空维度成员
                resetRtcDimMemberNum(plugin, DataRangeAreaHelper.getList(plugin), new ArrayList<>(1));
                break;
            }
            case DISPLAYRTCMEMNUM://外币维度成员
            {
                // The member list is dropped only when the text has been emptied; any non-empty
                // text leaves the cached list as it is.
                String rtcMembersString = DisclosureFormHelper.getFormControlValueStr(plugin.getView().getModel().getValue(DISPLAYRTCMEMNUM));
                if(StringUtils.isEmpty(rtcMembersString)){
                    //清空维度成员
                    resetRtcDimMemberNum(plugin, DataRangeAreaHelper.getList(plugin), new ArrayList<>(1));
                }
                break;
            }
        }
        // This runs after the resets above, so getData already sees the cleared members when the
        // expression is rebuilt.
        if(StringUtils.isNotEmpty(name) && name.startsWith("display")){
            resetExpression(plugin, DataRangeAreaHelper.getList(plugin), getData(plugin));
        }
    }

    public static void closedCallBack(EMRDatasetEditPlugin plugin, ClosedCallBackEvent evt) {
    }

    /**
     * A null or empty list removes the cache entry instead of storing an empty serialized list.
     * getDisplayMembers turns a missing entry into a new empty list, so callers never receive
     * null.
     */
    protected static void setDisplayMembers(EMRDatasetEditPlugin plugin, List<DimMemberInfo> list){
        if(list==null||list.size()==0){
            plugin.getPageCache().remove("displayMemnumMembers");
        }else{
            plugin.getPageCache().put("displayMemnumMembers", plugin.toByteSerialized(list));
        }
    }

    @SuppressWarnings("unchecked")
    protected static List<DimMemberInfo> getDisplayMembers(EMRDatasetEditPlugin plugin){
        String data = plugin.getPageCache().get("displayMemnumMembers");
        if(StringUtils.isEmpty(data)){
            return new ArrayList<>(1);
        }
        // The cached string is whatever setDisplayMembers serialized, which is a
        // List<DimMemberInfo>.
        return (List<DimMemberInfo>) plugin.deSerializedBytes(data);
    }

    /**
     * Base-info data must already be on the form, because the visibility rules and the decimal
     * combo read the dataset type and model ids from BaseInfoAreaHelper.
     */
    public static void init(EMRDatasetEditPlugin plugin, DisplayInfoDto displayInfoDto, List<DataRangeRowDto> rowDtoList) {
        //控件可见性
        BaseInfoAreaDto baseInfoAreaDto = BaseInfoAreaHelper.getData(plugin);
        controlVisible(plugin, baseInfoAreaDto.getType());
        //控件数据设值
        setControlValue(plugin, displayInfoDto, rowDtoList);
    }

    private static void controlVisible(EMRDatasetEditPlugin plugin, String dsType) {
        // For a type equal to MULTIPLE_ROW (ignoring case), group-by, order-by, ascending and top
        // are shown and decimal and default value are hidden. Any other type reverses this. The
        // two foreign-currency fields are hidden in every case.
        plugin.getView().setVisible(DataSetTypeEnum.MULTIPLE_ROW.getType().equalsIgnoreCase(dsType),
                new String[]{DISPLAYGROUPBY, DISPLAYORDERBY, DISPLAYASC, DISPLAYTOP});
        plugin.getView().setVisible(!DataSetTypeEnum.MULTIPLE_ROW.getType().equalsIgnoreCase(dsType),
                new String[]{DISPLAYDECIMAL, DISPLAYDEFVALUE});
        plugin.getView().setVisible(false, new String[]{DISPLAYRTCDIMNUM, DISPLAYRTCMEMNUM});
    }

    private static void setControlValue(EMRDatasetEditPlugin plugin, DisplayInfoDto displayInfoDto, List<DataRangeRowDto> rowDtoList) {
        // resetExpression runs last and builds the expression from the DTO passed in, not from the
        // form values set above.
        resetDecimal(plugin, rowDtoList, displayInfoDto.getMeasure());

        resetDefvalue(plugin, displayInfoDto.getDefvalue());

        resetGroupby(plugin, rowDtoList, displayInfoDto.getGroupbyList());

        resetOrderby(plugin, rowDtoList, displayInfoDto.getOrderbyList());

        resetASC(plugin, rowDtoList, displayInfoDto.getOrderbyType());

        resetTop(plugin, displayInfoDto.getTop());

        resetRtcDimNum(plugin, rowDtoList, displayInfoDto.getrTcDimNumber());

        resetRtcDimMemberNum(plugin, rowDtoList, displayInfoDto.getrTcMemberNumberList());

        resetExpression(plugin, rowDtoList, displayInfoDto);
    }

    /**
     * For relation or external multi-table models, the decimal combo lists every data-range field,
     * keeps the stored fieldNumber and stays editable. For any other model it offers only the
     * money field, replaces the stored value with it and locks the control.
     */
    private static void resetDecimal(EMRDatasetEditPlugin plugin, List<DataRangeRowDto> rowDtoList, String fieldNumber) {
        IDataModel dataModel = plugin.getView().getModel();

        List<ComboItem> items = Lists.newArrayListWithExpectedSize(100);

        BaseInfoAreaDto baseInfoAreaDto = BaseInfoAreaHelper.getData(plugin);
        boolean isRelationModelOrExtMultiModel = EMRDataReader.isRelationModelOrExtMultiModel(baseInfoAreaDto.getEmrModelId(), baseInfoAreaDto.getEmrBizmodelId());
        if(isRelationModelOrExtMultiModel) {
            for (DataRangeRowDto rowDto : rowDtoList) {
                items.add(new ComboItem(new LocaleString(rowDto.getFieldName()), rowDto.getFieldNumber()));
            }
            plugin.getView().setEnable(true, new String[]{DISPLAYDECIMAL});
        }else{//非关系建模/外部数据源多表模型--固定使用金额字段
            items.add(new ComboItem(new LocaleString(FacTabFieldDefEnum.FIELD_MONEY.getField()), FacTabFieldDefEnum.FIELD_MONEY.getField()));
            fieldNumber = FacTabFieldDefEnum.FIELD_MONEY.getField();
            plugin.getView().setEnable(false, new String[]{DISPLAYDECIMAL});
        }
        ComboEdit comboEdit = (ComboEdit) plugin.getControl(DISPLAYDECIMAL);
        comboEdit.setComboItems(items);
        dataModel.setValue(DISPLAYDECIMAL, fieldNumber);
    }

    private static void resetDefvalue(EMRDatasetEditPlugin plugin, String defValue) {
        IDataModel dataModel = plugin.getView().getModel();
        dataModel.setValue(DISPLAYDEFVALUE, defValue);
    }

    /**
     * Options are the data-range rows' name and number pairs, and the control is disabled when
     * there are no rows. The stored list is joined with commas, so ["a","b"] becomes "a,b";
     * getData reads it back as a list through getFormControlValueStrList.
     */
    private static void resetGroupby(EMRDatasetEditPlugin plugin, List<DataRangeRowDto> rowDtoList, List<String> groupByList) {
        IDataModel dataModel = plugin.getView().getModel();

        List<ComboItem> items = Lists.newArrayListWithExpectedSize(100);
        for(DataRangeRowDto rowDto : rowDtoList){
            items.add(new ComboItem(new LocaleString(rowDto.getFieldName()), rowDto.getFieldNumber()));
        }
        ComboEdit comboEdit = (ComboEdit) plugin.getControl(DISPLAYGROUPBY);
        comboEdit.setComboItems(items);
        plugin.getView().setEnable(items.size()>0, new String[]{DISPLAYGROUPBY});
        dataModel.setValue(DISPLAYGROUPBY, TypeUtils.toLongString(groupByList, ","));
    }

    /**
     * Order-by uses the same row-based options, the same enablement rule and the same comma-joined
     * value as group-by.
     */
    private static void resetOrderby(EMRDatasetEditPlugin plugin, List<DataRangeRowDto> rowDtoList, List<String> orderByList) {
        IDataModel dataModel = plugin.getView().getModel();

        List<ComboItem> items = Lists.newArrayListWithExpectedSize(100);
        for(DataRangeRowDto rowDto : rowDtoList){
            items.add(new ComboItem(new LocaleString(rowDto.getFieldName()), rowDto.getFieldNumber()));
        }
        ComboEdit comboEdit = (ComboEdit) plugin.getControl(DISPLAYORDERBY);
        comboEdit.setComboItems(items);
        plugin.getView().setEnable(items.size()>0, new String[]{DISPLAYORDERBY});
        dataModel.setValue(DISPLAYORDERBY, TypeUtils.toLongString(orderByList, ","));
    }

    /**
     * The stored direction is always written back, but the control is editable only when at least
     * one data-range row exists.
     */
    private static void resetASC(EMRDatasetEditPlugin plugin, List<DataRangeRowDto> rowDtoList, String orderby) {
        IDataModel dataModel = plugin.getView().getModel();
        dataModel.setValue(DISPLAYASC, orderby);
        plugin.getView().setEnable(rowDtoList.size()>0, new String[]{DISPLAYASC});
    }

    private static void resetTop(EMRDatasetEditPlugin plugin, int top) {
        IDataModel dataModel = plugin.getView().getModel();
        dataModel.setValue(DISPLAYTOP, top);
    }

    /**
     * The dimension options come from the same data-range fields. controlVisible hides this field
     * regardless of type, so it is filled here even while hidden.
     */
    private static void resetRtcDimNum(EMRDatasetEditPlugin plugin, List<DataRangeRowDto> rowDtoList, String rTcDimNumber) {
        IDataModel dataModel = plugin.getView().getModel();

        List<ComboItem> items = Lists.newArrayListWithExpectedSize(100);
        for(DataRangeRowDto rowDto : rowDtoList){
            items.add(new ComboItem(new LocaleString(rowDto.getFieldName()), rowDto.getFieldNumber()));
        }
        ComboEdit comboEdit = (ComboEdit) plugin.getControl(DISPLAYRTCDIMNUM);
        comboEdit.setComboItems(items);
        plugin.getView().setEnable(items.size()>0, new String[]{DISPLAYRTCDIMNUM});
        dataModel.setValue(DISPLAYRTCDIMNUM, rTcDimNumber);
    }

    /**
     * The text field gets the members' display text, and the cache receives the list itself, which
     * getData later reads. A null or empty list removes the cache entry, and enablement follows
     * the row count.
     */
    private static void resetRtcDimMemberNum(EMRDatasetEditPlugin plugin, List<DataRangeRowDto> rowDtoList, List<DimMemberInfo> dimMemberNumberList) {
        IDataModel dataModel = plugin.getView().getModel();
        dataModel.setValue(DISPLAYRTCMEMNUM, EMRMemberHelper.getDisplayText(dimMemberNumberList));
        setDisplayMembers(plugin, dimMemberNumberList);

        plugin.getView().setEnable(rowDtoList.size()>0,  new String[]{DISPLAYRTCMEMNUM});
    }

    /**
     * The expression is recomputed in full from the rows and the display DTO, so it replaces any
     * value already in the field.
     */
    private static void resetExpression(EMRDatasetEditPlugin plugin, List<DataRangeRowDto> rowDtoList, DisplayInfoDto displayInfoDto) {
        IDataModel dataModel = plugin.getView().getModel();
        String allExpression = DatasetExpressionHelper.convertToALLExpression(rowDtoList, displayInfoDto);
        dataModel.setValue(DISPLAYEXPRESSION, allExpression);
    }

    /**
     * A fresh DTO is built from the current form values on each call. Top is read as an int, and
     * the member list comes from the page cache via getDisplayMembers.
     */
    public static DisplayInfoDto getData(EMRDatasetEditPlugin plugin) {
        IDataModel dataModel = plugin.getView().getModel();
        DisplayInfoDto displayInfoDto = new DisplayInfoDto();
        displayInfoDto.setMeasure(DisclosureFormHelper.getFormControlValueStr(dataModel.getValue(DISPLAYDECIMAL)));
        displayInfoDto.setDefvalue(DisclosureFormHelper.getFormControlValueStr(dataModel.getValue(DISPLAYDEFVALUE)));
        displayInfoDto.setGroupbyList(DisclosureFormHelper.getFormControlValueStrList(dataModel.getValue(DISPLAYGROUPBY)));
        displayInfoDto.setOrderbyList(DisclosureFormHelper.getFormControlValueStrList(dataModel.getValue(DISPLAYORDERBY)));
        displayInfoDto.setOrderbyType(DisclosureFormHelper.getFormControlValueStr(dataModel.getValue(DISPLAYASC)));
        displayInfoDto.setTop(DisclosureFormHelper.getFormControlValueInt(dataModel.getValue(DISPLAYTOP)));
        displayInfoDto.setrTcDimNumber(DisclosureFormHelper.getFormControlValueStr(dataModel.getValue(DISPLAYRTCDIMNUM)));
        displayInfoDto.setrTcMemberNumberList(getDisplayMembers(plugin));
        return displayInfoDto;

    }

}
