/*
 * Opens a disclosure report for reading in the WPS plugin mode. dataInit looks the report up by
 * the id from getReportId and caches its name under "reportname". It then asks
 * WpsPluginServiceHelper for view data built from the report's stored document URL. SendToVue
 * writes that result, or an error payload built from the exception, into the custom control the
 * front end renders.
 */
package kd.epm.far.formplugin.disclosure.wpsplugin;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.fidm.design.DisclosureDesignHelper;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.business.fidm.wpsplugin.WpsPluginServiceHelper;
import kd.epm.far.formplugin.common.dynamic.MainPage;
import kd.epm.far.formplugin.disclosure.base.AbstractReportViewPlugin;

/**
 * 报告查看插件
 * 处理报告浏览和查看功能
 */
public class WpsPluginReportCatViewPlugin extends AbstractReportViewPlugin implements MainPage {

    /**
     * Key of the custom control that SendToVue writes into; it has to match the control key on the
     * form.
     */
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";

    // =================================================================
    // OpenWord 抽象方法实现区域
    // =================================================================

    /**
     * 获取当前使用的WPS插件类型
     * 返回WPS插件方式参数
     *
     * @return WPS插件类型
     */
    @Override
    protected OpenWordEnum getWordView() {
        return OpenWordEnum.WPSPLUGIN;
    }

    // =================================================================
    // 数据初始化区域
    // =================================================================

    /**
     * 报告查看页面数据初始化
     * 执行流程：
     * 1. 获取报告ID并验证有效性
     * 2. 查询报告基本信息（文档URL、名称等）
     * 3. 调用查看服务获取展示数据
     * 4. 缓存报告名称并发送数据到前端
     * 5. 异常情况下发送错误信息给前端
     */
    @Override
    protected void dataInit() {
        Long reportId = getReportId();
        // A missing report id, or no report record for it, ends initialisation silently, so the
        // front end gets neither data nor an error payload.
        if (Objects.isNull(reportId)) {
            return;
        }

        // 查询报告基本信息
        DynamicObject report = DisclosureReportHelper.getReport(reportId);
        if (report != null) {
            String docUrl = report.getString("docurl");
            String docName = report.getString("name");

            // 缓存报告名称供前端使用
            getView().getPageCache().put("reportname", docName);

            try {
                // 获取报告查看数据
                Object result = WpsPluginServiceHelper.myReportView(reportId, docUrl, true);
                SendToVue(result);
            } catch (Exception ex) {
                // 发送错误信息到前端
                SendToVue(DisclosureDesignHelper.dataError(ex));
            }
        }
    }

    /**
     * 发送数据到Vue前端组件
     * 将处理后的数据传递给自定义控件便于前端渲染
     *
     * @param data 要传递的数据对象
     */
    protected void SendToVue(Object data) {
        CustomControl custom = (CustomControl) getView().getControl(CTL_CUSTOMCONTROLAP);
        // Each call hands exactly one payload to the control; a later call replaces what the front
        // end received before.
        custom.setData(data);
    }
}
