package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Host stand-in: opens a bill form; with a key, the stored row is shown (see kd.bos.host.Host#open). */
public class BillShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;

    public Object getPkId() {
        return getCustomParam("pkId");
    }

    public void setPkId(Object pkId) {
        setCustomParam("pkId", pkId);
    }
}
