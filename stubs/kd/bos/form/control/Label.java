package kd.bos.form.control;

/** Host stand-in: a text shown on a form. */
public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    private final java.util.List<kd.bos.entity.Tips> tips = new java.util.ArrayList<>();

    /** A tip shown beside the label. */
    public void addTips(kd.bos.entity.Tips tip) {
        tips.add(tip);
    }

    public java.util.List<kd.bos.entity.Tips> getTips() {
        return tips;
    }
}
