/*
 * Exercises the model list form, opened in a new main tab under app "epm", and the forms it leads
 * to. It covers creation from a source model, enabling, disabling, deleting, assigning
 * administrators and editing. Rows are seeded through save, and the acting user is switched with
 * RequestContext.setCurrUserId before the list is reopened. Results are read back from the list's
 * BillList page data, its last message or its child forms. bcm_modelperm rows make a user a model
 * administrator, perm_userdimobj rows let a non-admin user see a model, and a far_usermemory row
 * marks one model as current.
 */
package kd.epm.far.formplugin.common.model;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.epm.far.formplugin.HostTestBase;

public class DiscModelListTest extends HostTestBase {

    private FormView openModels() {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("fidm_model");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        return Host.open(param, Host.open("fidm_apphome", null));
    }

    /**
     * Every model here is CM type; the enable and disable asserts show status "1" as enabled and
     * "0" as disabled.
     */
    private static long model(String number, String appType, String status) {
        return DynamicObject.toLong(save("fidm_model", "number", number, "name", "Model " + number, "apptype", appType,
                "status", status, "modeltype", DisModelTypeEnum.CM.getType()).getPkValue());
    }

    /**
     * One field per row of the current page, in display order.
     */
    private static List<String> shown(FormView list, String field) {
        return ((BillList) list.getControl("billlistap")).getPageData().stream()
                .map(r -> r.getString(field)).collect(Collectors.toList());
    }

    /**
     * Only the newest message; earlier ones stay in the list.
     */
    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    /**
     * Returns null when no child with that entity id is open, which the tests use to prove a form
     * did not open.
     */
    private static FormView child(FormView view, String formId) {
        return view.getChildren().values().stream().filter(c -> formId.equals(c.getEntityId())).findFirst().orElse(null);
    }

    @Test
    public void theListShowsTheAppsModelsTheUserMaySeeWithTheCurrentOneAndItsAdmins() {
        long m1 = model("M1", "1", "1");
        long m2 = model("M2", "3", "1");
        // M3 (apptype "2") is left out while M1 ("1") and M2 ("3") are listed.
        model("M3", "2", "1");
        // Saving a username on the admin row is what fills M1's adminname column.
        save("bcm_modelperm", "fidmmodel", m1, "app", "epm", "username", "administrator");
        // Marks M1 as current for user 1, which the iscurrent column shows.
        save("far_usermemory", "modifier", 1L, "appsign", "1", "modelid", m1);

        FormView list = openModels();
        assertEquals("[M1, M2]", shown(list, "number").toString());
        assertEquals("[当前体系, null]", shown(list, "iscurrent").toString());
        assertEquals("[administrator, null]", shown(list, "adminname").toString());

        save("bos_user", "id", 2L, "isadmin", false);
        save("perm_userdimobj", "user", 2L, "entitynum", "fidm_model", "dimobjid", m2);
        RequestContext.get().setCurrUserId(2L);
        // User 2 is no admin and holds a right only on M2, so a list reopened as that user shows
        // M2 alone.
        assertEquals("[M2]", shown(openModels(), "number").toString());
    }

    @Test
    public void aModelIsCreatedFromASourceModel() {
        // Fixed ids matter: the created model takes the chosen source's id, 7002, and its name.
        save("bcm_model", "id", 7001L, "number", "C1", "name", "Group");
        save("bcm_model", "id", 7002L, "number", "C2", "name", "Region");
        FormView list = openModels();
        Host.itemClick(list, "btn_addnew");
        FormView create = child(list, "fidm_model_create");
        Host.setValue(create, "selectmodel", DisModelTypeEnum.CM.getType());
        // Choosing the CM type fills the grid with both source models.
        assertEquals(2, create.getModel().getEntryRowCount("entryentity"));

        Host.click(create, "btn_save");
        // Saving with no row chosen adds a tip and leaves the form open.
        assertEquals("tip: 请选择一行数据。", last(create));
        Host.rowClick(create, "entryentity", 1);
        Host.click(create, "btn_save");

        assertTrue(create.isClosed());
        assertEquals(7002L, create.getReturnData());
        DynamicObject created = Store.loadSingle("fidm_model", 7002L);
        assertEquals("Region", created.getString("name"));
        // apptype and status "1" are set on creation, not copied from the source.
        assertEquals("1", created.getString("apptype"));
        assertEquals("1", created.getString("status"));
        assertEquals("[C2]", shown(list, "number").toString());

        // a user without the create right is refused
        save("bos_user", "id", 2L, "isadmin", false);
        RequestContext.get().setCurrUserId(2L);
        FormView refused = openModels();
        Host.itemClick(refused, "btn_addnew");
        assertEquals("tip: 您没有此操作权限。", last(refused));
        // child returns null here, so the create form never opened.
        assertNull(child(refused, "fidm_model_create"));
    }

    @Test
    public void anAdminOfTheModelEnablesAndDisablesOneModelAtATime() {
        long m1 = model("M1", "1", "1");
        // M2 starts disabled.
        long m2 = model("M2", "1", "0");
        save("bos_user", "id", 2L, "isadmin", false);
        save("perm_userdimobj", "user", 2L, "entitynum", "fidm_model", "dimobjid", m1);
        save("perm_userdimobj", "user", 2L, "entitynum", "fidm_model", "dimobjid", m2);
        FormView list = openModels();

        Host.itemClick(list, "btn_enable");
        // Enable needs exactly one selected row: none and two each give a tip.
        assertEquals("tip: 请选择具体行。", last(list));
        Host.selectRows(list, 0, 1);
        Host.itemClick(list, "btn_enable");
        assertEquals("tip: 只能选中一个体系。", last(list));

        Host.selectRows(list, 1);
        Host.itemClick(list, "btn_enable");
        assertEquals("success: 已启用。", last(list));
        assertEquals("1", Store.loadSingle("fidm_model", m2).getString("status"));
        Host.selectRows(list, 1);
        Host.itemClick(list, "btn_enable");
        // Enabling an enabled model is refused with a tip.
        assertEquals("tip: 体系已启用。", last(list));

        RequestContext.get().setCurrUserId(2L);
        FormView other = openModels();
        Host.selectRows(other, 0);
        Host.itemClick(other, "btn_disable");
        // User 2 sees M1 but has no admin row for it, so disabling is refused.
        assertEquals("tip: 您不是该体系管理员，无法操作。", last(other));
        DynamicObject perm = Store.newObject("bcm_modelperm");
        perm.set("fidmmodel", m1);
        perm.set("app", "epm");
        // Admin rights also come from a user line in the bcm_modelperm entry; after it is saved,
        // the same still-open list can disable M1.
        perm.getDynamicObjectCollection("entryentity").addNew().set("user", 2L);
        Store.save(perm);
        Host.itemClick(other, "btn_disable");
        assertEquals("success: 已禁用。", last(other));
        assertEquals("0", Store.loadSingle("fidm_model", m1).getString("status"));
        // The count covers the operations above; the test pins the total, not which attempts each
        // logged.
        assertEquals(3, Store.query("bos_operationlog", null).size());
    }

    @Test
    public void onlyADisabledModelThatIsNotTheCurrentOneIsDeletedAfterAConfirm() {
        long m1 = model("M1", "1", "1");
        long m2 = model("M2", "1", "0");
        long m3 = model("M3", "1", "1");
        save("bcm_modelperm", "fidmmodel", m2, "app", "epm", "username", "administrator");
        // M3 is current for user 1 and M2 has an admin row that deletion must remove.
        save("far_usermemory", "modifier", 1L, "appsign", "1", "modelid", m3);
        FormView list = openModels();

        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_delete");
        assertEquals("tip: 已启用体系不可删除。", last(list));
        Host.selectRows(list, 2);
        Host.itemClick(list, "btn_delete");
        // M3 is also enabled, yet the current-model tip is the one shown.
        assertEquals("tip: 当前模型不可删除。", last(list));
        // Both refused deletes are logged with FAILURE.
        assertEquals(2, Store.query("bos_operationlog", new QFilter[]{new QFilter("opresult", "=", "FAILURE")}).size());

        Host.selectRows(list, 1);
        Host.itemClick(list, "btn_delete");
        // A valid delete asks first; nothing is removed until Host.confirm answers true.
        assertEquals("confirm: 确认是否删除", last(list));
        Host.confirm(list, true);
        assertEquals("success: 删除成功。", last(list));
        assertNull(Store.loadSingle("fidm_model", m2));
        // The deleted model's admin row goes with it.
        assertTrue(Store.query("bcm_modelperm", null).isEmpty());
        assertEquals("[M1, M3]", shown(list, "number").toString());
    }

    @Test
    public void administratorsAreAssignedAndOnlyAnAdministratorOpensAModelToEditIt() {
        long m1 = model("M1", "1", "1");
        save("bos_user", "id", 1L, "name", "administrator", "isadmin", true);
        save("bos_user", "id", 2L, "name", "Li", "isadmin", false);
        save("perm_userdimobj", "user", 2L, "entitynum", "fidm_model", "dimobjid", m1);
        RequestContext.get().setCurrUserId(2L);
        FormView refused = openModels();
        // Opening a model by its number link is refused for a non-admin and opens no child.
        Host.hyperLink(refused, 0, "number");
        assertEquals("tip: 您不是该体系管理员，无法操作。", last(refused));
        assertTrue(refused.getChildren().isEmpty());

        RequestContext.get().setCurrUserId(1L);
        FormView list = openModels();
        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_distribute");
        FormView perm = child(list, "bcm_modelperm");
        // The caption joins a fixed prefix with the selected model's name.
        assertEquals("体系管理 - Model M1", perm.getFormShowParameter().getCaption());
        Host.addEntryRow(perm, "entryentity");
        // Adds user 2 as an administrator line and saves it.
        Host.setValue(perm, "user", 2L, 0);
        Host.invokeOperation(perm, "save");
        perm.close();
        // adminname still reads administrator alone after the save; user 2's line does not show
        // there.
        assertEquals("[administrator]", shown(list, "adminname").toString());

        RequestContext.get().setCurrUserId(2L);
        FormView admin = openModels();
        Host.hyperLink(admin, 0, "number");
        FormView edit = child(admin, "fidm_model");
        // Now an administrator, user 2 opens the edit form, where number cannot be changed.
        assertEquals(Boolean.FALSE, edit.getEnabled().get("number"));
        Host.setValue(edit, "name", "Group disclosure");
        Host.itemClick(edit, "save");
        assertTrue(edit.isClosed());
        // Saving closes the form and the list reloads with the new name.
        assertEquals("[Group disclosure]", shown(admin, "name").toString());
    }
}
