package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Host stand-in: opens a bill form; with a key, the stored row is shown (see kd.bos.host.Host#open). */
public class BillShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;

    public Object getPkId() {
        return getCustomParam("pkId");
    }

    /** The row to open: the host loads the stored row of the "pkId" parameter. */
    public void setPkId(Object pkId) {
        setCustomParam("pkId", pkId);
    }

    /** The parameters, keeping the row to open (the platform holds it apart from them). */
    @Override
    public void setCustomParams(java.util.Map<String, Object> customParams) {
        Object pkId = getPkId();
        super.setCustomParams(customParams);
        if (pkId != null) {
            setCustomParam("pkId", pkId);
        }
    }
}
