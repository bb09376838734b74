/*
 * Builds a dynamic preview page for one dataset. On creation it gets the dataset's filter field
 * input, embeds the "emr_f7_area" form in the condition container and draws the table through
 * ListAreaHelper. Members picked in the embedded area arrive through receiveMessage and are cached
 * per field id. The query button reads the cached filter input, copies each field's cached members
 * into its item and asks ListAreaHelper to query. All shared state lives in the page cache as
 * serialized strings: the filter input under F7ITEMINPUT_KEY and members under
 * "dataset_preview_member_" plus the field id.
 */
package kd.epm.far.formplugin.emr.dataset;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.spi.inet.InetConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.emr.EMRF7Helper;
import kd.epm.far.business.emr.EMRMemberHelper;
import kd.epm.far.business.emr.dataset.preview.DatasetPreviewHelper;
import kd.epm.far.business.emr.dataset.preview.dto.DatasetPreviewFormInput;
import kd.epm.far.business.emr.f7.dto.ModelExtendF7Input;
import kd.epm.far.business.emr.f7.dto.ModelExtendF7ItemInput;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;
import kd.epm.far.formplugin.emr.dataset.preview.ListAreaHelper;

public class EMRDatasetPreviewPlugin extends AbstractBaseFormPlugin  implements DynamicPage,InetConsumerService {


    protected static final String BTNQUERY = "btnquery";
    protected static final String CONDITIONAREA = "conditionarea";
    protected static final String F7ITEMINPUT_KEY = "dataset_f7_input";



    public DatasetPreviewFormInput getFormInputParam() {
        return DisclosureFormHelper.getFormInputParam(this.getView(), DatasetPreviewFormInput.class,true);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Dynamic initialization runs here; getEntityType and onGetControl then delegate to
        // DynamicPage so the dynamic fields and controls can be resolved.
        this.dynamicInit();
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        this.getDynamicEntityType(e);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Calls the interface's default implementation explicitly, as the base plugin's
        // onGetControl is not used.
        DynamicPage.super.getDynamicControl(e);
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNQUERY);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DatasetPreviewFormInput input = this.getFormInputParam();
        //创建过滤字段
        ModelExtendF7Input f7Input = DatasetPreviewHelper.getPreviewF7FiledInput(input.getDsId());
        // The embedded area also caches the filter input, which query needs; without it query
        // returns without doing anything.
        this.initF7Area(f7Input);

        //绘制数据集表格内容
        ListAreaHelper.init(this,input.getDsId());

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.isEmpty(key)) {
            return;
        }
        switch (key) {
            case BTNQUERY: {
                // Passing true makes the query fail with a message when any filter field has no
                // selected members.
                this.query(true);
                break;
            }
        }
    }

    public EpbsOperationResult receiveMessage(IContext context) {
        // The callback gets the F7 result; its members are converted and cached under the field
        // id, and an empty selection clears that field's entry.
        EMRF7Helper.receiveMessage(context, f7ItemValue -> {
            this.setMutilMemberList(f7ItemValue.getFieldId(),
                    EMRMemberHelper.memberDisplayInfoConvertTo(f7ItemValue.getMembers()));
        });

        return new EpbsOperationResult();
    }

    protected void setF7Input(ModelExtendF7Input f7Input) {
        // A null input removes the entry, so getF7Input returns null and query does nothing.
        if(f7Input == null){
            this.getPageCache().remove(F7ITEMINPUT_KEY);
        }
        else {
            // Objects are stored as serialized strings because the page cache holds strings.
            this.getPageCache().put(F7ITEMINPUT_KEY, ObjectSerialUtil.toByteSerialized(f7Input));
        }
    }

    public ModelExtendF7Input getF7Input() {
        String data = this.getPageCache().get(F7ITEMINPUT_KEY);
        if (StringUtils.isEmpty(data)){
            return null;
        }
        return (ModelExtendF7Input) ObjectSerialUtil.deSerializedBytes(data);
    }

    /**
     * 临时getset多选件
     */
    public  List<DimMemberInfo> getMutilMemberList(Long fieldOrDimId){
        // An invalid id or a missing entry yields an empty list rather than null, so callers can
        // test its size directly.
        if(!LongUtil.isvalidLong(fieldOrDimId)){
            return new ArrayList<>(1);
        }

        // One entry per field, e.g. field id 1001 uses key "dataset_preview_member_1001";
        // setMutilMemberList builds the same key.
        String key = "dataset_preview_member_"+fieldOrDimId;
        String data = this.getPageCache().get(key);
        if (StringUtils.isEmpty(data)){
            return new ArrayList<>(1);
        }
        return (List<DimMemberInfo>) ObjectSerialUtil.deSerializedBytes(data);
    }

    protected  void setMutilMemberList(Long fieldOrDimId,List<DimMemberInfo> selectedMembers){
        if(!LongUtil.isvalidLong(fieldOrDimId)){
            return ;
        }
        String key = "dataset_preview_member_"+fieldOrDimId;
        // An empty or null selection deletes the entry instead of caching an empty list.
        if(selectedMembers == null || selectedMembers.size() == 0){
            this.getPageCache().remove(key);
        }
        else{
            this.getPageCache().put(key, ObjectSerialUtil.toByteSerialized(selectedMembers));
        }
    }


    /**
     * 初始化过滤条件面板
     */
    protected void initF7Area(ModelExtendF7Input input){
        FormShowParameter lsp = DisclosureFormHelper.createFormParam(input);
        lsp.setFormId("emr_f7_area");
        lsp.getOpenStyle().setTargetKey(CONDITIONAREA);
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.setPageId(InteractivePageUtil.getPageIdAndCache(this.getPageCache(),lsp.getFormId(),true));
        this.getView().showForm(lsp);
        // The input is cached after the form is shown, and query later reads it back from the
        // cache.
        this.setF7Input(input);
    }

    /**
     * With showTips false, fields without members get empty member lists and the query still runs;
     * with true, such a field throws a business exception.
     */
    protected void query(boolean showTips){
        DatasetPreviewFormInput input = this.getFormInputParam();
        ModelExtendF7Input f7Input = this.getF7Input();
        if(f7Input == null){
            return ;
        }
        // Items are changed on a fresh deserialized copy that is never written back, so each query
        // starts from the cached input plus the current member cache.
        for(ModelExtendF7ItemInput itemInput : f7Input.getF7Items()){
            List<DimMemberInfo> members = this.getMutilMemberList(itemInput.getFieldId());
            if(members.size() == 0 && showTips){
                throw new KDBizException(ResManager.loadKDString("请选择查询过滤参数成员。", "EMR_Dataset_5",
                        "epm-far-business", new Object[0]));
            }
            itemInput.setMembers(EMRMemberHelper.emrMemberDisplayInfoConvertTo(members));
        }
        ListAreaHelper.query(this,input.getDsId(),f7Input);
    }
}
