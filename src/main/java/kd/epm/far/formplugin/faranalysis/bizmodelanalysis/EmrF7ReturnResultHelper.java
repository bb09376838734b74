/*
 * Converts the raw object returned by a picker page into an EmrF7Result, reading the view and
 * member fields by key.
 */
package kd.epm.far.formplugin.faranalysis.bizmodelanalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 返回弹出页面选择的结果信息
 */
public class EmrF7ReturnResultHelper {

    /**
     * 得到弹出f7页面的选择信息
     */
    public static EmrF7Result getF7Result(Object result) {
        // Serializing and reparsing lets any map or bean with viewId, viewNumber and
        // selectedMemberList keys be read the same way.
        JSONObject f7Result = JSON.parseObject(JSON.toJSONString(result));
        EmrF7Result dimensionScope = new EmrF7Result();
        dimensionScope.setViewId(f7Result.getLong("viewId"));
        dimensionScope.setViewNumber(f7Result.getString("viewNumber"));
        String members = JSON.toJSONString(f7Result.get("selectedMemberList"));
        // The member list is serialized again and parsed into EmrDimMember beans by matching
        // property names.
        dimensionScope.setSelectedMemberList(JSON.parseArray(members, EmrDimMember.class));
        return dimensionScope;
    }
}
