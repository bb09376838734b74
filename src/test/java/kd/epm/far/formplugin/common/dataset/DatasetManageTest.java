/*
 * Drives the multi-row dataset management page through the test host. openManage seeds a
 * merge-model dataset with three facts and reaches the page through the dataset list. Each test
 * then clicks controls, reads the last message the page raised with last, and checks model values
 * or the payload the page sent to a custom control. year2024 is set only inside openManage, so a
 * test must call it before using that member. manageFromList can reopen the page from the stored
 * list, which lets the save test check what came back after saving.
 */
package kd.epm.far.formplugin.common.dataset;

import kd.epm.far.business.common.enums.DataSrcTypeEnum;

import static kd.epm.far.formplugin.common.dataset.DataSetCSVListTest.child;
import static kd.epm.far.formplugin.common.dataset.DataSetCSVListTest.id;
import static kd.epm.far.formplugin.common.dataset.DataSetCSVListTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

/** The management page of a multi-row dataset (fidm_dataset_manage), opened from the dataset list's btn_manage. */
public class DatasetManageTest extends HostTestBase {

    /**
     * Id of the FY2024 member that openManage creates, used as the year parameter of the preview
     * test; it stays 0 until openManage runs.
     */
    private long year2024;

    /** Dataset DS1 of model M1 on consolidation model CM01: E.{E1;E2},FY.$Cur grouped by E,FY, with its facts. */
    private FormView openManage() {
        // models() seeds the models and dimensions; the id it returns is the source that the facts
        // and the dataset's single record point at.
        long cm = AbsDatasetPopEditTest.models();
        // The second stored bcm_dimension serves as the dimension of the FY2024 member, so this
        // relies on the order in which models() saves dimensions.
        long year = id(Store.query("bcm_dimension", null).get(1));
        year2024 = id(save("bcm_userdefinedmembertree", "model", cm, "dimension", year, "number", "FY2024", "name", "2024"));
        save("bcm_fact", "model", cm, "entity", "E1", "year", "FY2024", "fmoney", 10);
        save("bcm_fact", "model", cm, "entity", "E2", "year", "FY2024", "fmoney", 5);
        // This FY2023 fact lies outside the FY2024 member picked in the preview test, so its 7
        // must never show up in the previewed rows.
        save("bcm_fact", "model", cm, "entity", "E1", "year", "FY2023", "fmoney", 7);
        // manageFromList acts on the list's first row, so this must be the only stored
        // fidm_dataset for the page to open on DS1.
        long dataset = id(save("fidm_dataset", "number", "DS1", "name", "Dataset 1", "discmodel", id(Store.query("fidm_model", null).get(0)),
                "type", "2", "scope", "1", "status", "1", "datasrctype", DataSrcTypeEnum.MERGE_MODEL.getType(), "category", 0L, "chapterid", 0L));
        // The single record holds the query the page loads: the expression, FMONEY as the value
        // column, and E,FY as the grouping that appears in the page's group field. The data JSON
        // starts with no columns and no hidden columns.
        save("fidm_dataset_single", "dataset", dataset, "datasrctype", DataSrcTypeEnum.MERGE_MODEL.getType(), "datasrcid", cm, "expression", "E.{E1;E2},FY.$Cur",
                "value", "FMONEY", "groupby", "E,FY", "data", "{\"columns\":[],\"hideColumns\":[]}");
        return manageFromList();
    }

    /** The management page of the list's first dataset. */
    private static FormView manageFromList() {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("fidm_dataset");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        // The list opens with the app home view as its parent, in the sub tab named by the target
        // key.
        FormView list = Host.open(param, Host.open("fidm_apphome", null));
        // btn_manage works on the selected row, so row 0 is selected before the click.
        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_manage");
        return child(list, "fidm_dataset_manage");
    }

    private static JSONObject sent(FormView manage, String control) {
        // The control's data is converted to a JSONObject with fastjson's toJSON, so tests can
        // read keys such as dataType and data from whatever the page last sent.
        return (JSONObject) JSONObject.toJSON(((CustomControl) manage.getControl(control)).getData());
    }

    @Test
    public void picksAtMostFiveMembersOfTheColumnDimension() {
        FormView manage = openManage();
        long cm = id(Store.query("bcm_model", null).get(0));
        long entity = id(Store.query("bcm_dimension", null).get(0));
        // Six entity members E1 to E6 give the picker one row more than the five-member limit.
        for (int i = 1; i <= 6; i++) {
            save("bcm_userdefinedmembertree", "model", cm, "dimension", entity, "number", "E" + i, "name", "E" + i);
        }
        // The group field is filled from the stored groupby value E,FY.
        assertEquals("E,FY", manage.getModel().getValue("group"));
        // With no column dimension chosen, the member button raises only a tip and opens no
        // picker.
        Host.click(manage, "membernum");
        assertEquals("tip: 请先选择列维字段。", last(manage));

        Host.setValue(manage, "dimnum", "Entity");
        Host.click(manage, "membernum");
        FormView picker = child(manage, "bcm_userdefinedmembertree");
        // Selecting all six rows and closing the picker is refused with the five-member tip.
        Host.selectRows(picker, 0, 1, 2, 3, 4, 5);
        Host.close(picker);
        assertEquals("tip: 列维成员最多选择5个。", last(manage));
        Host.click(manage, "membernum");
        picker = child(manage, "bcm_userdefinedmembertree");
        Host.selectRows(picker, 0, 1);
        Host.close(picker);
        // The accepted members are kept as a JSON array of numbers: picking rows 0 and 1 gives
        // ["E1","E2"].
        assertEquals("[\"E1\",\"E2\"]", manage.getModel().getValue("membernum"));
    }

    @Test
    public void picksTheJoinFieldsOfARowWithASourceAndRefusesIncompleteJoins() {
        FormView manage = openManage();
        // With no join row focused, the field button refuses with a row-selection tip.
        Host.click(manage, "joinselectfields");
        assertEquals("tip: 请选择一行数据。", last(manage));
        // A focused row that has no joinsource yet gets the same refusal.
        Host.addEntryRow(manage, "joinentryentity");
        Host.rowClick(manage, "joinentryentity", 0);
        Host.click(manage, "joinselectfields");
        assertEquals("tip: 请选择一行数据。", last(manage));

        Host.setValue(manage, "joinsource", "bcm_entitymembertree", 0);
        Host.click(manage, "joinselectfields");
        // The join dialog lists the fields of the chosen source. Pressing OK with nothing ticked
        // is refused inside the dialog, which stays open.
        FormView join = child(manage, "fidm_dataset_join");
        Host.click(join, "btnok");
        assertEquals("tip: 请至少选择一个字段。", last(join));
        // The field numbers, in entry order, give each field's row index, so number and name are
        // ticked wherever they appear.
        java.util.List<String> fields = join.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("fieldnumber")).collect(java.util.stream.Collectors.toList());
        Host.setValue(join, "selected", true, fields.indexOf("number"));
        Host.setValue(join, "selected", true, fields.indexOf("name"));
        Host.click(join, "btnok");
        // The ticked fields go into both selectfields and joinselectfields of row 0 as the comma
        // list number,name.
        assertEquals("number,name", manage.getModel().getValue("selectfields", 0));
        assertEquals("number,name", manage.getModel().getValue("joinselectfields", 0));
        Host.click(manage, "joinselectfields");
        join = child(manage, "fidm_dataset_join");
        // Reopening the dialog ticks the stored fields again. Sorting makes the check independent
        // of entry order.
        assertEquals("[name, number]", join.getModel().getEntryEntity("entryentity").stream().filter(r -> r.getBoolean("selected"))
                .map(r -> r.getString("fieldnumber")).sorted().collect(java.util.stream.Collectors.toList()).toString());
        Host.close(join);

        // The row has a source and fields but no joinnumber or joinfield, so the query stops with
        // the error about empty join fields.
        Host.itemClick(manage, "btn_query");
        assertEquals("error: 关联字段不能为空。", last(manage));
    }

    @Test
    public void editsAndChecksCalculatedColumnsThroughTheExpressionControl() {
        FormView manage = openManage();
        // The expression button also needs a focused calculate row.
        Host.click(manage, "calexpression");
        assertEquals("tip: 请选择一行数据。", last(manage));
        Host.addEntryRow(manage, "calculateentryentity");
        Host.rowClick(manage, "calculateentryentity", 0);
        // For a focused row, the page sends the expression editor request to customcontrolap. The
        // column list holds the dataset's value field FMONEY with its display name.
        Host.click(manage, "calexpression");
        assertEquals("DATA_CALCULATE_EXPRESSION", sent(manage, "customcontrolap").getString("dataType"));
        assertEquals("[{name=金额, number=FMONEY}]", sent(manage, "customcontrolap").getJSONObject("data").get("column").toString());

        // The editor answers with the expression and a row index; index 0 writes FMONEY*2 into row
        // 0's calexpression.
        Host.customEvent(manage, "customcontrolap", "EVENT_CALCULATE_EXPRESSION", "{\"result\":{\"data\":\"FMONEY*2\",\"index\":0}}");
        assertEquals("FMONEY*2", manage.getModel().getValue("calexpression", 0));
        // The check event answers with a boolean in data: true for FMONEY*2, and false for the
        // dangling operator in FMONEY*+.
        Host.customEvent(manage, "customcontrolap", "EVENT_CALCULATE_EXPRESSION_CEHCK", "{\"result\":{\"data\":\"FMONEY*2\"}}");
        assertTrue(sent(manage, "customcontrolap").getBoolean("data"));
        Host.customEvent(manage, "customcontrolap", "EVENT_CALCULATE_EXPRESSION_CEHCK", "{\"result\":{\"data\":\"FMONEY*+\"}}");
        assertFalse(sent(manage, "customcontrolap").getBoolean("data"));
    }

    @Test
    public void previewsTheRowsForTheChosenParameterMember() {
        FormView manage = openManage();
        // The expression leaves FY as a dimension variable, so a query without a year value is
        // refused with an error naming FY.
        Host.itemClick(manage, "btn_query");
        assertEquals("error: 请选择维度变量“FY”的值。", last(manage));

        Host.setValue(manage, "year", year2024);
        Host.itemClick(manage, "btn_query");
        // With FY2024 chosen, each row is entity, year and amount; the FY2023 fact is filtered
        // out.
        assertEquals("[[E1, FY2024, 10], [E2, FY2024, 5]]", sent(manage, "datacustomcontrolap").getJSONObject("data").get("data").toString());

        // with the column dimension Entity of members E1 and E2: an amount column per member
        long cm = id(Store.query("bcm_model", null).get(0));
        long entity = id(Store.query("bcm_dimension", null).get(0));
        // E1 and E2 become entity members so that the picker offers them as its first two rows.
        save("bcm_userdefinedmembertree", "model", cm, "dimension", entity, "number", "E1", "name", "E1");
        save("bcm_userdefinedmembertree", "model", cm, "dimension", entity, "number", "E2", "name", "E2");
        Host.setValue(manage, "dimnum", "Entity");
        Host.click(manage, "membernum");
        FormView picker = child(manage, "bcm_userdefinedmembertree");
        Host.selectRows(picker, 0, 1);
        Host.close(picker);
        // With Entity as the column dimension, E1 and E2 become amount columns after Year. The two
        // facts 10 and 5 therefore fold into the single row FY2024, 10, 5.
        Host.itemClick(manage, "btn_query");
        JSONObject grid = sent(manage, "datacustomcontrolap").getJSONObject("data");
        assertEquals("[Year, E1, E2]", grid.getJSONArray("columnHeader").stream()
                .map(h -> ((java.util.Map<?, ?>) h).get("number")).collect(java.util.stream.Collectors.toList()).toString());
        assertEquals("[[FY2024, 10, 5]]", grid.get("data").toString());
    }

    @Test
    public void savesWithJoinsCalculatedAndRenamedColumnsAndAsksBeforeClosingWithChanges() {
        FormView manage = openManage();
        // Saving must store the grouping E in place of E,FY.
        Host.setValue(manage, "group", "E");
        // One join row joins the Entity column, on number, to the entity member tree and brings in
        // name.
        Host.addEntryRow(manage, "joinentryentity");
        Host.setValue(manage, "joinnumber", "Entity", 0);
        Host.setValue(manage, "joinsource", "bcm_entitymembertree", 0);
        Host.setValue(manage, "joinfield", "number", 0);
        Host.setValue(manage, "selectfields", "name", 0);
        Host.addEntryRow(manage, "calculateentryentity");
        Host.setValue(manage, "calnumber", "DOUBLE", 0);
        Host.setValue(manage, "calname", "Double", 0);
        Host.setValue(manage, "calexpression", "FMONEY*2", 0);
        // Saving first asks datacustomcontrolap for its current columns. The success tip comes
        // only after the EVENT_MANAGE_GETCOLUMN answer.
        Host.itemClick(manage, "btn_save");
        assertEquals("DATA_MANAGE_GETCOLUMN", sent(manage, "datacustomcontrolap").getString("dataType"));
        // The answered columns carry the display names, and Entity shown as Org becomes the first
        // rename row of the saved record.
        Host.customEvent(manage, "datacustomcontrolap", "EVENT_MANAGE_GETCOLUMN",
                "{\"result\":[{\"number\":\"Entity\",\"name\":\"Org\"},{\"number\":\"FMONEY\",\"name\":\"金额\"}]}");
        assertEquals("success: 保存成功。", last(manage));
        // The record is loaded by its pk so that its groupby and rename entries can be read.
        DynamicObject single = Store.loadSingle("fidm_dataset_single", Store.query("fidm_dataset_single", null).get(0).getPkValue());
        assertEquals("E", single.getString("groupby"));
        assertEquals("Entity=Org", single.getDynamicObjectCollection("renameentity").get(0).getString("renamenumber") + "="
                + single.getDynamicObjectCollection("renameentity").get(0).getString("renamename"));

        // Closing is held for a confirmation, and the view stays open until the answer is yes.
        Host.close(manage);
        assertFalse(manage.isClosed());
        Host.confirm(manage, true);
        assertTrue(manage.isClosed());
        // Reopening from the list shows the calculated row, the join source and the join's
        // selected fields as they were saved.
        FormView again = manageFromList();
        assertEquals("FMONEY*2", again.getModel().getValue("calexpression", 0));
        assertEquals("bcm_entitymembertree", again.getModel().getValue("joinsource", 0));
        assertEquals("name", again.getModel().getValue("joinselectfields", 0));
    }
}
