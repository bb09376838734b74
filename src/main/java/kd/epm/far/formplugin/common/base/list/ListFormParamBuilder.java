/*
 * Builds a ListShowParameter through chained setters. The constructor creates one parameter
 * object, each setter changes that same object and returns the builder, and build() returns that
 * object itself rather than a copy. Calls made on the builder after build() therefore still change
 * a parameter the caller already holds.
 */
package kd.epm.far.formplugin.common.base.list;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

public class ListFormParamBuilder {
    private final ListShowParameter lfpb;

    public ListFormParamBuilder() {
        this.lfpb = new ListShowParameter();
    }

    public ListShowParameter build() {
        // Returns the live instance held in the field, so a builder should not be reused for a
        // second, different list page.
        return this.lfpb;
    }

    /**
     * 页面展示类型
     * 
     * @param showType
     * @return
     */
    public ListFormParamBuilder showType(final ShowType showType) {
        // showType and targetKey both write into the open style taken from the parameter, so
        // together they decide how and where the list page opens.
        lfpb.getOpenStyle().setShowType(showType);
        return this;
    }

    /**
     * 当前选择的签 TargetKey
     * 
     * @param tab
     * @return
     */
    public ListFormParamBuilder targetKey(final String tab) {
        lfpb.getOpenStyle().setTargetKey(tab);
        return this;
    }

    /**
     * 单据型表单标识
     * 
     * @param formId
     * @return
     */
    public ListFormParamBuilder billFormId(final String formId) {
        lfpb.setBillFormId(formId);
        return this;
    }

    /**
     * 当前会话存储id
     * 
     * @param pageId
     * @return
     */
    public ListFormParamBuilder pageId(final String pageId) {
        lfpb.setPageId(pageId);
        return this;
    }

    /**
     * 窗口名称
     * 
     * @param value
     * @return
     */
    public ListFormParamBuilder caption(final String value) {
        lfpb.setCaption(value);
        return this;
    }

    /**
     * 是否有功能权限
     * 
     * @param hasRight
     * @return
     */
    public ListFormParamBuilder hasRight(final boolean hasRight) {
        lfpb.setHasRight(hasRight);
        return this;
    }

    /**
     * 传递给打开页面的自定义参数
     * 
     * @param name
     * @param value
     * @return
     */
    public ListFormParamBuilder customParam(final String name, final Object value) {
        // Each call adds one named value, so several custom parameters can be passed by chaining
        // this call.
        lfpb.setCustomParam(name, value);
        return this;
    }

    /**
     * 关闭页面后的回调函数
     * 
     * @param closeCallBack
     * @return
     */
    public ListFormParamBuilder closeCallBack(final CloseCallBack closeCallBack) {
        lfpb.setCloseCallBack(closeCallBack);
        return this;
    }
}
