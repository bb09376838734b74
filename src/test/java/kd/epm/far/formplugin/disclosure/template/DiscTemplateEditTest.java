/*
 * Tests the template edit form, opened as a new template from the list after catalog node 11 is
 * chosen, using the shared template data. The first test drags a dimension between the default and
 * parameter panels and fills the naming-rule grid. It then runs the save checks and reads back the
 * stored entries and the permission-class row. The second test checks the catalog picker's search.
 */
package kd.epm.far.formplugin.disclosure.template;

import static org.junit.Assert.assertEquals;

import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

public class DiscTemplateEditTest extends HostTestBase {

    /**
     * Node 11 is chosen before bar_add. The result is the newest open fidm_template child, or null
     * if none opened.
     */
    private static FormView openNew() {
        DiscTemplateListTest.data();
        FormView list = DiscTemplateListTest.openList();
        Host.treeNodeClick(list, "treeview", "11");
        Host.itemClick(list, "bar_add");
        return DiscTemplateListTest.child(list, "fidm_template");
    }

    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    @Test
    public void savesDefaultAndParameterDimensionsNamingRuleAndPermissionClass() {
        // The permission class is stored for model 100 and app epm before the form opens, and is
        // picked into permclass just before the final save.
        long permClass = DynamicObject.toLong(save("fidm_permclass", "number", "P1", "name", "P1", "fidmmodel", 100L, "app", "epm").getPkValue());
        FormView edit = openNew();
        // the fixed parameter dimensions are locked; Account is a default one, moved to the parameters and back
        assertEquals(Boolean.FALSE, edit.getEnabled().get("entity_f7"));
        // The payload names the target panel and the dragged field. Dropping account_f7 on
        // parampanel disables it, and dropping it back on defdimpanel lets member 54 be picked as
        // its default.
        Host.customEvent(edit, "parampanel", "drop", "[\"parampanel\",\"account_f7\"]");
        assertEquals(Boolean.FALSE, edit.getEnabled().get("account_f7"));
        Host.customEvent(edit, "defdimpanel", "drop", "[\"defdimpanel\",\"account_f7\"]");
        Host.pick(edit, "account_f7", 54L);

        // Two naming-rule rows: row 0 takes dimentity_f7 with a value type from the combo dialog,
        // and row 1 holds the fixed text Annual.
        Host.itemClick(edit, "addnew");
        Host.itemClick(edit, "addnew");
        Host.setValue(edit, "fieldname", "dimentity_f7", 0);
        // The value type dialog offers three items and refuses to close without a choice.
        Host.click(edit, "valuetype");
        FormView valueType = DiscTemplateListTest.child(edit, "fidm_comboitem");
        assertEquals(3, ((ComboEdit) valueType.getControl("comboitem")).getComboItems().size());
        Host.click(valueType, "btnok");
        assertEquals("tip: 请选择值类型。", last(valueType));
        Host.setValue(valueType, "comboitem", "编码");
        Host.click(valueType, "btnok");
        assertEquals("编码", edit.getModel().getValue("valuetype", 0));
        Host.setValue(edit, "fieldname", "val", 1);
        Host.setValue(edit, "value", "Annual", 1);
        // The first moveup lifts row 1 to the top, so the second finds it already first. The
        // stored order is therefore val then dimentity_f7, with desq 0 and 1.
        Host.itemClick(edit, "moveup");
        Host.itemClick(edit, "moveup");
        assertEquals("tip: 该行已经是第一行，不能上移。", last(edit));

        // The save checks run in order: an empty number and name are refused first, then a clash
        // with the existing T1; only T5 passes.
        Host.invokeOperation(edit, "save");
        assertEquals("tip: 请输入编码和名称。", last(edit));
        Host.setValue(edit, "number", "T1");
        Host.setValue(edit, "name", "New");
        Host.invokeOperation(edit, "save");
        assertEquals("tip: 已存在相同编码的报告模板。", last(edit));
        Host.setValue(edit, "number", "T5");
        Host.pick(edit, "permclass", permClass);
        Host.invokeOperation(edit, "save");

        DynamicObject saved = Store.query("fidm_template", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", "T5")}).get(0);
        // T1 to T3 hold sequences 1 to 3, so the new template gets 4.
        assertEquals(4, saved.getInt("sequence"));
        // Only Account (44) stays a default dimension, with member 54, and Entity to Scenario (40
        // to 43) are parameters. The combo text chosen in the dialog is stored as the value type
        // number.
        assertEquals("[44:54]", saved.getDynamicObjectCollection("defmembentry").stream()
                .map(r -> r.getLong("defdimension") + ":" + r.getLong("defmemberid")).collect(Collectors.toList()).toString());
        assertEquals("[40, 41, 42, 43]", saved.getDynamicObjectCollection("parammembentry").stream()
                .map(r -> r.getLong("paramdimension")).sorted().collect(Collectors.toList()).toString());
        assertEquals("[val::Annual:0, dimentity_f7:number::1]", saved.getDynamicObjectCollection("reportnamedefined").stream()
                .map(r -> r.getString("fieldname") + ":" + r.getString("valuetype") + ":" + r.getString("value") + ":" + r.getInt("desq"))
                .collect(Collectors.toList()).toString());
        // The store holds no other permission-class rows, so the first row belongs to T5 and
        // points at P1.
        DynamicObject perm = Store.query("bcm_permclass_entity", null).get(0);
        assertEquals(saved.getPkValue(), perm.get("entityid"));
        assertEquals(permClass, DynamicObject.toLong(perm.getDynamicObject("permclass").getPkValue()));
    }

    @Test
    public void theCatalogPickerGivesTheTemplateTheSecondMatchOfASearch() {
        FormView edit = openNew();
        Host.f7(edit, "templatecatalog");
        FormView picker = DiscTemplateListTest.child(edit, "fidm_tmplcatalogselect");
        // "u" matches Annual (11) and its child Sub (12)
        Host.search(picker, "searchap", "u");
        Host.click(picker, "searchnext");
        Host.click(picker, "btn_confirm");
        assertEquals(12L, DynamicObject.toLong(((DynamicObject) edit.getModel().getValue("templatecatalog")).getPkValue()));
    }
}
