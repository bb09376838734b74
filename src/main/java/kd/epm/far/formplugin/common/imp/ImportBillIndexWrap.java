/*
 * Pairs an import row with its position in the input list so that wrapped rows sort by that
 * position.
 */
package kd.epm.far.formplugin.common.imp;

import kd.bos.form.plugin.impt.ImportBillData;

public class ImportBillIndexWrap implements Comparable<ImportBillIndexWrap> {

    private ImportBillData bill;

    private int listIndex; // 表示在输入的列表中的顺序


    public ImportBillIndexWrap(ImportBillData bill, int listIndex) {
        this.bill = bill;
        this.listIndex = listIndex;
    }

    public ImportBillData getBill() {
        return bill;
    }

    public void setBill(ImportBillData bill) {
        this.bill = bill;
    }

    public int getListIndex() {
        return listIndex;
    }

    public void setListIndex(int listIndex) {
        this.listIndex = listIndex;
    }

    @Override
    public int compareTo(ImportBillIndexWrap another) {
        // Sorts ascending by listIndex; equal positions compare as 0, and Integer.compare cannot
        // overflow the way a subtraction could.
        return Integer.compare(this.listIndex, another.listIndex);
    }
}
