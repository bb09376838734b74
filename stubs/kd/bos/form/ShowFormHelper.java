package kd.bos.form;

import kd.bos.list.ListShowParameter;

/** Host stand-in: builds the parameter that opens the list of an entity (as a picker when lookUp). */
public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(formId);
        param.setLookUp(true);
        param.setMultiSelect(isMultiSelect);
        return param;
    }
}
