/*
 * Edits the default values of a model's dimension fields in a dialog. On new data it builds two
 * embedded F7 areas from the form's input: one holds a single default member per dimension, the
 * other holds a range of default members. The members picked in either area are kept in the page
 * cache per field id, from the initial values and later from messages sent by the child F7 forms.
 * Clicking OK rebuilds one default-value record per single-area item from that cache, saves them,
 * and on success returns to the parent and closes.
 */
package kd.epm.far.formplugin.emr.dimension;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.spi.inet.InetConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.far.business.common.dimension.MemberDefaultHelper;
import kd.epm.far.business.common.dimension.dto.MemberDefaultEditInput;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;
import kd.epm.far.business.common.model.extend.base.F7StyleEnum;
import kd.epm.far.business.emr.EMRF7Helper;
import kd.epm.far.business.emr.EMRFieldHelper;
import kd.epm.far.business.emr.EMRMemberHelper;
import kd.epm.far.business.emr.dto.EMRFieldDisplayInfo;
import kd.epm.far.business.emr.f7.dto.ModelExtendF7Input;
import kd.epm.far.business.emr.f7.dto.ModelExtendF7ItemInput;
import kd.epm.far.business.emr.f7.dto.ModelExtendInfo;
import kd.epm.far.business.far.model.DimDefaultValueVo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

public class EMRDimDefaultValuePlugin extends AbstractBaseDMFormPlugin implements InetConsumerService {

    /**
     * Target container key of the single-value F7 area.
     */
    protected static final String SINGLEPANEL = "singlepanel";
    /**
     * Target container key of the range F7 area.
     */
    protected static final String MUTILPANEL = "mutilpanel";
    /**
     * Page-cache key of the single-value F7 input, which save later iterates.
     */
    protected static final String DIMDEFAULTVALUE_SINGLE_F7ITEMINPUT = "dimdefaultvalue_single_f7iteminput";

    private MemberDefaultEditInput getFormInputParam() {
        return DisclosureFormHelper.getFormInputParam(getView(), MemberDefaultEditInput.class,
                true);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Reads the dialog input and builds both F7 areas before the user can interact with the
        // form.
        MemberDefaultEditInput input = getFormInputParam();
        this.initPanel(input);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 设置表单控件的监听事件
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String opkey = ((Control) evt.getSource()).getKey();
        switch (opkey) {
            case "btnok":
                this.save();
                break;

            default:
                break;

        }

    }

    /**
     * Caches the single default member per field under "dimdefaultvalue_single_member_" plus the
     * id. Invalid ids are ignored, and a null or empty list removes the entry.
     */
    protected void setSingleMemberList(Long fieldOrDimId, List<DimMemberInfo> selectedMembers) {
        if (LongUtil.isvalidLong(fieldOrDimId) == false) {
            return;
        }
        String key = "dimdefaultvalue_single_member_" + fieldOrDimId;
        if (selectedMembers == null || selectedMembers.size() == 0) {
            this.getPageCache()
                    .remove(key);
        } else {
            this.getPageCache()
                    .put(key, ObjectSerialUtil.toByteSerialized(selectedMembers));
        }
    }

    /**
     * Returns an empty list for an invalid id or a missing entry, never null, so save can test the
     * size directly.
     */
    public List<DimMemberInfo> getSingleMemberList(Long fieldOrDimId) {

        if (LongUtil.isvalidLong(fieldOrDimId) == false) {
            return new ArrayList<DimMemberInfo>(1);
        }

        String key = "dimdefaultvalue_single_member_" + fieldOrDimId;
        String data = this.getPageCache()
                .get(key);
        if (StringUtils.isEmpty(data)) {
            return new ArrayList<DimMemberInfo>(1);

        }
        return (List<DimMemberInfo>) ObjectSerialUtil.deSerializedBytes(data);

    }

    /**
     * Same rules as setSingleMemberList, but uses the "dimdefaultvalue_mutil_member_" key prefix
     * for the range members.
     */
    protected void setMutilMemberList(Long fieldOrDimId, List<DimMemberInfo> selectedMembers) {
        if (LongUtil.isvalidLong(fieldOrDimId) == false) {
            return;
        }
        String key = "dimdefaultvalue_mutil_member_" + fieldOrDimId;
        if (selectedMembers == null || selectedMembers.size() == 0) {
            this.getPageCache()
                    .remove(key);
        } else {
            this.getPageCache()
                    .put(key, ObjectSerialUtil.toByteSerialized(selectedMembers));
        }
    }

    /**
     * Returns an empty list for an invalid id or a missing entry.
     */
    public List<DimMemberInfo> getMutilMemberList(Long fieldOrDimId) {
        if (LongUtil.isvalidLong(fieldOrDimId) == false) {
            return new ArrayList<DimMemberInfo>(1);
        }

        String key = "dimdefaultvalue_mutil_member_" + fieldOrDimId;
        String data = this.getPageCache()
                .get(key);
        if (StringUtils.isEmpty(data)) {
            return new ArrayList<DimMemberInfo>(1);

        }
        return (List<DimMemberInfo>) ObjectSerialUtil.deSerializedBytes(data);

    }

    /**
     * Passing null removes the cached input, so getSingleF7Input then returns null.
     */
    protected void setSingleF7Input(ModelExtendF7Input f7Input) {
        if (f7Input == null) {
            this.getPageCache()
                    .remove(DIMDEFAULTVALUE_SINGLE_F7ITEMINPUT);
        } else {
            this.getPageCache()
                    .put(DIMDEFAULTVALUE_SINGLE_F7ITEMINPUT, ObjectSerialUtil.toByteSerialized(f7Input));
        }
    }

    /**
     * Returns null when no single-value input has been cached; save then returns without saving.
     */
    public ModelExtendF7Input getSingleF7Input() {
        String data = this.getPageCache()
                .get(DIMDEFAULTVALUE_SINGLE_F7ITEMINPUT);
        if (StringUtils.isEmpty(data)) {
            return null;
        }
        return (ModelExtendF7Input) ObjectSerialUtil.deSerializedBytes(data);
    }

    /**
     * For each incoming default-value record whose dimension id matches one of the model's
     * dimension fields, it caches the members and adds one item to each area. Records with no
     * matching field are skipped, so they never reach save.
     */
    protected void initPanel(MemberDefaultEditInput input) {

        ModelDisplayInfoEx displayInfo = input.getModelDisplayInfoEx();

        List<EMRFieldDisplayInfo> fields = EMRFieldHelper.getDimFields(displayInfo.getModelDisplayInfo()
                .getId(), displayInfo.getEmrBizModel());

        List<ModelExtendF7ItemInput> f7SingleItems = new ArrayList<ModelExtendF7ItemInput>(fields.size());
        List<ModelExtendF7ItemInput> f7MutilItems = new ArrayList<ModelExtendF7ItemInput>(fields.size());

        EMRFieldDisplayInfo field;
        List<DimMemberInfo> singleMembers;
        DimMemberInfo memberInfo;

        for (DimDefaultValueVo vo : input.getVolist()) {
            field = fields.stream()
                    .filter(m -> m.getId()
                            .equals(vo.getDimId()))
                    .findFirst()
                    .orElse(null);
            if (field == null) {
                continue;
            }
            // The single list holds at most one member; if the stored member id resolves to
            // nothing, the list stays empty and setSingleMemberList removes the cache entry.
            singleMembers = new ArrayList<DimMemberInfo>(1);
            memberInfo = EMRMemberHelper.getMemberById(displayInfo, field.getId(), vo.getMemberId());
            if (memberInfo != null) {
                singleMembers.add(memberInfo);
            }
            this.setSingleMemberList(field.getId(), singleMembers);
            this.setMutilMemberList(field.getId(), vo.getDefaultCurs());

            // The localized label is a "%s" pattern filled with the field name, giving one caption
            // per dimension for each area.
            String df1 = ResManager.loadKDString("%s-默认值", "DimDefaultValuePlugin_1", "epm-far-formplugin",
                    new Object[] {});
            f7SingleItems.add(new ModelExtendF7ItemInput(field.getId(), String.format(df1, field.getName()),
                    false, false, EMRMemberHelper.emrMemberDisplayInfoConvertTo(singleMembers),
                    F7StyleEnum.DimDefaultValueEdit.getIndex()));

            String df2 = ResManager.loadKDString("%s-范围默认值", "DimDefaultValuePlugin_2", "epm-far-formplugin",
                    new Object[] {});
            f7MutilItems.add(new ModelExtendF7ItemInput(field.getId(), String.format(df2, field.getName()),
                    true, false, EMRMemberHelper.emrMemberDisplayInfoConvertTo(vo.getDefaultCurs()),
                    F7StyleEnum.DimDefaultValueEdit.getIndex()));
        }

        // 设置单值区域
        ModelExtendInfo extendInfo = new ModelExtendInfo(displayInfo.getModelDisplayInfo().getId(), displayInfo.getEmrBizModel());
        // Only the single-value input is cached; save reads the field ids from it, and every field
        // in it also has a range item.
        ModelExtendF7Input singleInput = new ModelExtendF7Input(extendInfo, f7SingleItems);
        this.initF7Area(singleInput, true);
        this.setSingleF7Input(singleInput);

        // 设置范围区域
        ModelExtendF7Input mutilInput = new ModelExtendF7Input(extendInfo, f7MutilItems);
        this.initF7Area(mutilInput, false);
    }

    /**
     * The single area opens the form "emr_f7_area" in the single panel, and the range area opens
     * "emr_f7_area_second" in the range panel. Both show inside their container, and the page id
     * comes from InteractivePageUtil with this page's cache and the form id.
     */
    protected void initF7Area(ModelExtendF7Input input, boolean isSingle) {
        FormShowParameter lsp = DisclosureFormHelper.createFormParam(input);
        if (isSingle) {
            lsp.setFormId("emr_f7_area");
            lsp.getOpenStyle()
                    .setTargetKey(SINGLEPANEL);
        } else {
            lsp.setFormId("emr_f7_area_second");
            lsp.getOpenStyle()
                    .setTargetKey(MUTILPANEL);
        }
        lsp.getOpenStyle()
                .setShowType(ShowType.InContainer);
        lsp.setPageId(InteractivePageUtil.getPageIdAndCache(this.getPageCache(), lsp.getFormId(), true));
        this.getView()
                .showForm(lsp);
    }

    /**
     * Selection messages from the child F7 forms update the member cache. A message from
     * "emr_f7_area_second" replaces the range members of its field; a message from any other form
     * replaces the single member. The result is always a new, empty EpbsOperationResult.
     */
    public EpbsOperationResult receiveMessage(IContext context) {

        EMRF7Helper.receiveMessage(context, (f7ItemValue) -> {
            if ("emr_f7_area_second".equalsIgnoreCase(f7ItemValue.getFormId())) {
                this.setMutilMemberList(f7ItemValue.getFieldId(), EMRMemberHelper.memberDisplayInfoConvertTo(f7ItemValue.getMembers()));
            } else {
                this.setSingleMemberList(f7ItemValue.getFieldId(), EMRMemberHelper.memberDisplayInfoConvertTo(f7ItemValue.getMembers()));
            }
        });

        return new EpbsOperationResult();

    }

    protected void save() {

        // 获取参数
        MemberDefaultEditInput input = getFormInputParam();
        // 获取单值f7解析
        ModelExtendF7Input singleInput = getSingleF7Input();
        if (singleInput == null) {
            return;
        }

        // One record per single-area item: with no cached single member, the member id is 0 and
        // the default value is ""; the range members come from the range cache of the same field.
        List<DimMemberInfo> memberInfos;
        List<DimDefaultValueVo> saveList = new ArrayList<DimDefaultValueVo>(singleInput.getF7Items()
                .size());
        DimDefaultValueVo vo;
        for (ModelExtendF7ItemInput item : singleInput.getF7Items()) {
            memberInfos = this.getSingleMemberList(item.getFieldId());
            vo = new DimDefaultValueVo();
            vo.setDimId(item.getFieldId());
            vo.setMemberId(memberInfos.size() > 0 ? memberInfos.get(0)
                    .getId() : 0);
            vo.setDefaultValue(memberInfos.size() > 0 ? memberInfos.get(0)
                            .getNumber()
                            : "");
            vo.setDefaultCurs(this.getMutilMemberList(item.getFieldId()));
            saveList.add(vo);
        }

        // The dialog closes and returns true to its parent only when the save succeeds; otherwise
        // it stays open with its selections.
        boolean result = MemberDefaultHelper.save(input.getModelDisplayInfoEx(), saveList);
        if (result) {
            this.returnDataToParent(true);
            this.getView()
                    .close();
        }

    }

}
