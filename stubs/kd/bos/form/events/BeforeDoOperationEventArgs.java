package kd.bos.form.events;

import java.util.EventObject;

/** Host stand-in: an operation is about to run; a cancel stops it. */
public class BeforeDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** The variables of the operation: "source.operateKey" is its key. */
    public java.util.Map<String, String> getVarMap() {
        java.util.Map<String, String> vars = new java.util.HashMap<>();
        if (getSource() instanceof kd.bos.form.operate.FormOperate) {
            vars.put("source.operateKey", ((kd.bos.form.operate.FormOperate) getSource()).getOperateKey());
        }
        return vars;
    }
}
