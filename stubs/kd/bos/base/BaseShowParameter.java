package kd.bos.base;

import kd.bos.form.FormShowParameter;

/** Host stand-in: how a base-data form opens; with a pk id it opens that stored row. */
public class BaseShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;

    /** The row to open: the host loads the stored row of the "pkId" parameter. */
    public void setPkId(Object pkId) {
        setCustomParam("pkId", pkId);
    }

    /** The parameters, keeping the row to open (the platform holds it apart from them). */
    @Override
    public void setCustomParams(java.util.Map<String, Object> customParams) {
        Object pkId = getCustomParam("pkId");
        super.setCustomParams(customParams);
        if (pkId != null) {
            setCustomParam("pkId", pkId);
        }
    }
}
