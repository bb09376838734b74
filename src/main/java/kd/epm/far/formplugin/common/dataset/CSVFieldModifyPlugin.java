/*
 * Backs a dialog for renaming a CSV field and choosing its field type. On opening,
 * afterCreateNewData fills the name, true-name and type combo from the opener's custom parameters.
 * The combo gets 1 when the column name appears in the JSON "numfield" list and 2 when it does
 * not. Pressing confirm first runs checkName, then sends the edited values back to the parent and
 * closes the view.
 */
package kd.epm.far.formplugin.common.dataset;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

public class CSVFieldModifyPlugin extends AbstractBaseDMFormPlugin {
    private static final String COMBOFIELD ="combofield";
    private static final String SHOWNAME ="showname";
    private static final String COLUMNNAME ="columnname";
    private static final String CONFIRM ="confirm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the confirm button is registered, so click handles no other key.
        addClickListeners(CONFIRM);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The column name seeds the editable show name; the same parameter is read again on
        // confirm and echoed back unchanged.
        String columName=(String) this.getView().getFormShowParameter().getCustomParam(COLUMNNAME);
        if (Objects.nonNull(columName)){
            this.getModel().setValue(SHOWNAME,columName);
        }
        String trueName=(String) this.getView().getFormShowParameter().getCustomParam("truename");
        if (Objects.nonNull(trueName)){
            this.getModel().setValue("truename",trueName);
        }
        String numField=(String) this.getView().getFormShowParameter().getCustomParam("numfield");
        if (Objects.nonNull(numField)){
            // numfield arrives as a JSON array string; the membership test below compares against
            // columName, which may be null here.
            List<String> numNameList = (List<String>) SerializationUtils.fromJsonString(numField, List.class);
            if (numNameList.contains(columName)){
                this.getModel().setValue(COMBOFIELD,1);
            }else {
                this.getModel().setValue(COMBOFIELD,2);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (CONFIRM.equals(key)){
            // checkName returns true when the name is blank, so a true result stops the confirm
            // and leaves the dialog open.
            boolean falg = checkName();
            if (falg){
                return;
            }
            String showName=(String)this.getModel().getValue(SHOWNAME);
            String combofield=(String)this.getModel().getValue(COMBOFIELD);
            String sequence=(String) this.getView().getFormShowParameter().getCustomParam("sequence");
            String columName=(String) this.getView().getFormShowParameter().getCustomParam(COLUMNNAME);

            // The parent receives modifyname (the edited name), columname and sequence (both
            // echoed from the opening parameters) and fieldtype (the combo value).
            Map<String, String> returnData = Maps.newHashMapWithExpectedSize(2);
            returnData.put("modifyname",showName);
            returnData.put("columname",columName);
            returnData.put("fieldtype",combofield);
            returnData.put("sequence",sequence);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }


    /**
     * check名称是否为空
     * @return 名称为空时返回true
     */
    private boolean checkName() {
        String showName=(String)this.getModel().getValue(SHOWNAME);
        // Null and the empty string are both rejected; a name of only spaces passes this check.
        if (Objects.isNull(showName) || "".equals(showName)){
            this.getView().showTipNotification(ResManager.loadKDString("名称不能为空。",
                    "DatasetManagePlugin_2", "epm-far-formplugin", new Object[0]));
            return true;
        }
        return false;
    }
}
