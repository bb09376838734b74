package kd.epm.far.business.common.f7.base;

import kd.bos.orm.query.QFilter;

/**
 * A member picker (F7) control of a dimension.
 */
public interface IF7Operator {

    /**
     * Sets the filter of the members the picker lists.
     */
    void setCustomFilter(QFilter filter);
}
