/*
 * Exercises the EMR board designer through the events its canvas raises: choosing query fields,
 * the filter dialog with its duplicate check and member picker, component refresh computed from
 * stored emr_fact rows, saving, preview and reset. Each test opens a designer on a new model and
 * board tied to business model 500, raises an event with a JSON payload, then acts on the child
 * dialog and reads what the designer sent back to the canvas. Component data is computed on
 * designers opened with appId "emr"; the filter dialog is driven on the default "epm" designer.
 */
package kd.epm.far.formplugin.faranalysis.bizmodelanalysis;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.epm.far.formplugin.HostTestBase;

/** The designer of a business-model (EMR) board and its filter dialog. */
public class BizModelAnalysisDesignPluginTest extends HostTestBase {

    /**
     * Key of the custom control through which events arrive and replies are sent.
     */
    private static final String CANVAS = "customcontrolap";

    private FormView designer() {
        return designer("epm");
    }

    /** The designer, its app (custom parameter appId) the EMR app's for a board of the EMR app. */
    private FormView designer(String appId) {
        long model = rowId(save("fidm_model", "number", "M1", "name", "Model 1", "modeltype", DisModelTypeEnum.EMR.getType(), "status", "1"));
        // Every call saves a fresh model and board, so a test that opens a second designer gets a
        // second pair, both on business model 500.
        long board = rowId(save("fidm_template_emr", "number", "B1", "name", "Board 1", "model", model, "bizmodel", 500L));
        FormShowParameter param = new FormShowParameter();
        param.setFormId("far_analysisdesign_emr");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("templateID", board);
        param.setCustomParam("dmmodelid", model);
        param.setCustomParam("modelId", model);
        param.setCustomParam("bizModelId", 500L);
        param.setCustomParam("appId", appId);
        return Host.open(param, Host.open("fidm_apphome", null));
    }

    private static long rowId(DynamicObject row) {
        return DynamicObject.toLong(row.getPkValue());
    }

    private static JSONObject sent(FormView designer) {
        // Round-trips the sent data through a JSON string so any payload type can be read as a
        // JSONObject.
        return JSON.parseObject(JSON.toJSONString(((CustomControl) designer.getControl(CANVAS)).getData()));
    }

    private static FormView child(FormView view, String formId) {
        // Skips closed children and keeps the last match, so after a dialog is reopened the newest
        // one is returned.
        return view.getChildren().values().stream().filter(c -> formId.equals(c.getEntityId()) && !c.isClosed())
                .reduce((a, b) -> b).orElse(null);
    }

    private static String last(FormView view) {
        // Throws if the view has shown no message yet.
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    @Test
    public void opensTheChoiceOfQueryConditionFieldsOfTheBusinessModel() {
        FormView designer = designer();
        save("emr_field", "id", 601L, "bizmodel", 500L, "number", "f1", "name", "F1", "seq", 1);
        save("emr_field", "id", 602L, "bizmodel", 500L, "number", "f2", "name", "F2", "seq", 2);
        // Field g1 belongs to business model 501, so the dialog lists only f1 and f2.
        save("emr_field", "id", 603L, "bizmodel", 501L, "number", "g1", "name", "G1", "seq", 1);
        // The payload marks 601 as already chosen, so row 0 starts ticked and row 1 does not.
        Host.customEvent(designer, CANVAS, "EVENT_EMR_OPENPAGECONDITION", "[{\"id\":\"601\"}]");
        FormView select = child(designer, "emr_selectdims");
        assertEquals(2, select.getModel().getEntryEntity("entryentity").size());
        assertTrue((Boolean) select.getModel().getValue("select", 0));
        assertFalse((Boolean) select.getModel().getValue("select", 1));
        Host.setValue(select, "select", true, 1);
        Host.click(select, "btnok");
        assertEquals("EVENT_EMR_OPENPAGECONDITION_RESULT", sent(designer).getString("dataType"));
        // Both ticked fields return in their seq order, f1 then f2.
        assertEquals("[f1, f2]", sent(designer).getJSONArray("dimList").stream().map(f -> ((JSONObject) f).getString("number"))
                .collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    public void editsTheFilterRowsOfAComponentRefusingADuplicateField() {
        FormView designer = designer();
        // The second row uses "is null", which needs no value, so its value cell opens disabled
        // while the "=" row stays enabled.
        Host.customEvent(designer, CANVAS, "EVENT_DS_FILTER", "{\"itemId\":\"9\",\"dtoFilterItems\":[{\"number\":\"f1\",\"link\":\"and\","
                + "\"condition\":\"=\",\"value\":\"a\"},{\"number\":\"f2\",\"link\":\"or\",\"condition\":\"is null\",\"value\":\"\"}]}");
        FormView filter = child(designer, "far_modelanlysis_filter");
        assertEquals("f2", filter.getModel().getValue("dimension", 1));
        assertTrue(filter.getEnabled().get("value[0]"));
        assertFalse(filter.getEnabled().get("value[1]"));

        // Picking f1 again on row 1 repeats row 0's field, so the dialog shows a tip and clears
        // the cell rather than keeping the duplicate.
        Host.setValue(filter, "dimension", "f1", 1);
        assertEquals("tip: 筛选器中不允许出现重复的筛选字段。", last(filter));
        assertEquals("", filter.getModel().getValue("dimension", 1));

        Host.setValue(filter, "condition", "=", 1);
        assertTrue(filter.getEnabled().get("value[1]"));
        // Switching to "is not null" disables the value cell and empties it, so a stale value is
        // not sent.
        Host.setValue(filter, "condition", "is not null", 0);
        assertFalse(filter.getEnabled().get("value[0]"));
        assertEquals("", filter.getModel().getValue("value", 0));
    }

    @Test
    public void returnsTheFilterRowsAndTheComponentFollowsThem() {
        FormView designer = designer();
        Host.customEvent(designer, CANVAS, "EVENT_DS_FILTER", "{\"itemId\":\"9\",\"dtoFilterItems\":[]}");
        FormView filter = child(designer, "far_modelanlysis_filter");
        // The payload has no rows, so two are added before being filled.
        Host.addEntryRow(filter, "entryentity");
        Host.addEntryRow(filter, "entryentity");
        Host.setValue(filter, "dimension", "f1", 0);
        Host.setValue(filter, "value", "a", 0);
        Host.setValue(filter, "link", "or", 0);
        Host.setValue(filter, "dimension", "f2", 1);
        Host.setValue(filter, "value", "b", 1);
        Host.click(filter, "btnok");
        assertEquals("DATA_DS_FILTER_RESULT", sent(designer).getString("dataType"));
        com.alibaba.fastjson.JSONArray rows = sent(designer).getJSONObject("data").getJSONArray("dtoFilterItems");
        // Condition "=" was never set, and row 1's link was not set but comes back "and", so these
        // are the defaults of a new row.
        assertEquals("f1=a or, f2=b and", rows.stream().map(r -> ((JSONObject) r).getString("number") + ((JSONObject) r).getString("condition")
                + ((JSONObject) r).getString("value") + " " + ((JSONObject) r).getString("link")).collect(java.util.stream.Collectors.joining(", ")));

        // the component of a board of the EMR app, with the business model's rows it already holds: those passing the filter
        designer = designer("emr");
        // Of the three sourceData rows, the first passes f1=a, the second passes f2=b through the
        // "or", and the third passes neither, so two rows are returned.
        Host.customEvent(designer, CANVAS, "EVENT_ITEM_REFRESH", "{\"primaryKey\":\"k\",\"queryConfig\":{\"dimList\":[]},\"item\":{\"id\":\"9\","
                + "\"type\":\"analysis_table\",\"sourceData\":[{\"f1\":\"a\",\"f2\":\"x\"},{\"f1\":\"z\",\"f2\":\"b\"},{\"f1\":\"z\",\"f2\":\"z\"}],"
                + "\"dataset\":{\"dtoFilterItems\":" + rows + "}}}");
        assertEquals("[{\"f1\":\"a\",\"f2\":\"x\"},{\"f1\":\"z\",\"f2\":\"b\"}]",
                sent(designer).getJSONObject("data").getJSONObject("item").getString("data"));
    }

    @Test
    public void aComponentComputesFromTheStoredBusinessModelRowsAndFollowsItsFilter() {
        FormView designer = designer("emr");
        save("emr_field", "bizmodel", 500L, "number", "unit", "name", "Unit", "dimension", 0L, "seq", 1);
        save("emr_field", "bizmodel", 500L, "number", "year", "name", "Year", "dimension", 0L, "seq", 2);
        save("emr_fact", "bizmodel", 500L, "unit", "BU1", "year", "FY25", "fmoney", 100);
        save("emr_fact", "bizmodel", 500L, "unit", "BU2", "year", "FY25", "fmoney", 40);
        // The 501 fact belongs to another business model and is left out, so only BU1 and BU2 of
        // model 500 are returned.
        save("emr_fact", "bizmodel", 501L, "unit", "BU2", "year", "FY25", "fmoney", 7);
        String item = "{\"primaryKey\":\"k\",\"queryConfig\":{\"dimList\":[]},\"item\":{\"id\":\"9\",\"type\":\"analysis_table\",\"dataset\":{%s}}}";
        // An empty dataset applies no filter: every row of model 500 comes back with its fields in
        // seq order.
        Host.customEvent(designer, CANVAS, "EVENT_ITEM_REFRESH", String.format(item, ""));
        assertEquals("[{\"unit\":\"BU1\",\"year\":\"FY25\",\"fmoney\":100},{\"unit\":\"BU2\",\"year\":\"FY25\",\"fmoney\":40}]",
                sent(designer).getJSONObject("data").getJSONObject("item").getString("data"));
        // A unit=BU2 filter keeps only the BU2 row of model 500.
        Host.customEvent(designer, CANVAS, "EVENT_ITEM_REFRESH", String.format(item,
                "\"dtoFilterItems\":[{\"number\":\"unit\",\"link\":\"and\",\"condition\":\"=\",\"value\":\"BU2\"}]"));
        assertEquals("[{\"unit\":\"BU2\",\"year\":\"FY25\",\"fmoney\":40}]",
                sent(designer).getJSONObject("data").getJSONObject("item").getString("data"));
    }

    /** Business model 500's fields region, product (dimension fields) and amount (a value field), its rows East/Widget 10, East/Gadget 5, West/Widget 7. */
    private static void salesFields() {
        // Region gets members East and West with display names; Product has no member rows.
        long region = rowId(save("epm_dimension", "number", "Region", "membermodel", "bcm_userdefinedmembertree"));
        save("bcm_userdefinedmembertree", "dimension", region, "number", "East", "name", "East side");
        save("bcm_userdefinedmembertree", "dimension", region, "number", "West", "name", "West side");
        long product = rowId(save("epm_dimension", "number", "Product", "membermodel", "bcm_userdefinedmembertree"));
        save("emr_field", "bizmodel", 500L, "number", "region", "name", "Region", "dimension", region, "seq", 1);
        save("emr_field", "bizmodel", 500L, "number", "product", "name", "Product", "dimension", product, "seq", 2);
        save("emr_field", "bizmodel", 500L, "number", "amount", "name", "Amount", "dimension", 0L, "seq", 3);
        // Region totals: East is 10+5=15 and West is 7, which the bar chart below must show.
        save("emr_fact", "bizmodel", 500L, "region", "East", "product", "Widget", "amount", 10);
        save("emr_fact", "bizmodel", 500L, "region", "East", "product", "Gadget", "amount", 5);
        save("emr_fact", "bizmodel", 500L, "region", "West", "product", "Widget", "amount", 7);
    }

    private static String numbers(com.alibaba.fastjson.JSONArray rows, String... keys) {
        return rows.stream().map(r -> java.util.Arrays.stream(keys).map(((JSONObject) r)::getString)
                .collect(java.util.stream.Collectors.joining(" "))).collect(java.util.stream.Collectors.joining(", "));
    }

    @Test
    public void aChartSumsTheValueFieldOfTheBusinessModelAndTheFilterSummaryNamesItsFields() {
        FormView designer = designer("emr");
        salesFields();
        Host.customEvent(designer, CANVAS, "EVENT_ITEM_REFRESH", "{\"primaryKey\":\"k\",\"queryConfig\":{\"dimList\":[]},\"item\":{\"id\":\"9\","
                + "\"type\":\"analysis_chart_bar\",\"dataset\":{\"request\":{\"xAxisNumber\":\"region\",\"yAxisNumber\":\"amount\"}}}}");
        JSONObject item = sent(designer).getJSONObject("data").getJSONObject("item");
        assertEquals("East 15, West 7", numbers(item.getJSONArray("data"), "name", "value"));
        // col_type is 1 for region and product, which point at a dimension, and 2 for amount,
        // whose dimension is 0.
        assertEquals("region 1, product 1, amount 2", numbers(item.getJSONObject("dataset").getJSONArray("detail"), "number", "col_type"));

        // the filter dialog (a far form: the board under the EPM app, as the version gate asks)
        designer = designer();
        Host.customEvent(designer, CANVAS, "EVENT_DS_FILTER", "{\"itemId\":\"9\",\"dtoFilterItems\":[]}");
        FormView filter = child(designer, "far_modelanlysis_filter");
        Host.addEntryRow(filter, "entryentity");
        Host.addEntryRow(filter, "entryentity");
        Host.setValue(filter, "dimension", "region", 0);
        Host.setValue(filter, "value", "East", 0);
        Host.setValue(filter, "link", "or", 0);
        Host.setValue(filter, "dimension", "product", 1);
        Host.setValue(filter, "value", "Widget", 1);
        Host.click(filter, "btnok");
        // The summary uses field names rather than numbers, puts each row's link word at its end,
        // and separates rows with a newline.
        assertEquals("Region 等于 East 或者\nProduct 等于 Widget", sent(designer).getJSONObject("data").getString("dtoFilterItemsStr"));
    }

    @Test
    public void theMemberPickerOfAFieldHandsItsMembersToTheCanvas() {
        FormView designer = designer("emr");
        salesFields();
        String region = String.valueOf(Store.query("emr_field", new QFilter[]{new QFilter("number", "=", "region")}).get(0).getPkValue());
        // The dim id is the region field's primary key, read from the store because the id is
        // generated.
        Host.customEvent(designer, CANVAS, "EVENT_EMR_DIM_F7", "{\"primaryKey\":\"k\",\"dim\":{\"id\":\"" + region + "\",\"number\":\"region\",\"isDim\":\"1\"}}");
        FormView picker = child(designer, "emr_memberpicker");
        // Members are given as comma-separated member numbers.
        Host.setValue(picker, "members", "East,West");
        Host.click(picker, "btnok");
        assertEquals("EVENT_EMR_DIM_F7_RESULT", sent(designer).getString("dataType"));
        JSONObject dim = sent(designer).getJSONObject("data").getJSONObject("dim");
        // modifyvalue joins the member names, each followed by ";"; the members array keeps number
        // and name pairs.
        assertEquals("East side;West side;", dim.getString("modifyvalue"));
        assertEquals("East East side, West West side", numbers(dim.getJSONArray("members"), "number", "name"));
    }

    @Test
    public void aDimensionRowOfTheFilterTakesTheNamesOfTheMembersPickedAndTheComponentFollowsThem() {
        FormView designer = designer();
        salesFields();
        Host.customEvent(designer, CANVAS, "EVENT_DS_FILTER", "{\"itemId\":\"9\",\"dtoFilterItems\":[]}");
        FormView filter = child(designer, "far_modelanlysis_filter");
        Host.addEntryRow(filter, "entryentity");
        Host.setValue(filter, "dimension", "region", 0);
        Host.click(filter, "value");
        // Clicking a dimension row's value cell opens the picker as a child of the filter, not of
        // the designer.
        FormView picker = child(filter, "emr_memberpicker");
        Host.setValue(picker, "members", "East");
        Host.click(picker, "btnok");
        // The cell takes the picked member's name followed by ";", as modifyvalue does.
        assertEquals("East side;", filter.getModel().getValue("value", 0));

        Host.click(filter, "btnok");
        String rows = sent(designer).getJSONObject("data").getString("dtoFilterItems");
        designer = designer("emr");
        Host.customEvent(designer, CANVAS, "EVENT_ITEM_REFRESH", "{\"primaryKey\":\"k\",\"queryConfig\":{\"dimList\":[]},\"item\":{\"id\":\"9\","
                + "\"type\":\"analysis_table\",\"dataset\":{\"dtoFilterItems\":" + rows + "}}}");
        // The row's value holds the name "East side;", yet the refreshed table keeps the rows
        // whose region is East, in stored order.
        assertEquals("East Widget, East Gadget", numbers(sent(designer).getJSONObject("data").getJSONObject("item").getJSONArray("data"), "region", "product"));
    }

    @Test
    public void savesTheBoardsComponentsAndItsChangeTime() {
        FormView designer = designer();
        Host.customEvent(designer, CANVAS, "EVENT_SAVE", "{\"itemList\":[{\"id\":\"3\",\"name\":\"T\",\"type\":\"analysis_table\"}],"
                + "\"queryConfig\":{\"id\":\"4\",\"type\":\"analysis_query\",\"dimList\":[]},\"pageConfig\":{\"id\":\"5\",\"type\":\"analysis_page\"}}");
        assertEquals("success: 保存成功。", last(designer));
        // Saving also stamps the board's modify time.
        assertTrue(Store.query("fidm_template_emr", new QFilter[0]).get(0).get("modifytime") != null);
        Host.itemClick(designer, "btn_refresh");
        // Refresh reloads the board from the store, so item 3 comes back from the saved data, not
        // from the canvas.
        assertEquals("3", sent(designer).getJSONArray("itemList").getJSONObject(0).getString("id"));
    }

    @Test
    public void previewsTheDesignOutOfDesignModeAndResetsItToTheStoredBoard() {
        FormView designer = designer();
        long module = rowId(save("fidm_modulerepository", "number", "T", "name", "T", "type", "table",
                "properties", "{\"id\":\"3\",\"name\":\"T\",\"type\":\"analysis_table\"}"));
        // the board's default chapter holds the stored component
        DynamicObject chapter = Store.query("fidm_chapter", new QFilter[0]).get(0);
        // Adds module T as an entry of the chapter, so the stored board holds component 3.
        chapter.getDynamicObjectCollection("entryentity").addNew().set("module", module);
        Store.save(chapter);
        // Preview sends back both items, including unsaved item 4, turns design mode off and hides
        // the save button.
        Host.customEvent(designer, CANVAS, "EVENT_PREVIEW", "{\"itemList\":[{\"id\":\"3\"},{\"id\":\"4\"}],\"queryConfig\":{\"dimList\":[]}}");
        assertEquals(2, sent(designer).getJSONArray("itemList").size());
        assertFalse(sent(designer).getBoolean("designMode"));
        assertFalse(designer.getVisible().get("btn_save"));

        Host.itemClick(designer, "btn_reset");
        // Reset empties the canvas; refresh then loads stored component 3 again.
        assertEquals(0, sent(designer).getJSONArray("itemList").size());
        Host.itemClick(designer, "btn_refresh");
        assertEquals("3", sent(designer).getJSONArray("itemList").getJSONObject(0).getString("id"));
    }
}
