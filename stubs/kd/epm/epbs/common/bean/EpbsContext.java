package kd.epm.epbs.common.bean;

/** EPM base module replacement: a message between two pages. */
public class EpbsContext<T> implements IContext<T> {
    private static final long serialVersionUID = 1L;
    private final String opKey;
    private final T data;

    public EpbsContext(String opKey, T data) {
        this.opKey = opKey;
        this.data = data;
    }

    @Override
    public String getOpKey() {
        return opKey;
    }

    @Override
    public T getData() {
        return data;
    }
}
