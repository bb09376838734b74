package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/** Host stand-in: how a base-data form opens; with a pk id it opens that stored row. */
public class BaseShowParameter extends BillShowParameter {
    private static final long serialVersionUID = 1L;
}
