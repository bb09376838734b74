/*
 * Drives the default-dimension-value list form and its editor through the in-process Host, after
 * seeding model, dimension, member and far_dimdefaultvalue rows with the inherited save helper.
 * The builders model, dim and member each save one row and return its primary key, so later rows
 * can point at earlier ones by id. Every test opens the list from fidm_apphome and picks a model
 * with Host.setValue. The grid is then read back as pipe-joined strings through rows, so one
 * assertion compares whole rows. Child forms (editor, member picker, embedded control) are found
 * by entity id among their parent's children.
 */
package kd.epm.far.formplugin.common.dimension;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

public class DimDefaultValueListTest extends HostTestBase {

    /**
     * Serves both as every dimension's membermodel and as the picker form the editor opens, so the
     * members saved here are the ones the picker lists.
     */
    private static final String MEMBERS = "bcm_userdefinedmembertree";

    /**
     * Saves a model with status "1" whose number doubles as its name; the type passed in is what
     * the list forwards to the editor as modeltype.
     */
    private long model(String number, String type) {
        return id(save("fidm_model", "number", number, "name", number, "modeltype", type, "status", "1"));
    }

    /**
     * seq is stored as dseq, and the assertions show dimensions listed in that order, e.g. Entity
     * (1) before Currency (2).
     */
    private long dim(long model, String number, int seq) {
        return id(save("bcm_dimension", "model", model, "number", number, "name", number + " dim", "membermodel", MEMBERS, "dseq", seq));
    }

    /**
     * Names are the number plus " name", which is why grids show "CNY name" where the stored
     * number is CNY.
     */
    private long member(long dim, String number) {
        return id(save(MEMBERS, "dimension", dim, "number", number, "name", number + " name"));
    }

    private static long id(DynamicObject row) {
        return DynamicObject.toLong(row.getPkValue());
    }

    /**
     * The list opens as a child of the app home form under app "epm", through the inherited
     * openFrom.
     */
    private FormView openList() {
        return openFrom(Host.open("fidm_apphome", null), "far_default_dim_list", "epm");
    }

    /** Each grid row: dimension name, default member, range defaults, who set them. */
    private static List<String> rows(FormView list) {
        // A missing value prints as "null" and an empty one as nothing: "Entity dim|E1
        // name||admin" has a default member but no range.
        return list.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("name") + "|" + r.getString("defaultvalue") + "|" + r.getString("defaultcurs") + "|" + r.getString("modifior"))
                .collect(Collectors.toList());
    }

    @Test
    public void theListShowsTheDefaultsOfTheChosenModelAndReloads() {
        long m1 = model("M1", DisModelTypeEnum.CM.getType());
        // A second model of the same type, so switching models later shows the grid is replaced
        // rather than appended to.
        long m2 = model("M2", DisModelTypeEnum.CM.getType());
        long entity = dim(m1, "Entity", 1);
        long currency = dim(m1, "Currency", 2);
        dim(m2, "Account", 1);
        long cny = member(currency, "CNY");
        long usd = member(currency, "USD");
        // curmembers holds comma-joined member ids, which the grid shows as joined names "CNY
        // name,USD name"; modifier 1 resolves to the user saved next.
        save("far_dimdefaultvalue", "model", m1, "dimension", currency, "member", cny, "curmembers", cny + "," + usd,
                "modifier", 1L, "modifytime", new Date());
        // The user row is saved after the default and is still shown, so the modifier name is read
        // when the grid loads.
        save("bos_user", "id", 1L, "name", "admin", "isadmin", true);

        FormView list = openList();
        // Before any model is chosen, the first message is a tip and the grid is empty.
        assertEquals("tip: 请选择体系。", list.getMessages().get(0));
        assertTrue(rows(list).isEmpty());

        Host.setValue(list, "model", m1);
        // Entity has no stored default, so all three of its default columns print null.
        assertEquals("[Entity dim|null|null|null, Currency dim|CNY name|CNY name,USD name|admin]", rows(list).toString());

        // Saved behind the open form, this only appears after btn_refresh reloads the current
        // model's rows.
        save("far_dimdefaultvalue", "model", m1, "dimension", entity, "member", member(entity, "E1"), "modifier", 1L);
        Host.itemClick(list, "btn_refresh");
        // defaultcurs is empty rather than null because a default row now exists for Entity, just
        // without curmembers.
        assertEquals("Entity dim|E1 name||admin", rows(list).get(0));

        Host.setValue(list, "model", m2);
        assertEquals("[Account dim|null|null|null]", rows(list).toString());
    }

    @Test
    public void editingOpensTheEditorOfTheModelTypeWithTheSelectedDimensionsAndReloadsOnItsReturn() {
        long cm = model("M1", DisModelTypeEnum.CM.getType());
        long entity = dim(cm, "Entity", 1);
        long currency = dim(cm, "Currency", 2);
        dim(cm, "Account", 3);
        long cny = member(currency, "CNY");
        save("far_dimdefaultvalue", "model", cm, "dimension", currency, "member", cny);

        FormView list = openList();
        Host.setValue(list, "model", cm);
        Host.itemClick(list, "btn_edit");
        // With nothing selected, edit adds a tip instead of opening the editor; the last message
        // is read because earlier ones stay.
        assertEquals("tip: 请选择至少一条数据。", list.getMessages().get(list.getMessages().size() - 1));

        // Rows 0 and 1 (Entity, Currency) are chosen and Account at row 2 is not, which is why
        // dimVos holds two entries.
        Host.selectEntryRows(list, "entryentity", 0, 1);
        Host.itemClick(list, "btn_edit");
        FormView edit = child(list, "far_default_dim_edit");
        assertEquals(cm, DynamicObject.toLong(edit.getFormShowParameter().getCustomParam("model")));
        assertEquals(DisModelTypeEnum.CM.getType(), edit.getFormShowParameter().getCustomParam("modeltype"));
        // The selection reaches the editor as a JSON string; each entry carries dimId and, where
        // stored, the default member number (CNY, not its name).
        JSONArray vos = JSON.parseArray(edit.getFormShowParameter().getCustomParam("dimVos"));
        assertEquals(2, vos.size());
        assertEquals(entity, vos.getJSONObject(0).getLongValue("dimId"));
        assertEquals("CNY", vos.getJSONObject(1).getString("defaultValue"));

        // the editor saves a default and hands back its result: the list reloads
        save("far_dimdefaultvalue", "model", cm, "dimension", entity, "member", member(entity, "E1"));
        edit.returnDataToParent(true);
        Host.close(edit);
        assertEquals("E1 name", list.getModel().getEntryEntity("entryentity").get(0).getString("defaultvalue"));

        // closed without a result, the list stays as it was
        save("far_dimdefaultvalue", "model", cm, "dimension", currency, "member", member(currency, "USD"));
        Host.selectEntryRows(list, "entryentity", 1);
        Host.itemClick(list, "btn_edit");
        // child returns the editor just opened for row 1, not the one closed earlier.
        Host.close(child(list, "far_default_dim_edit"));
        assertEquals("CNY name", list.getModel().getEntryEntity("entryentity").get(1).getString("defaultvalue"));
    }

    @Test
    public void theEditorSetsTwoDimensionsDefaultsPickedFromTheirMembers() {
        long cm = model("M1", DisModelTypeEnum.CM.getType());
        long entity = dim(cm, "Entity", 1);
        long currency = dim(cm, "Currency", 2);
        // Entity gets one member and Currency two, saved CNY then USD; that order fixes the picker
        // row indexes used below.
        for (Object[] m : new Object[][]{{entity, "E1"}, {currency, "CNY"}, {currency, "USD"}}) {
            save(MEMBERS, "model", cm, "dimension", m[0], "number", m[1], "name", m[1] + " name");
        }
        FormView list = openList();
        Host.setValue(list, "model", cm);
        Host.selectEntryRows(list, "entryentity", 0, 1);
        Host.itemClick(list, "btn_edit");
        FormView edit = child(list, "far_default_dim_edit");
        assertEquals("Currency dim", edit.getModel().getEntryEntity("entryentity").get(1).getString("name"));

        // The picker opened from a row lists only that row's dimension members: one (E1) for
        // Entity.
        Host.cellClick(edit, "entryentity", 0, "defaultvalue");
        FormView picker = child(edit, MEMBERS);
        assertEquals(1, ((kd.bos.list.BillList) picker.getControl("billlistap")).getPageData().size());
        Host.selectRows(picker, 0);
        Host.close(picker);
        Host.cellClick(edit, "entryentity", 1, "defaultvalue");
        picker = child(edit, MEMBERS);
        // Row 1 of Currency's picker is USD, given the save order.
        Host.selectRows(picker, 1);
        Host.close(picker);
        Host.cellClick(edit, "entryentity", 1, "defaultcurs");
        picker = child(edit, MEMBERS);
        // Picking both rows for the range column stores their numbers joined by a comma.
        Host.selectRows(picker, 0, 1);
        Host.close(picker);
        assertEquals("CNY,USD", edit.getModel().getEntryEntity("entryentity").get(1).getString("defaultcurs"));
        // btnok saves, closes the editor and reloads the list, which then shows the picks as
        // member names.
        Host.click(edit, "btnok");
        assertTrue(edit.isClosed());
        assertEquals("[Entity dim|E1 name||null, Currency dim|USD name|CNY name,USD name|null]", rows(list).toString());
    }

    @Test
    public void aBudgetingModelsDefaultsFollowTheDatasetPickedInTheFormReplacedUnderItsPageId() {
        // For this model type, dimensions come from epm_dimension and each default is tied to a
        // dataset number through ebdataset.
        long eb = model("B1", DisModelTypeEnum.EB.getType());
        save("epm_dataset", "model", eb, "number", "ACT", "name", "ACT");
        long fcst = id(save("epm_dataset", "model", eb, "number", "FCST", "name", "FCST"));
        long version = id(save("epm_dimension", "model", eb, "number", "Version", "name", "Version", "membermodel", MEMBERS));
        save("far_dimdefaultvalue", "model", eb, "dimension", version, "member", member(version, "VA"), "ebdataset", "ACT");
        // Same dimension as the row above, told apart only by ebdataset.
        save("far_dimdefaultvalue", "model", eb, "dimension", version, "member", member(version, "VF"), "ebdataset", "FCST");

        FormView list = openList();
        Host.setValue(list, "model", eb);
        // With no dataset picked yet, the list shows the ACT default, ACT being the first dataset
        // saved.
        assertEquals("[Version|VA name||null]", rows(list).toString());
        // the embedded form is found among the open forms, as the console's "switch" finds it
        FormView control = Host.views().values().stream().filter(v -> "fidm_model_extendcontrol".equals(v.getEntityId())).findFirst().get();
        // Picking FCST by id on the embedded control reloads the list with the FCST default, VF.
        Host.setValue(control, "ebdataset", fcst);
        assertEquals("[Version|VF name||null]", rows(list).toString());
    }

    /**
     * reduce keeps the last match met in iteration; get throws NoSuchElementException when no
     * child has that entity id.
     */
    static FormView child(FormView parent, String formId) {
        return parent.getChildren().values().stream().filter(v -> formId.equals(v.getEntityId())).reduce((a, b) -> b).get();
    }
}
