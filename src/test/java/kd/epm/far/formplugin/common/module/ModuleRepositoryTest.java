/*
 * Drives the component edit form fidm_modulerepository, opened in a new tab from the app home and
 * always for model M1 through the dmmodelid parameter. The first test checks saving a new
 * component: it needs permission, preselects the root catalog and records a permission class link.
 * The second test checks that the catalog picker filters by model, catalog type and permission
 * class. The third checks that fields are locked for components of another source or in read-only
 * mode. The @Before method stores two models, so the model-scoped filters can be seen excluding
 * M2.
 */
package kd.epm.far.formplugin.common.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

public class ModuleRepositoryTest extends HostTestBase {

    /**
     * Ids of the two models stored before each test; m1 is the model the form always opens with.
     */
    private long m1;
    private long m2;

    @Before
    public void twoModels() {
        m1 = id(save("fidm_model", "number", "M1", "name", "Model 1", "status", "1"));
        m2 = id(save("fidm_model", "number", "M2", "name", "Model 2", "status", "1"));
    }

    private static long id(DynamicObject row) {
        return DynamicObject.toLong(row.getPkValue());
    }

    /**
     * Extra params are read as alternating key and value, so an odd count throws
     * ArrayIndexOutOfBoundsException; they are set after dmmodelid and so could replace it.
     */
    private FormView openComponent(Object... params) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fidm_modulerepository");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        param.setCustomParam("dmmodelid", String.valueOf(m1));
        for (int i = 0; i < params.length; i += 2) {
            param.setCustomParam((String) params[i], params[i + 1]);
        }
        return Host.open(param, Host.open("fidm_apphome", null));
    }

    /**
     * A new component passes its fields as the moduleInfo map instead of a pkId; comefrom and type
     * use the same codes as the stored components in the third test.
     */
    private FormView newComponent() {
        Map<String, Object> info = new HashMap<>();
        info.put("model", m1);
        info.put("number", "C01");
        info.put("name", "Revenue table");
        info.put("type", "table");
        info.put("comefrom", "1");
        return openComponent("moduleInfo", info);
    }

    private static String numbers(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("number")).collect(Collectors.toList()).toString();
    }

    @Test
    public void aNewComponentIsSavedWithItsCatalogAndPermissionClass() {
        // Only PC1 matches both model m1 and app epm, since PC2 has the other model and PC3
        // another app, so the picker offers just [PC1].
        long pc1 = id(save("fidm_permclass", "number", "PC1", "fidmmodel", m1, "app", "epm"));
        save("fidm_permclass", "number", "PC2", "fidmmodel", m2, "app", "epm");
        save("fidm_permclass", "number", "PC3", "fidmmodel", m1, "app", "far");

        // User 2 is stored as a non-admin, and making it the current user makes the save fail with
        // a permission error and store nothing; the test then switches back to user 1.
        save("bos_user", "id", 2L, "isadmin", false);
        RequestContext.get().setCurrUserId(2L);
        Host.itemClick(newComponent(), "btn_save");
        assertTrue(Host.takeShown().contains("fidm_modulerepository error: 您没有此操作权限。"));
        assertTrue(Store.query("fidm_modulerepository", null).isEmpty());

        RequestContext.get().setCurrUserId(1L);
        FormView view = newComponent();
        // After the form opens as user 1, the only catalog in the store is one numbered root, and
        // the form has preselected it.
        DynamicObject root = Store.query("fidm_modulecatalog", null).get(0);
        assertEquals("root", root.getString("number"));
        assertEquals(root.getPkValue(), ((DynamicObject) view.getModel().getValue("catalog")).getPkValue());
        assertEquals("[PC1]", numbers(Host.f7(view, "permclass")));

        Host.setValue(view, "permclass", pc1);
        Host.itemClick(view, "btn_save");
        DynamicObject saved = Store.query("fidm_modulerepository", null).get(0);
        assertEquals("Revenue table", saved.getString("name"));
        assertEquals(m1, saved.getLong("model"));
        assertEquals(root.getPkValue(), saved.getDynamicObject("catalog").getPkValue());
        // Saving links the permission class in bcm_permclass_entity under the new component's id,
        // returns that id as the form's return data and closes the form.
        DynamicObject permClass = Store.query("bcm_permclass_entity", null).get(0);
        assertEquals(saved.getPkValue(), permClass.getLong("entityid"));
        assertEquals(pc1, permClass.getLong("permclass"));
        assertEquals(saved.getPkValue(), view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    public void theCatalogPickerOffersTheModelsCatalogsOfComponentsThatTheUserMaySee() {
        // Catalogs of types 1 and 2 of m1 are offered, while type 3 (X) and M2A of the other model
        // are not. Catalogs without a permission link (root, A, B) are offered, sorted by number.
        save("fidm_modulecatalog", "model", m1, "number", "root", "catalogtype", "2");
        save("fidm_modulecatalog", "model", m1, "number", "A", "catalogtype", "1");
        save("fidm_modulecatalog", "model", m1, "number", "B", "catalogtype", "2");
        save("fidm_modulecatalog", "model", m1, "number", "X", "catalogtype", "3");
        save("fidm_modulecatalog", "model", m2, "number", "M2A", "catalogtype", "1");
        long hidden = id(save("fidm_modulecatalog", "model", m1, "number", "H", "catalogtype", "1"));
        long readOnly = id(save("fidm_modulecatalog", "model", m1, "number", "R", "catalogtype", "1"));
        DynamicObject reader = save("fidm_permclass", "number", "PC1", "fidmmodel", m1, "app", "fidm");
        // Adding an entry row and saving again stores the grant of permission "2" to user 1 on
        // PC1.
        DynamicObject entry = reader.getDynamicObjectCollection("entryentity").addNew();
        entry.set("user", 1L);
        entry.set("permission", "2");
        Store.save(reader);
        DynamicObject nobody = save("fidm_permclass", "number", "PC2", "fidmmodel", m1, "app", "fidm");
        // R is linked to PC1, which grants user 1, and stays visible; H is linked to PC2, which
        // has no entries, and is hidden.
        save("bcm_permclass_entity", "entityname", "fidm_modulecatalog", "entityid", readOnly, "fidmmodel", m1, "permclass", reader.getPkValue());
        save("bcm_permclass_entity", "entityname", "fidm_modulecatalog", "entityid", hidden, "fidmmodel", m1, "permclass", nobody.getPkValue());

        assertEquals("[A, B, R, root]", numbers(Host.f7(newComponent(), "catalog")));
    }

    @Test
    public void aComponentOfAnotherAppOrInReadOnlyModeIsLocked() {
        long c1 = id(save("fidm_modulerepository", "model", m1, "number", "C01", "name", "Revenue", "comefrom", "1", "type", "table"));
        long pc1 = id(save("fidm_permclass", "number", "PC1", "fidmmodel", m1, "app", "epm"));
        // Links c1 to PC1 under app epm, so opening c1 shows PC1 as its permission class.
        save("bcm_permclass_entity", "entityname", "fidm_modulerepository", "entityid", c1, "fidmmodel", m1, "app", "epm", "permclass", pc1);

        FormView view = openComponent("pkId", c1);
        assertEquals(pc1, ((DynamicObject) view.getModel().getValue("permclass")).getPkValue());
        // The enabled map holds only the fields the page changed: here all five basic fields are
        // disabled, and a tip is shown.
        assertEquals("{permclass=false, number=false, name=false, catalog=false, description=false}", view.getEnabled().toString());
        assertEquals("[tip: 非当前应用建立组件，请在组件来源应用修改基本信息。]", view.getMessages().toString());

        // A component with comefrom "5" and type ebreportsection locks only number and name and
        // shows no tip.
        long eb = id(save("fidm_modulerepository", "model", m1, "number", "E01", "name", "Budget", "comefrom", "5", "type", "ebreportsection"));
        FormView ebView = openComponent("pkId", eb);
        assertEquals("{number=false, name=false}", ebView.getEnabled().toString());
        assertTrue(ebView.getMessages().isEmpty());

        // isModelOnlyRead is passed as the string "true"; saving then shows only a tip, keeps the
        // form open and leaves description unset in the store.
        FormView readOnly = openComponent("pkId", c1, "isModelOnlyRead", "true");
        Host.setValue(readOnly, "description", "changed");
        Host.itemClick(readOnly, "btn_save");
        assertEquals("tip: 您没有该组件的读写权限，无法保存。", readOnly.getMessages().get(readOnly.getMessages().size() - 1));
        assertFalse(readOnly.isClosed());
        assertNull(Store.loadSingle("fidm_modulerepository", c1).getString("description"));
    }
}
