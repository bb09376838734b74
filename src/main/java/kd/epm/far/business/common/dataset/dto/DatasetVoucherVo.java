/*
 * Identifies the voucher type a dataset reads, by id, number and type.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

/**
 * The voucher type a dataset reads.
 */
public class DatasetVoucherVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Id, number and type are plain fields, and nothing here keeps them matching the same voucher.
     */
    private Long id;
    private String voucherNumber;
    private String voucherType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVoucherNumber() {
        return voucherNumber;
    }

    public void setVoucherNumber(String voucherNumber) {
        this.voucherNumber = voucherNumber;
    }

    public String getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(String voucherType) {
        this.voucherType = voucherType;
    }
}
