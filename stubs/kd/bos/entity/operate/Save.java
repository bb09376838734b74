package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

/** Host stand-in: the save operation (an operation of type "save"). */
public class Save extends FormOperate {

    public Save(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}
