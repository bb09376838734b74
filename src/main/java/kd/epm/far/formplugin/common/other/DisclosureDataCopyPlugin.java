/*
 * Drives a copy dialog. When the form is created, it prefills the number and name fields from the
 * CopyFormParam passed in by the caller. When OK is clicked, it copies the data under the entered
 * number and name through GeneralCopyHepler. The outcome is recorded as success or failure on an
 * operation-log parameter that the parent view holds under the COPY_LOG key, and that log is
 * written after each Save call that returns.
 */
package kd.epm.far.formplugin.common.other;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;

import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.other.GeneralCopyHepler;
import kd.epm.far.business.common.other.dto.CopyFormParam;
import kd.epm.far.business.common.other.dto.CopyFormResult;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogUtil;
import kd.epm.far.common.common.log.oplog.OperationResult;

public class DisclosureDataCopyPlugin extends AbstractFormPlugin {


    /**
     * Key under which the parent view holds the operation-log parameter for this copy.
     */
    private static final String COPY_LOG = "COPY_LOG";

    @Override
    public void registerListener(EventObject e) {
        //注册确定按钮的事件
        this.addClickListeners("btnok");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only non-empty initial values overwrite the fields, so a missing initial number or name
        // leaves the form's own value in place.
        CopyFormParam input = getFormInputParam();

        if (StringUtils.isNotEmpty(input.getInitNumber())) {
            this.getModel().setValue("number", input.getInitNumber());
        }

        if (StringUtils.isNotEmpty(input.getInitName())) {
            this.getModel().setValue("name", input.getInitName());
        }

    }

    @Override
    public void click(EventObject evt) {
        final String key = ((Control) evt.getSource()).getKey();
        switch (key){
            case "btnok":
                // The log parameter is read from the parent view before Save runs, because Save
                // closes this dialog when the copy succeeds.
                AnalysisOpLogParam logParam = AnalysisOpLogUtil.getLogParamFromView(getView().getParentView(), COPY_LOG);
                if (Save()){
                    logParam.buildOpResult(OperationResult.SUCCESS);
                }else {
                    logParam.buildOpResult(OperationResult.FAILURE);
                }
                AnalysisOpLogHelper.writeOperationLog(logParam);
                break;

        }

    }

    /**
     * Returns true only when copyData produces a result; the result is then sent to the parent as
     * JSON and the dialog closes. A null result or a KDBizException returns false and keeps the
     * dialog open, and the exception's message is shown as a tip. Other exception types are not
     * caught here, so they leave click before the log is written.
     */
    private boolean Save() {
        String newNumber = getModel().getValue("number").toString();
        String newName = getModel().getValue("name").toString();

        try {
            CopyFormParam input = getFormInputParam();

            CopyFormResult result = GeneralCopyHepler.copyData(input, newNumber, newName);

            if (result == null){
                return false;
            }

            this.getView().returnDataToParent(JSON.toJSONString(result));
            this.getView().close();
            return true;

        }catch (KDBizException bizEx){
            this.getView().showTipNotification(bizEx.getMessage());
            return false;
        }
    }

    private CopyFormParam getFormInputParam() {
        CopyFormParam input = DisclosureFormHelper.getFormInputParam(this.getView(), CopyFormParam.class, true);

        return input;
    }


}
