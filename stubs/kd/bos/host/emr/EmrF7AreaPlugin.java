/*
 * Fills the "items" entry from the input's f7Items when new data is created. receiveMessage
 * records the requested field or dimension id. click resolves the dimension, queries its member
 * entity once per entered number, and sends the result to the parent form.
 */
package kd.bos.host.emr;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * Stand-in for the member-picker area of the EMR app (form emr_f7_area), which the EMR forms embed.
 * It lists the pickers of its input (formInputParam: "f7Items", each with "fieldId", "name" and the
 * "members" picked so far) in the entry "items". The user names a field ("field": its id; a request
 * "f7_open_window_requst" of the page holding the area puts its "fieldId" there) and its members
 * ("members": member numbers, separated by commas) and clicks "btnok": the members of the field's
 * dimension (emr_field.dimension, epm_dimension.membermodel) go to the page holding the area as the
 * message "f7_open_window_result" ({formId, fieldId, members: [{id, number, name, range}]}). A request
 * "f7_dim_open_window_requst" names a dimension ("dimId") instead: its members go back as "f7_dim_open_window_result".
 */
public class EmrF7AreaPlugin extends AbstractFormPlugin implements IConsumerService {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object input = getView().getFormShowParameter().getCustomParam("formInputParam");
        JSONArray items = input == null ? null : JSON.parseObject(input.toString()).getJSONArray("f7Items");
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            int row = getModel().createNewEntryRow("items");
            getModel().setValue("fieldid", item.getString("fieldId"), row);
            getModel().setValue("fieldname", item.getString("name"), row);
            List<String> names = new ArrayList<>();
            JSONArray members = item.getJSONArray("members");
            for (int m = 0; members != null && m < members.size(); m++) {
                names.add(members.getJSONObject(m).getString("name"));
            }
            getModel().setValue("picked", String.join(",", names), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        // the request named a dimension ("dimId") or a field, whose dimension it is
        String dimId = getPageCache().get("dimId");
        Long id = Long.valueOf(String.valueOf(dimId != null ? dimId : getModel().getValue("field")).trim());
        DynamicObject field = dimId != null ? null : Store.loadSingle("emr_field", id);
        DynamicObject dimension = Store.loadSingle("epm_dimension", dimId != null ? id : field == null ? 0L : field.get("dimension"));
        if (dimension == null) {
            getView().showTipNotification("no dimension field " + id);
            return;
        }
        JSONArray members = new JSONArray();
        for (DynamicObject row : members(dimension, getModel().getValue("members"))) {
            members.add(new JSONObject().fluentPut("id", row.getPkValue()).fluentPut("number", row.getString("number"))
                    .fluentPut("name", row.getString("name")).fluentPut("range", 10));
        }
        JSONObject result = new JSONObject().fluentPut("formId", getView().getEntityId()).fluentPut(dimId != null ? "dimId" : "fieldId", id)
                .fluentPut("members", members);
        // The dimension request is dropped after the reply, so a later click without a new request
        // resolves through the "field" value again.
        getPageCache().remove("dimId");
        InteractivePageUtil.sendMessage(getView(), getView().getFormShowParameter().getParentFormId(),
                new EpbsContext<>(dimId != null ? "f7_dim_open_window_result" : "f7_open_window_result", result.toJSONString()));
    }

    /** The member rows of a dimension (epm_dimension) named by number ("numbers": separated by commas). */
    static List<DynamicObject> members(DynamicObject dimension, Object numbers) {
        List<DynamicObject> rows = new ArrayList<>();
        for (String number : numbers == null ? new String[0] : numbers.toString().split(",")) {
            rows.addAll(Store.query(dimension.getString("membermodel"), new QFilter[]{
                    new QFilter("dimension", "=", dimension.getPkValue()), new QFilter("number", "=", number.trim())}));
        }
        return rows;
    }

    @Override
    public EpbsOperationResult receiveMessage(IContext context) {
        if ("f7_open_window_requst".equalsIgnoreCase(context.getOpKey())) {
            getModel().setValue("field", JSON.parseObject(JSON.toJSONString(context.getData())).getString("fieldId"));
        } else if ("f7_dim_open_window_requst".equalsIgnoreCase(context.getOpKey())) {
            getPageCache().put("dimId", JSON.parseObject(JSON.toJSONString(context.getData())).getString("dimId"));
        }
        return new EpbsOperationResult();
    }
}
