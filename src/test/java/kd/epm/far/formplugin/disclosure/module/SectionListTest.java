/*
 * Checks the report section list fidm_sectionlist. With no sections in the user's working model,
 * it shows a tip. After a refresh, it lists components of type 10 with the template number and
 * selected area of their linked component info. rows joins module number, template number, area
 * and description with "|" for each entryentity row.
 */
package kd.epm.far.formplugin.disclosure.module;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

public class SectionListTest extends HostTestBase {

    private static long id(DynamicObject row) {
        return DynamicObject.toLong(row.getPkValue());
    }

    private static List<String> rows(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("modulenumber") + "|" + r.getString("templatenumber") + "|" + r.getString("selectedarea") + "|"
                        + r.getString("description")).collect(Collectors.toList());
    }

    @Test
    public void listsReportSectionsWithTheirSourceTemplates() {
        long model = id(save("fidm_model", "number", "M1", "name", "M1", "modeltype", DisModelTypeEnum.CM.getType(), "status", "1"));
        // The far_usermemory row makes model the working model of user 1, and the list reads it
        // from there.
        save("far_usermemory", "modifier", 1L, "appsign", "1", "modelid", model);
        FormView view = openFrom(Host.open("fidm_apphome", null), "fidm_sectionlist", "epm");
        assertEquals("tip: 当前体系无报表切片数据。", view.getMessages().get(0));

        long catalog = id(save("fidm_modulecatalog", "number", "MC", "name", "Sections", "model", model));
        long template = id(save("bcm_templateentity", "number", "BS", "name", "Balance sheet"));
        // component has a template, but orphan has none, so its row gets a null template number
        // and a description saying the linked template was deleted.
        long component = id(save("bcm_component_info", "template", template, "selectedarea", "A1:C9"));
        long orphan = id(save("bcm_component_info", "selectedarea", "B2:B3"));
        save("fidm_modulerepository", "model", model, "number", "S1", "name", "Assets", "type", "10", "catalog", catalog,
                "properties", "{\"componentId\":\"" + component + "\"}");
        save("fidm_modulerepository", "model", model, "number", "S2", "name", "Gone", "type", "10", "catalog", catalog,
                "properties", "{\"specialMap\":{\"componentId\":\"" + orphan + "\"}}");
        // T1 has type 3 and is left out of the list.
        save("fidm_modulerepository", "model", model, "number", "T1", "name", "Table", "type", "3", "catalog", catalog);
        Host.itemClick(view, "btn_refresh");
        assertEquals("[S1|BS|A1:C9|null, S2|null|B2:B3|该组件关联的报表模板已被删除。]", rows(view).toString());
        // The grid is disabled, so the listed rows are read-only.
        assertEquals(false, view.getEnabled().get("entryentity"));
    }
}
