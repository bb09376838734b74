package kd.bos.form.field;

import kd.bos.entity.datamodel.IDataModel;

/** Host stand-in: the editor of a text field; a click on it reaches its click listeners. */
public class TextEdit extends FieldEdit {
    private IDataModel model;

    public void setModel(IDataModel model) {
        this.model = model;
    }
}
