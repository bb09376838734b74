/*
 * Checks the catalog select form opened from the template field of a new template: a search steps
 * through the matches, and confirm writes the current match back.
 */
package kd.epm.far.formplugin.disclosure.template;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

public class DiscTemplateCatalogSelectTest extends HostTestBase {

    @Test
    public void picksTheTemplatesCatalogWithSearch() {
        DiscTemplateListTest.data();
        // A second child of 11, Sub two with id 13, is added so that "sub" matches both Sub (12)
        // and Sub two.
        save("fidm_tmplcatalog", "id", 13L, "number", "C12", "name", "Sub two", "model", 100L, "parent", 11L, "catalogtype", "1", "sequence", 2);
        FormView list = DiscTemplateListTest.openList();
        Host.treeNodeClick(list, "treeview", "11");
        Host.itemClick(list, "bar_add");
        FormView edit = DiscTemplateListTest.child(list, "fidm_template");
        Host.f7(edit, "templatecatalog");
        FormView select = DiscTemplateListTest.child(edit, "fidm_tmplcatalogselect");
        Host.search(select, "searchap", "sub");
        // Stepping back from the first match keeps the selection and shows a tip. searchnext then
        // moves to id 13, which confirm copies into templatecatalog.
        Host.click(select, "searchbefore");
        assertEquals("tip: 当前选中的是第一条内容。", select.getMessages().get(select.getMessages().size() - 1));
        Host.click(select, "searchnext");
        Host.click(select, "btn_confirm");
        assertEquals(13L, ((DynamicObject) edit.getModel().getValue("templatecatalog")).getLong("id"));
    }
}
