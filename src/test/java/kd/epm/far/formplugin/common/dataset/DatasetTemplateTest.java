/*
 * Drives the dataset designer's report-template mode from start to finish. newTemplateDataset
 * stores a model with scenario and currency dimensions, an enabled template T1 and a disabled T0,
 * then opens the template designer from the dataset list. Each test picks T1 and sends
 * custom-control events carrying PAGE, the page member choice, to check the offered templates, the
 * column values, the preview rows and the saved dataset. A query event (EVENT_CASCADER_DATA_QUERY)
 * must come before EVENT_CASCADER_DATA_SAVEDATASET. The save then opens far_dataset_info, and its
 * OK writes the fidm_dataset_single row.
 */
package kd.epm.far.formplugin.common.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class DatasetTemplateTest extends DatasetDesignerBase {

    /**
     * The payload sent with query and save events: one member per dimension with its short number,
     * and no custom fields. The saved expression is built from these short.member pairs, so
     * changing a member here changes the expected expression in
     * savesTheTemplateDatasetAfterAPreview.
     */
    private static final String PAGE = "{\"dim\":[{\"shortNumber\":\"E\",\"dimNumber\":\"Entity\",\"number\":\"E01\"},"
            + "{\"shortNumber\":\"FY\",\"dimNumber\":\"Year\",\"number\":\"FY2024\"},{\"shortNumber\":\"P\",\"dimNumber\":\"Period\",\"number\":\"M12\"},"
            + "{\"shortNumber\":\"S\",\"dimNumber\":\"Scenario\",\"number\":\"Actual\"},{\"shortNumber\":\"C\",\"dimNumber\":\"Currency\",\"number\":\"CNY\"},"
            + "{\"shortNumber\":\"A\",\"dimNumber\":\"Account\",\"number\":\"A01\"}],\"custom\":[]}";

    /**
     * Id of the enabled template T1, set by newTemplateDataset and compared as a string with the
     * template combo's values.
     */
    private long template;

    /** Model M1 with scenario and currency too, and its report template T1 (page dimension Account, columns c1, c2). */
    private FormView newTemplateDataset() {
        model();
        save("bcm_dimension", "model", modelId, "number", "Scenario", "name", "Scenario", "shortnumber", "S", "membermodel", "bcm_scenemembertree", "dseq", 7);
        save("bcm_dimension", "model", modelId, "number", "Currency", "name", "Currency", "shortnumber", "C", "membermodel", "bcm_currencymembertree", "dseq", 8);
        // T1's layout drives every preview expectation below: Account is the page dimension,
        // Scenario is hidden at Actual, the rows are the AuditTrail members ATTotal and ATAdj, and
        // columns c1 and c2 select Process Rpt and Adj.
        template = id(save("bcm_templateentity", "model", modelId, "number", "T1", "name", "Balance sheet", "status", "1",
                "data", "{\"pageDim\":{\"Account\":[]},\"hideDim\":[{\"dimNumber\":\"Scenario\",\"number\":\"Actual\"}],\"columnHeader\":{\"c1\":\"Opening\",\"c2\":\"Closing\"},"
                        + "\"dimensionMap\":{\"row\":[{\"number\":\"AuditTrail\"}]},\"rows\":[{\"AuditTrail\":\"ATTotal\"},{\"AuditTrail\":\"ATAdj\"}],"
                        + "\"columns\":{\"c1\":{\"Process\":\"Rpt\"},\"c2\":{\"Process\":\"Adj\"}}}"));
        // T0 has status 0, and the first test expects only T1 in the template combo, so templates
        // of that status must not be offered.
        save("bcm_templateentity", "model", modelId, "number", "T0", "name", "Disabled", "status", "0");
        FormView list = openList();
        Host.itemClick(list, "btn_newtemplate");
        return child(list, "far_dataset_template");
    }

    /**
     * Joins a combo's item values after sorting, so assertions do not depend on item order; items
     * c2, c1 give "c1,c2".
     */
    private static String options(FormView view, String key) {
        return ((ComboEdit) view.getControl(key)).getComboItems().stream().map(i -> i.getValue()).sorted().collect(Collectors.joining(","));
    }

    @Test
    public void offersTheModelsTemplatesAndItsPageDimensions() {
        FormView designer = newTemplateDataset();
        assertEquals(String.valueOf(template), options(designer, "template"));

        Host.setValue(designer, "template", String.valueOf(template));

        TreeView tree = designer.getControl("treeviewap");
        // The node whose id is dimIds[1] must read Account, the page dimension named in T1's data.
        assertEquals("Account", tree.getNode(String.valueOf(dimIds[1])).getText());
        // The first root holds six children, the same count as the dimensions named in PAGE.
        assertEquals(6, tree.getNodes().get(0).getChildren().size());
    }

    @Test
    public void previewOffersTheTemplatesColumnsAsValues() {
        FormView designer = newTemplateDataset();
        Host.setValue(designer, "template", String.valueOf(template));
        Host.itemClick(designer, "querybutton");
        // A query with an empty dim list is refused with the required-fields error instead of
        // building a preview.
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_QUERY", "{\"dim\":[]}");
        assertEquals("error: 请完善必填字段。", last(designer));

        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_QUERY", PAGE);

        // After a complete query the value combo offers the template's column keys c1 and c2,
        // taken from its columnHeader.
        assertEquals("c1,c2", options(designer, "mulvalue"));
    }

    @Test
    public void savesTheTemplateDatasetAfterAPreview() {
        FormView designer = newTemplateDataset();
        Host.setValue(designer, "template", String.valueOf(template));
        // Choosing a value alone is not enough: the save event sent before any query is refused
        // with an error.
        Host.setValue(designer, "mulvalue", ",c2,");
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_SAVEDATASET", PAGE);
        assertEquals("error: 请先预览后再生成数据集。", last(designer));

        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_QUERY", PAGE);
        Host.setValue(designer, "mulvalue", ",c2,");
        Host.itemClick(designer, "savedataset");
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_SAVEDATASET", PAGE);
        FormView info = child(designer, "far_dataset_info");
        Host.setValue(info, "number", "TDS");
        Host.setValue(info, "name", "Closing");
        Host.click(info, "btnok");

        DynamicObject single = Store.query("fidm_dataset_single", null).get(0);
        assertEquals("CM_TEMPLATE_NEW", single.getString("datasrctype"));
        // The expression lists PAGE's members as short.member pairs but in the order P, A, C, S,
        // FY, E rather than PAGE's order, and value keeps the comma-wrapped ",c2," exactly as it
        // was set.
        assertEquals("P.M12,A.A01,C.CNY,S.Actual,FY.FY2024,E.E01", single.getString("expression"));
        assertEquals(",c2,", single.getString("value"));
    }

    /** A fact of E01/A01 in FY2024 M12, Actual, CNY. */
    private void fact(String entity, String auditTrail, String process, int amount) {
        // Only entity, audit trail, process and amount vary. The other members match PAGE, so each
        // fact falls inside the queried page.
        save("bcm_fact", "model", modelId, "entity", entity, "account", "A01", "year", "FY2024", "period", "M12", "scenario", "Actual",
                "currency", "CNY", "audittrail", auditTrail, "process", process, "fmoney", new java.math.BigDecimal(amount));
    }

    /**
     * Renders the preview child's entry rows as AuditTrail=c1/c2. A column that was not chosen
     * reads null, so "ATTotal=null/30" means only c2 was requested.
     */
    private static String rows(FormView designer) {
        return child(designer, "fidm_preview_multi_line").getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.get("AuditTrail") + "=" + r.get("c1") + "/" + r.get("c2")).collect(Collectors.joining(","));
    }

    @Test
    public void previewsTheAreaRowsForThePickedMembersWithTheChosenColumnsAndReopensSaved() {
        FormView designer = newTemplateDataset();
        // ATTotal gets Rpt 100, which is column c1, and Adj 30, which is c2. ATAdj gets only Adj
        // 5, so its c1 shows 0. E02's 999 must stay out because the picker chooses E01.
        fact("E01", "ATTotal", "Rpt", 100);
        fact("E01", "ATTotal", "Adj", 30);
        fact("E01", "ATAdj", "Adj", 5);
        fact("E02", "ATTotal", "Rpt", 999);
        Host.setValue(designer, "template", String.valueOf(template));
        // Opens the entity member picker. Selecting its first row and closing it should push a
        // CASCADER_DATA_MEMBER_F7 message naming E01 back to the custom control.
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_MULTI_MEMBER_F7", "{\"dimensionInfo\":{\"id\":" + dimIds[0]
                + ",\"number\":\"Entity\",\"shortNumber\":\"E\",\"entityName\":\"bcm_entitymembertree\"},\"selectedMembers\":[]}");
        FormView picker = child(designer, "bcm_entitymembertree");
        Host.selectRows(picker, 0);
        Host.close(picker);
        String sent = String.valueOf(((kd.bos.ext.form.control.CustomControl) designer.getControl("customcontrolap")).getData());
        assertTrue(sent, sent.contains("CASCADER_DATA_MEMBER_F7") && sent.contains("\"number\":\"E01\""));

        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_QUERY", PAGE);
        assertEquals("ATTotal=100/30,ATAdj=0/5", rows(designer));
        Host.setValue(designer, "mulvalue", ",c2,");
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_QUERY", PAGE);
        // With only c2 chosen, c1 reads null instead of 0, which separates a column that was not
        // requested from one that has no facts.
        assertEquals("ATTotal=null/30,ATAdj=null/5", rows(designer));
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_SAVEDATASET", PAGE);
        FormView info = child(designer, "far_dataset_info");
        Host.setValue(info, "number", "TDS");
        Host.setValue(info, "name", "Closing");
        Host.click(info, "btnok");

        // Reopening from the list shows the saved ",c2," without its wrapping commas, and a new
        // query repeats the rows that hold only c2.
        FormView list = openList();
        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_query");
        FormView reopened = child(list, "far_dataset_template");
        assertEquals("c2", reopened.getModel().getValue("mulvalue"));
        Host.customEvent(reopened, "customcontrolap", "EVENT_CASCADER_DATA_QUERY", PAGE);
        assertEquals("ATTotal=null/30,ATAdj=null/5", rows(reopened));
    }
}
