/*
 * Stores a list of DisclosureListLine in the view's page cache as fastjson JSON under
 * "TemplateSortList" and reads it back. The setter replaces the whole list, and the getter parses
 * the stored string and returns an empty list, never null, when nothing usable is cached.
 */
package kd.epm.far.formplugin.disclosure.template.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.base.dto.DisclosureListLine;

public class DiscTemplateListPluginHelper {

    public static void setTemplateSortList(IFormView view, List<DisclosureListLine> list) {
        view.getPageCache().put("TemplateSortList", JSON.toJSONString(list));
    }

    public static List<DisclosureListLine> getTemplateSortList(IFormView view) {
        List<DisclosureListLine> list = new ArrayList<>(1);
        String templateSortMapStr = view.getPageCache().get("TemplateSortList");
        if (!StringUtils.isEmpty(templateSortMapStr)) {
            list = JSONArray.parseArray(templateSortMapStr, DisclosureListLine.class);
        }
        // This guard keeps the no-null return even if the parse yields null.
        if (list == null) {
            list = new ArrayList<>(1);
        }
        return list;
    }
}
