package kd.bos.form.operate;

import kd.bos.form.IFormView;

/** Host stand-in: an operation invoked on a form, such as save or delete. */
public class FormOperate {
    private final String operateKey;
    private final IFormView view;

    public FormOperate(String operateKey, IFormView view) {
        this.operateKey = operateKey;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public IFormView getView() {
        return view;
    }
}
