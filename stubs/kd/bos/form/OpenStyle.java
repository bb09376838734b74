package kd.bos.form;

import java.io.Serializable;

/** Host stand-in: where a form opens: its show type and the tab or container key that holds it. */
public class OpenStyle implements Serializable {
    private static final long serialVersionUID = 1L;
    private ShowType showType = ShowType.Modal;
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    private StyleCss inlineStyleCss;
    private java.util.Map<String, String> custParam = new java.util.HashMap<>();

    /** The size of a dialog. */
    public StyleCss getInlineStyleCss() {
        return inlineStyleCss;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    /** Parameters of the place the form opens in (such as a card of a home page). */
    public java.util.Map<String, String> getCustParam() {
        return custParam;
    }

    public void setCustParam(java.util.Map<String, String> custParam) {
        this.custParam = custParam;
    }
}
