/*
 * Acts as the controller of the dataset edit form and forwards each form event to the area helpers
 * (base info, data range, display, tool, F7 area), passing itself so they can work on the same
 * view and model. It also receives inet messages. An F7 window result goes to the data range area
 * as converted member display info. A save request whose data is an EMRSaveRequest goes to the
 * tool area's save. Business exceptions become tip notifications, while any other failure shows a
 * generic localized error and is logged.
 */
package kd.epm.far.formplugin.emr.dataset;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.spi.inet.InetConsumerService;
import kd.epm.epbs.business.spi.inet.InetPluginProviderService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.far.business.emr.EMRF7Helper;
import kd.epm.far.business.emr.EMRMemberHelper;
import kd.epm.far.business.emr.dataset.edit.dto.EMRDatasetEditFormInput;
import kd.epm.far.business.emr.dataset.edit.dto.EMRSaveRequest;
import kd.epm.far.business.emr.f7.command.ModelExtendOpenResult;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;
import kd.epm.far.formplugin.emr.dataset.edit.BaseInfoAreaHelper;
import kd.epm.far.formplugin.emr.dataset.edit.DataRangeAreaHelper;
import kd.epm.far.formplugin.emr.dataset.edit.DisplayAreaHelper;
import kd.epm.far.formplugin.emr.dataset.edit.F7AreaHelper;
import kd.epm.far.formplugin.emr.dataset.edit.ToolAreaHelper;

public class EMRDatasetEditPlugin extends AbstractBaseFormPlugin implements InetConsumerService, InetPluginProviderService {

    /**
     * Operation key matched case-insensitively in receiveMessage; a message with this key saves
     * only when its data is an EMRSaveRequest, otherwise it is silently skipped.
     */
    public static final String EVENT_SAVE_REQUEST = "event_save_request";

    public EMRDatasetEditFormInput getFormInputParam() {
        return DisclosureFormHelper.getFormInputParam(getView(), EMRDatasetEditFormInput.class,true);
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        // Exposes this plugin through the inet provider interface so message handling can reach
        // the same form instance.
        return this;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each area helper attaches listeners for its own controls against this plugin; all four
        // run on every form open.
        BaseInfoAreaHelper.registerListener(this);
        DataRangeAreaHelper.registerListener(this);
        DisplayAreaHelper.registerListener(this);
        ToolAreaHelper.registerListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Base info is initialized before the F7 area, in this fixed order, whenever new data is
        // created.
        BaseInfoAreaHelper.init(this);

        F7AreaHelper.init(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the base info area takes part in F7 selection; the other areas never see this
        // event.
        BaseInfoAreaHelper.beforeF7Select(this, evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Clicks from controls without a key are dropped, so the helpers only ever get a non-empty
        // key.
        if (StringUtils.isEmpty(key)) {
            return;
        }
        // Both helpers get every keyed click and decide from the key whether it concerns them.
        DataRangeAreaHelper.click(this,key);
        DisplayAreaHelper.click(this,key);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Toolbar item clicks go to the tool area first, then to the data range area.
        ToolAreaHelper.itemClick(this,evt);
        DataRangeAreaHelper.itemClick(this,evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        DataRangeAreaHelper.propertyChanged(this,e);
        DisplayAreaHelper.propertyChanged(this,e);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Every closed child form's callback is passed to all three helpers in this order.
        BaseInfoAreaHelper.closedCallBack(this, closedCallBackEvent);
        DataRangeAreaHelper.closedCallBack(this, closedCallBackEvent);
        DisplayAreaHelper.closedCallBack(this, closedCallBackEvent);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
    }

    public EpbsOperationResult receiveMessage(IContext context) {
        try {
            // The inner try keeps a failure to serialize the message data for logging from
            // stopping the message from being handled.
            try {
                log.info("EMRDatasetEditPlugin receiveMessage : " + JSON.toJSONString(context.getData()));
            } catch (Exception ex) {
                log.error("EMRDatasetEditPlugin receiveMessage log error", ex);
            }
            if ("f7_open_window_result".equalsIgnoreCase(context.getOpKey())) {
                // The raw message data is converted to an open result; its members are turned into
                // display info and stored against the result's field id in the data range area.
                ModelExtendOpenResult f7ItemValue = EMRF7Helper.convertToF7Result(context.getData());
                DataRangeAreaHelper.receiveF7Result(this, f7ItemValue.getFieldId(), EMRMemberHelper.memberDisplayInfoConvertTo(f7ItemValue.getMembers()));
            }
            // The two key checks are separate ifs, so one message is tested against both keys.
            if (EVENT_SAVE_REQUEST.equalsIgnoreCase(context.getOpKey()) &&
                    context.getData() instanceof EMRSaveRequest) {
                ToolAreaHelper.save(this,(EMRSaveRequest)context.getData());
            }
        } catch (KDBizException kdBizException) {
            this.getView().showTipNotification(kdBizException.getMessage());
        } catch (Exception ex) {
            this.getView().showErrorNotification(ResManager.loadKDString("操作异常，请联系运维人员处理。", "ModelCreatePlugin_1",
                    "epm-far-formplugin", new Object[0]));
            log.error("EMRDatasetEditPlugin receiveMessage fail", ex);
        }
        // An empty result is returned in every case, even after an exception, so failures are
        // reported only through notifications and the log.
        return new EpbsOperationResult();
    }
}
