/*
 * Shows a report in web mode: dataInit looks up the fidm_report row by the report id, caches its
 * name under "reportname", and sends the myReportView output to the Vue custom control. A null id
 * or missing row sends nothing, and a failure while building the view is sent as an error payload.
 */
package kd.epm.far.formplugin.disclosure.web;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.fidm.design.DisclosureDesignHelper;
import kd.epm.far.business.fidm.web.WebServiceHelper;
import kd.epm.far.formplugin.common.dynamic.MainPage;
import kd.epm.far.formplugin.disclosure.base.AbstractReportViewPlugin;

/**
 * @contructor WebReportCatViewPlugin()
 * @description 网页预览表单
 */
public class WebReportCatViewPlugin extends AbstractReportViewPlugin implements MainPage {
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";

    @Override
    protected OpenWordEnum getWordView() {
        return OpenWordEnum.WEB;
    }

    @Override
    protected void dataInit() {
        Long reportId = getReportId();
        if (Objects.isNull(reportId)) {
            return;
        }
        // queryOne yields null when no row matches, which skips the whole load.
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "name,docurl,isedit", new QFilter("id", "=", reportId).toArray());
        if (report != null) {
            String docName = report.getString("name");
            // The report name is kept in the page cache under "reportname" for later use on this
            // page.
            this.getView().getPageCache().put("reportname", docName);
            try {
                Object result = WebServiceHelper.myReportView(getDmModelId(), reportId);
                SendToVue(result);
            }
            catch (Exception ex) {
                SendToVue(DisclosureDesignHelper.dataError(ex));
            }
        }

    }


    //region about vue

    /**
     * 发送数据给vue
     * @param data
     */
    protected void SendToVue(Object data) {
        CustomControl custom = this.getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }

    //endregion
}
