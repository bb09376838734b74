/*
 * Covers EMR reports end to end on the EmrTestBase model. The generate dialog, reached from the
 * report list, needs a member for every field and stores each pick as a report dim row; the list
 * then narrows its reports by its own picker. Components on an EMR dataset compute with the
 * report's members, while a board chart computes with the members passed in its event. Template
 * preview and the designer's dimension picker both take members through an emr_f7_area child;
 * templateList and pickedOnTheDesignersCanvas share the setup for them.
 */
package kd.epm.far.formplugin.emr.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.epm.far.formplugin.emr.EmrTestBase;

public class EMRReportGenerateTest extends EmrTestBase {

    private static List<String> names(FormView list) {
        // Names of the rows on the list's current page, in page order.
        return ((BillList) list.getControl("billlistap")).getPageData().stream().map(r -> r.getString("name")).collect(Collectors.toList());
    }

    @Test
    public void generatesAnEmrReportWithTheMembersOfEachField() {
        emrModel();
        long root = id(save("fidm_tmplcatalog", "number", "root", "name", "root", "model", model, "catalogtype", "1"));
        // The template's ebdataset holds the business model's number, and the dialog's emrdomain
        // then defaults to that business model's id.
        long template = id(save("fidm_template", "number", "T1", "name", "T1", "model", model, "templatecatalog", root, "status", "1",
                "ebdataset", "BM1"));
        save("fidm_chapter", "number", "CH1", "name", "Notes", "template", template, "report", 0L, "sequence", 1);

        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("fidm_report");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        FormView list = Host.open(param, Host.open("fidm_apphome", null));
        // batchgeneratereport is hidden on this list.
        assertEquals(false, list.getVisible().get("batchgeneratereport"));
        Host.treeNodeClick(list, "treeview", String.valueOf(template));
        Host.itemClick(list, "generatereport");
        FormView dialog = child(list, "fidm_report_generate");
        assertEquals(String.valueOf(biz), dialog.getModel().getValue("emrdomain"));
        // With only Unit picked, generate stops with the Year tip and the dialog stays open.
        pick(dialog, "emr_f7_area", unit, "BU2");
        Host.click(dialog, "btn_generate");
        assertEquals("tip: Year不能为空。", last(dialog));

        pick(dialog, "emr_f7_area", year, "FY25");
        Host.setValue(dialog, "reportname", "Unit 2 report");
        Host.click(dialog, "btn_generate");
        assertTrue(dialog.isClosed());
        assertEquals("Unit 2 report", Store.query("fidm_report", new QFilter[0]).get(0).getString("name"));
        // There is one dim row per field, keyed by the field number rather than the dimension
        // number, with unit first.
        List<String> members = Store.query("fidm_report_dim", new QFilter[0]).stream()
                .map(r -> r.getString("dimnumber") + ":" + r.getLong("dimmemberid")).collect(Collectors.toList());
        assertEquals("[unit:" + bu2 + ", year:" + fy25 + "]", members.toString());

        // the list narrows its reports by the members picked in its own EMR area (job 31)
        assertEquals("[Unit 2 report]", names(list).toString());
        // the report editor shows the report's member of each field
        Host.selectRows(list, 0);
        Host.itemClick(list, "report_edit");
        // The editor is searched for among all open views rather than among the list's children.
        FormView edit = Host.views().values().stream().filter(v -> "fidm_webreport_edit".equals(v.getEntityId())).findFirst().get();
        assertEquals("Unit 2", child(edit, "emr_f7_area").getModel().getEntryEntity("items").get(0).getString("picked"));
        // Picking BU1 in the list's own area filters out the BU2 report, leaving the page empty.
        pick(list, "emr_f7_area", unit, "BU1");
        assertEquals("[]", names(list).toString());
    }

    @Test
    public void aReportComponentAndABoardComponentOnAnEmrDatasetTakeTheReportsFieldMembers() {
        emrModel();
        long ds = saveDataset();
        // BU1 has 100 and BU2 has 40 for FY25, so the value that lands in the chapter shows which
        // member was used.
        save("emr_fact", "bizmodel", biz, "unit", "BU1", "year", "FY25", "fmoney", 100);
        save("emr_fact", "bizmodel", biz, "unit", "BU2", "year", "FY25", "fmoney", 40);
        long root = id(save("fidm_tmplcatalog", "number", "root", "name", "root", "model", model, "catalogtype", "1"));
        long template = id(save("fidm_template", "number", "T1", "name", "T1", "model", model, "templatecatalog", root, "status", "1",
                "ebdataset", "BM1"));
        save("fidm_chapter", "number", "CH1", "name", "Notes", "template", template, "report", 0L, "sequence", 1,
                "items", "[{\"id\":\"9\",\"dataset\":{\"id\":\"" + ds + "\"}}]");
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("fidm_report");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        FormView list = Host.open(param, Host.open("fidm_apphome", null));
        Host.treeNodeClick(list, "treeview", String.valueOf(template));
        Host.itemClick(list, "generatereport");
        FormView dialog = child(list, "fidm_report_generate");
        pick(dialog, "emr_f7_area", unit, "BU2");
        pick(dialog, "emr_f7_area", year, "FY25");
        Host.setValue(dialog, "reportname", "Unit 2 report");
        Host.click(dialog, "btn_generate");

        long report = id(Store.query("fidm_report", new QFilter[0]).get(0));
        // The generated report's chapter holds the component computed for BU2: 40, with no BU1 and
        // no error.
        String items = Store.query("fidm_chapter", new QFilter[]{new QFilter("report", "=", report)}).get(0).getString("items");
        assertTrue(items, items.contains("\"fmoney\":40") && !items.contains("BU1") && !items.contains("error"));

        FormShowParameter board = new FormShowParameter();
        board.setFormId("far_analysisdesign");
        board.setAppId("epm");
        board.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The board designer opens on a new template B1, with the model and app passed as custom
        // params.
        board.setCustomParam("templateID", id(save("fidm_template", "number", "B1", "name", "Board 1", "model", model, "status", "0")));
        board.setCustomParam("dmmodelid", model);
        board.setCustomParam("appId", "epm");
        FormView designer = Host.open(board, Host.open("fidm_apphome", null));
        // The refresh asks for a bar chart of fmoney by unit, with unit fixed to BU1 through
        // dimParams, so only BU1's 100 should come back.
        Host.customEvent(designer, "customcontrolap", "EVENT_ITEM_REFRESH", "{\"primaryKey\":\"k1\",\"item\":{\"id\":\"9\",\"type\":\"analysis_chart_bar\","
                + "\"dataset\":{\"id\":\"" + ds + "\",\"dataSrcType\":\"EMR\",\"dimParams\":[{\"number\":\"unit\",\"value\":\"BU1\"}],"
                + "\"request\":{\"xAxisNumber\":\"unit\",\"yAxisNumber\":\"fmoney\"}}}}");
        String sent = String.valueOf(((kd.bos.ext.form.control.CustomControl) designer.getControl("customcontrolap")).getData());
        assertTrue(sent, sent.contains("[{\"name\":\"BU1\",\"series\":\"\",\"value\":100}]") && !sent.contains("BU2"));
    }

    /** The template list of the EMR model with template T1 (a chapter) focused. */
    private FormView templateList() {
        emrModel();
        long root = id(save("fidm_tmplcatalog", "number", "root", "name", "root", "model", model, "catalogtype", "1"));
        long template = id(save("fidm_template", "number", "T1", "name", "T1", "model", model, "templatecatalog", root, "status", "1"));
        save("fidm_chapter", "number", "CH1", "name", "Notes", "template", template, "report", 0L, "sequence", 1);
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("fidm_template");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        FormView list = Host.open(param, Host.open("fidm_apphome", null));
        // Focusing the catalog root lists T1, and selecting row 0 makes it the target of the
        // list's buttons.
        Host.treeNodeClick(list, "treeview", String.valueOf(root));
        Host.selectRows(list, 0);
        return list;
    }

    @Test
    public void previewsAnEmrTemplateWithTheChosenFieldMembers() {
        FormView list = templateList();
        Host.itemClick(list, "bar_preview");
        FormView dialog = child(list, "fidm_report_preview_emr");
        // The EMR preview dialog takes members for both fields; OK closes it and opens the web
        // preview under the list.
        pick(dialog, "emr_f7_area", unit, "BU2");
        pick(dialog, "emr_f7_area", year, "FY25");
        Host.click(dialog, "btnok");
        assertTrue(dialog.isClosed());
        assertTrue(child(list, "fidm_webpreview") != null);
    }

    @Test
    public void theDesignersDimensionPickerOfAnEmrPageHandsTheMemberToTheCanvas() {
        String sent = pickedOnTheDesignersCanvas("", "BU2");
        // A single pick answers the canvas with DATA_DIM_F7_RESULT carrying BU2's number.
        assertTrue(sent, sent.contains("DATA_DIM_F7_RESULT") && sent.contains("\"number\":\"BU2\""));
    }

    @Test
    public void theDesignersSeveralMembersPickerOfAnEmrPageHandsEveryMemberToTheCanvas() {
        // isMutil in the dim settings lets the area take several numbers, and every one of them
        // reaches the canvas.
        String sent = pickedOnTheDesignersCanvas(",\"isMutil\":true", "BU1,BU2");
        assertTrue(sent, sent.contains("\"number\":\"BU1\"") && sent.contains("\"number\":\"BU2\""));
    }

    /**
     * What the designer of the first template sends its canvas after the Entity picker (with the
     * given extra settings of its dim) takes the members.
     */
    private String pickedOnTheDesignersCanvas(String dimSettings, String members) {
        FormView list = templateList();
        // Clicking the number link of row 0 opens the template's designer.
        Host.hyperLink(list, 0, "number");
        FormView designer = child(list, "fidm_webdesign");
        // The dim id in EVENT_DIM_F7 is the dimension behind the Unit field, read from the field
        // row, so the picker offers Unit's members.
        long entity = Store.loadSingle("emr_field", unit).getLong("dimension");
        Host.customEvent(designer, "customcontrolap", "EVENT_DIM_F7", "{\"primaryKey\":\"ReportSectionEMRPageF7_1\","
                + "\"dim\":{\"id\":\"" + entity + "\",\"number\":\"Entity\"" + dimSettings + "}}");
        FormView area = child(designer, "emr_f7_area");
        Host.setValue(area, "members", members);
        Host.click(area, "btnok");
        // What the designer last sent its canvas; String.valueOf turns a null into "null" instead
        // of throwing.
        return String.valueOf(((kd.bos.ext.form.control.CustomControl) designer.getControl("customcontrolap")).getData());
    }
}
