package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

/** Host stand-in: the delete operation (an operation of type "delete"). */
public class Delete extends FormOperate {

    public Delete(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}
