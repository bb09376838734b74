package kd.epm.far.business.common.control;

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
}
