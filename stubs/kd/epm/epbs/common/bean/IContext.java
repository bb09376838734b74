package kd.epm.epbs.common.bean;

import java.io.Serializable;

/** EPM base module replacement: a message between two pages: what it asks (op key) and its data. */
public interface IContext<T> extends Serializable {
    String getOpKey();

    T getData();
}
