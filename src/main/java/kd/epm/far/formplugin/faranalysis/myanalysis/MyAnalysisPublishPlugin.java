/*
 * Backs the publish dialog. Fields are prefilled from custom parameters when the form is created.
 * Clicking the save button validates the code and name, then builds and saves a new far_myanalysis
 * record directly rather than through the form's own save operation. It then writes a publish log
 * entry, hands the new id back to the opener and closes. The board content travels unchanged from
 * the viewdata custom parameter into the record.
 */
package kd.epm.far.formplugin.faranalysis.myanalysis;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.EventObject;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.faranalysis.AnalysisServiceHelper;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisPublishLogServiceHelper;

/**
 * 发布到我的分析：以分析看板的内容（viewdata）和缺省维度参数新增一条我的分析，记录发布日志，返回新id。
 */
public class MyAnalysisPublishPlugin extends AbstractBaseDMFormPlugin {
    private static final String BTN_SAVE = "btn_save";
    private static final String MODEL = "model";
    private static final String VIEWDATA = "viewdata";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_SAVE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Model and template come from the opener's parameters. Number and name start as the
        // board's own, so leaving the number unchanged passes only if that number is not yet used
        // in My Analysis for the model.
        getModel().setValue(MODEL, getFormCustomParam("dmmodelid"));
        getModel().setValue("template", getFormCustomParam("templateID"));
        getModel().setValue("number", getFormCustomParam("key_temp_number"));
        getModel().setValue("name", getFormCustomParam("key_temp_name"));
    }

    @Override
    public void click(EventObject evt) {
        // Any other clicked control, and any failed validation, ends here; validateNumber has
        // already shown its notice.
        if (!BTN_SAVE.equals(((Control) evt.getSource()).getKey()) || !validateNumber()) {
            return;
        }
        String viewdata = (String) getFormCustomParam(VIEWDATA);
        DynamicObject myAnalysis = BusinessDataServiceHelper.newDynamicObject("far_myanalysis");
        myAnalysis.set("number", getModel().getValue("number"));
        myAnalysis.set("name", getModel().getValue("name"));
        myAnalysis.set("description", getModel().getValue("description"));
        myAnalysis.set(MODEL, getModel().getValue(MODEL));
        myAnalysis.set("template", getModel().getValue("template"));
        myAnalysis.set(VIEWDATA, viewdata);
        // 缺省参数取看板查询区的维度，之后由预览界面逐个维度更新
        myAnalysis.set("defaultparam", SerializationUtils.toJsonString(AnalysisServiceHelper.getDefaultparamData(
                JSON.parseObject(viewdata).getJSONObject("queryConfig").getJSONArray("dimList"))));
        myAnalysis.set("creator", RequestContext.get().getCurrUserId());
        myAnalysis.set("createtime", TimeServiceHelper.now());
        // The record is saved before the publish log is written and before its id is read for the
        // parent.
        SaveServiceHelper.save(new DynamicObject[]{myAnalysis});
        // One log row per publish is inserted as a batch of one. It holds the source board id, the
        // published name, the target type label and the flag "1".
        AnalysisPublishLogServiceHelper.batchInsertAnalysisPublishLog(Collections.singletonList(
                AnalysisPublishLogServiceHelper.newAnalysisPublishLog((Long) getFormCustomParam("templateID"), myAnalysis.getString("name"),
                        ResManager.loadKDString("我的分析", "MyAnalysisPublishPlugin_0", "epm-far-formplugin"), "1")));
        returnDataToParent(myAnalysis.getLong("id"));
        getView().close();
    }

    /**
     * Three checks run in order, each showing its own notice and returning false. Number and name
     * must both be filled. The number must have the required format. The number must be unique
     * among this model's My Analysis records.
     */
    private boolean validateNumber() {
        String number = (String) getModel().getValue("number");
        if (StringUtils.isEmpty(number) || StringUtils.isEmpty((String) getModel().getValue("name"))) {
            getView().showTipNotification(ResManager.loadKDString("请填写编码和名称。", "MyAnalysisPublishPlugin_1", "epm-far-formplugin"));
            return false;
        }
        // The regex allows only ASCII letters, digits, '-', '_' and '.', and its lookahead rejects
        // a leading underscore. The extra tests reject a leading dot or hyphen and any "..". For
        // example, "A-1.2" passes, while "_a", ".a", "-a" and "a..b" fail.
        if (!Pattern.matches("^(?!_)[-a-zA-Z0-9_.]+$", number) || number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
            getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线、半角下划线，不可以小数点、半角横线和下划线开头，小数点不可连续。", "MyAnalysisPublishPlugin_2", "epm-far-formplugin"));
            return false;
        }
        // Uniqueness is checked per model using dmmodelid from the opener, not the form's model
        // field; afterCreateNewData starts both with the same value.
        QFilter filter = new QFilter(MODEL, "=", getFormCustomParam("dmmodelid"));
        filter.and("number", "=", number);
        if (QueryServiceHelper.exists("far_myanalysis", new QFilter[]{filter})) {
            getView().showTipNotification(ResManager.loadKDString("编码已存在。", "MyAnalysisPublishPlugin_3", "epm-far-formplugin"));
            return false;
        }
        return true;
    }
}
