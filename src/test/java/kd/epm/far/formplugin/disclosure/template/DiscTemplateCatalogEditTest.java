/*
 * Opens the catalog edit form modally to add a catalog under catalog 11 of model 100 from the
 * template list data, checks the sequence it proposes, then saves and checks the stored catalog
 * and its permission-class row.
 */
package kd.epm.far.formplugin.disclosure.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.epm.far.formplugin.HostTestBase;

public class DiscTemplateCatalogEditTest extends HostTestBase {

    @Test
    public void addsACatalogAfterItsSiblings() {
        DiscTemplateListTest.data();
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fidm_tmplcatalog");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // Custom params are strings. Parent 11 is Annual, which already has the child Sub with
        // sequence 1, so the new catalog is proposed sequence 2.
        param.setCustomParam("model", "100");
        param.setCustomParam("parent", "11");
        param.setCustomParam("catcalogType", "1");
        param.setCustomParam("type", "add");
        FormView edit = Host.open(param, Host.open("fidm_apphome", null));
        assertEquals(2, edit.getModel().getValue("sequence"));
        Host.setValue(edit, "number", "C12");
        Host.setValue(edit, "name", "Quarterly");
        // Saving closes the form. The stored catalog has status C, parent 11 and exactly one
        // bcm_permclass_entity row keyed by its id.
        Host.invokeOperation(edit, "save");
        assertTrue(edit.isClosed());
        DynamicObject saved = Store.query("fidm_tmplcatalog", new QFilter[]{new QFilter("number", "=", "C12")}).get(0);
        assertEquals("C", saved.getString("status"));
        assertEquals(11L, DynamicObject.toLong(saved.get("parent")));
        assertEquals(1, Store.query("bcm_permclass_entity", new QFilter[]{new QFilter("entityid", "=", saved.getPkValue())}).size());
    }
}
