/*
 * Describes a text field with caption, sign and entity, plus its edit style, lock states, width
 * and hyperlink flag. It keeps Element's createProperty and getControl, so it joins the form as a
 * plain text field with a FieldEdit editor. These settings are only stored through their setters.
 */
package kd.epm.far.business.common.control;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A text field a dynamic page adds: its caption and sign, and the entity its text names members of
 * (such as the members picked for a dimension).
 */
public class TextEditElement extends Element {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String entity;

    public TextEditElement(String name, String sign, String entity) {
        super(sign);
        this.name = name;
        this.entity = entity;
    }

    /** How the text is edited (1: in a single line) and the states it is locked in ("new,edit,view"). */
    private int editStyle;

    private String lock;

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    /** The column's width (as an entry column, e.g. "10%") and whether its text is a hyperlink. */
    private String width;

    private boolean hyperLink;

    public void setWidth(LocaleString width) {
        // A null width clears it; otherwise the text for the current locale is kept.
        this.width = width == null ? null : width.getLocaleValue();
    }

    public void setHyperLink(boolean hyperLink) {
        this.hyperLink = hyperLink;
    }
}
