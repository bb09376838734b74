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
}
