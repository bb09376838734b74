package kd.bos.host.emr;

import java.util.EventObject;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Store;

/**
 * Stand-in for the member picker of the EMR app (form emr_memberpicker) that the business-model
 * board and its filter dialog open on a field's dimension (custom parameter "dimensionId": an
 * epm_dimension). The user names members ("members": member numbers, separated by commas) and
 * their range ("range", 10: the member itself) and clicks "btnok": the picker closes, handing its
 * opener {viewId, viewNumber, selectedMemberList: [{number, name, scope}]}. The store keeps no
 * views of a dimension: viewId is 0, viewNumber empty.
 */
public class EmrMemberPickerPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        DynamicObject dimension = Store.loadSingle("epm_dimension", getView().getFormShowParameter().getCustomParam("dimensionId"));
        int range = Integer.parseInt(String.valueOf(getModel().getValue("range")));
        JSONArray members = new JSONArray();
        for (DynamicObject row : EmrF7AreaPlugin.members(dimension, getModel().getValue("members"))) {
            members.add(new JSONObject().fluentPut("number", row.getString("number")).fluentPut("name", row.getString("name"))
                    .fluentPut("scope", range));
        }
        getView().returnDataToParent(new JSONObject().fluentPut("viewId", 0L).fluentPut("viewNumber", "")
                .fluentPut("selectedMemberList", members));
        getView().close();
    }
}
