/*
 * Tests the disclosure parameter list and its editors. The list shows global parameters on one tab
 * and, on the other, the rows of a picked model. Clicking a row opens exactly one child editor
 * whose kind depends on the parameter; saving in it writes through DMConfigServiceHelper and
 * reloads the list. adminModel grants the current user the model administration that the save
 * buttons require.
 */
package kd.epm.far.formplugin.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.formplugin.HostTestBase;

/**
 * The disclosure parameters: the list, global and per model (job 1), and the editors of each kind
 * of parameter (job 2), opened from a row of the list.
 */
public class DMConfigSettingTest extends HostTestBase {

    /**
     * The expected global rows in list order, as number plus shown value, which fixes the row
     * indexes used by edit: 0 is FIDM02 and 5 is FIDM08; an empty value leaves a trailing space
     * after the number.
     */
    private static final String GLOBAL = "[FIDM02 , FIDM04 , FIDM05 0, FIDM06 否, FIDM07 否, FIDM08 ]";

    private FormView openList() {
        return openFrom(Host.open("fidm_apphome", null), "fidm_configsettinglist", "epm");
    }

    /** The rows of the list: number and shown value. */
    private static String rows(FormView list) {
        List<DynamicObject> rows = list.getModel().getEntryEntity("entryentity");
        return rows.stream().map(r -> r.getString("number") + " " + r.getString("configname")).collect(Collectors.toList()).toString();
    }

    /** Clicks a row of the list and gives the editor it opened. */
    private static FormView edit(FormView list, int row) {
        Host.rowClick(list, "entryentity", row);
        // Each click must leave exactly one child, so an editor that stays open has to be closed
        // before the next edit on the same list.
        assertEquals(1, list.getChildren().size());
        return list.getChildren().values().iterator().next();
    }

    /** The stored settings of a global parameter. */
    private static JSONObject configtext(String number) {
        // Model id 0 selects the global item; configtext holds the JSON settings of the editors
        // that store objects.
        return JSON.parseObject(DMConfigServiceHelper.getItemByNumber(0L, number).get("configtext").toString());
    }

    /** A model that the current user administers in the disclosure app. */
    private static long adminModel() {
        long model = DynamicObject.toLong(save("fidm_model", "number", "M1", "name", "M1", "status", "1").getPkValue());
        DynamicObject perm = save("bcm_modelperm", "fidmmodel", model, "app", "fidm");
        // The user is added as an entry of the model's bcm_modelperm row for the fidm app, and the
        // row is saved again so the entry is stored.
        perm.getDynamicObjectCollection("entryentity").addNew().set("user", RequestContext.get().getCurrUserId());
        Store.save(perm);
        return model;
    }

    @Test
    public void globalAndModelParametersAreBrowsedAndTheListReloadsAfterASave() {
        long m1 = adminModel();
        // A model-level FIDM06 with value 0 is seeded; it must not appear among the global rows.
        save("fidm_configsetting", "number", "FIDM06", "name", "启用协同编辑", "description", "", "config", "0", "model", m1);
        FormView list = openList();
        assertEquals(GLOBAL, rows(list));

        Host.selectTab(list, "tabap", "localparameter");
        assertTrue(list.getVisible().get("model"));
        Host.setValue(list, "model", m1);
        Host.itemClick(list, "refresh");
        // The choice value 0 is shown as 否 and 1 as 是.
        assertEquals("[FIDM06 否]", rows(list));

        FormView editor = edit(list, 0);
        assertEquals("0", editor.getModel().getValue("config"));
        Host.setValue(editor, "config", "1");
        Host.click(editor, "btnsave");
        // Saving closes the editor, posts a success message to the list and reloads its rows.
        assertTrue(editor.isClosed());
        assertTrue(list.getMessages().contains("success: 保存成功。"));
        assertEquals("[FIDM06 是]", rows(list));

        // the global value stays as it was
        Host.selectTab(list, "tabap", "globalparameter");
        assertFalse(list.getVisible().get("model"));
        assertEquals(GLOBAL, rows(list));
        assertFalse(DMConfigServiceHelper.getBoolByNumber("FIDM06"));
    }

    @Test
    public void aModelStartsFromTheGlobalValueAndOnlyViewersSeeTheList() {
        long m1 = adminModel();
        FormView list = openList();
        Host.setValue(list, "model", m1);
        // an editor opened from a global row edits the global value, even with a model picked
        FormView editor = edit(list, 2);
        // Row 2 is the integer parameter FIDM05, whose editor keeps the number in configname and
        // confirms with btnok instead of btnsave.
        assertEquals(0, editor.getModel().getValue("configname"));
        Host.setValue(editor, "configname", 7);
        Host.click(editor, "btnok");
        assertEquals(GLOBAL.replace("FIDM05 0", "FIDM05 7"), rows(list));
        Host.selectTab(list, "tabap", "localparameter");
        // The model tab stays empty because the global edit added no model-level row.
        assertEquals("[]", rows(list));

        save("bos_user", "id", 2L, "isadmin", false);
        RequestContext.get().setCurrUserId(2L);
        // A non-administrator with no model permission sees an empty list, global rows included.
        assertEquals("[]", rows(openList()));
    }

    @Test
    public void choiceAndIntegerParametersAreSavedAndAnEmptyValueIsRefused() {
        adminModel();
        FormView list = openList();
        FormView choice = edit(list, 3);
        assertEquals("FIDM06", choice.getModel().getValue("number"));
        assertFalse(choice.getEnabled().get("number"));
        // Saving an empty choice is refused with an error and leaves the editor open.
        Host.setValue(choice, "config", null);
        Host.click(choice, "btnsave");
        assertEquals("[error: 请选择参数值]", choice.getMessages().toString());
        assertFalse(choice.isClosed());
        Host.setValue(choice, "config", "1");
        Host.click(choice, "btnsave");
        assertTrue(DMConfigServiceHelper.getBoolByNumber("FIDM06"));

        FormView integer = edit(list, 2);
        Host.setValue(integer, "configname", null);
        Host.click(integer, "btnok");
        assertEquals("[error: 请输入参数值]", integer.getMessages().toString());
        Host.setValue(integer, "configname", 12);
        Host.click(integer, "btnok");
        // The earlier choice save shows FIDM06 as 是 among the reloaded rows, and FIDM05 now shows
        // 12.
        assertEquals("[FIDM02 , FIDM04 , FIDM05 12, FIDM06 是, FIDM07 否, FIDM08 ]", rows(list));
        // The integer is stored as text in config, not in configtext.
        assertEquals("12", DMConfigServiceHelper.getItemByNumber(0L, "FIDM05").get("config"));
    }

    @Test
    public void serviceAndPromptSettingsAreSavedAsJson() {
        adminModel();
        FormView list = openList();
        FormView service = edit(list, 0);
        // nothing stored yet: the default service address
        assertEquals("https://wwo.wps.cn/office/", service.getModel().getValue("domain"));
        // appid is trimmed on save, as the stored JSON holds "app1".
        Host.setValue(service, "appid", " app1 ");
        Host.setValue(service, "appsecrect", "secret");
        Host.click(service, "btnsave");
        assertEquals(JSON.parseObject("{\"domain\":\"https://wwo.wps.cn/office/\",\"appid\":\"app1\",\"appsecrect\":\"secret\"}"), configtext("FIDM02"));
        // Reopening the row loads the stored settings back into the editor.
        assertEquals("app1", edit(list, 0).getModel().getValue("appid"));
        Host.close(list.getChildren().values().iterator().next());

        FormView prompts = edit(list, 1);
        Host.setValue(prompts, "text", "Sum up the text");
        Host.setValue(prompts, "aimodule", "Explain the figures");
        Host.click(prompts, "btnsave");
        // Untouched fields are stored too: module is saved as an empty string.
        assertEquals(JSON.parseObject("{\"text\":\"Sum up the text\",\"module\":\"\",\"aimodule\":\"Explain the figures\"}"), configtext("FIDM04"));
        assertEquals("Explain the figures", edit(list, 1).getModel().getValue("aimodule"));
    }

    @Test
    public void moduleCalculationConcurrencyTakesTheDefaultOfAnEmptyField() {
        adminModel();
        FormView list = openList();
        FormView concurrency = edit(list, 5);
        assertEquals(100, concurrency.getModel().getValue("other"));
        Host.setValue(concurrency, "bcmreportsection", 8);
        // Emptying other saves its default 100; the untouched sections keep 5 each, and
        // bcmReportSection is stored under a camel-case key.
        Host.setValue(concurrency, "other", null);
        Host.click(concurrency, "btnsave");
        assertEquals(JSON.parseObject("{\"bcmReportSection\":8,\"ebReportSection\":5,\"emrReportSection\":5,\"other\":100}"), configtext("FIDM08"));
        assertEquals(8, edit(list, 5).getModel().getValue("bcmreportsection"));
    }

    @Test
    public void onlyAModelAdministratorMaySave() {
        // While no model is administered, the editors' confirm buttons are disabled.
        assertFalse(edit(openList(), 2).getEnabled().get("btnok"));
        assertFalse(edit(openList(), 3).getEnabled().get("btnsave"));

        adminModel();
        // Once a model is administered, the enabled map holds no entry for btnsave, so the button
        // was never disabled.
        assertNull(edit(openList(), 3).getEnabled().get("btnsave"));
    }
}
