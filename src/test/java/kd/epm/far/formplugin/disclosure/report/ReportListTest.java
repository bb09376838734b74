/*
 * Tests the report list of a template and the actions around it. It checks filtering by status
 * boxes and entities with counts, and generating one report or one per entity from a dialog. It
 * also checks merged chapters, integration data, permission classes, and unit and decimal scaling
 * from the designer. Flow actions with remarks and a change log, deleting, downloading and opening
 * reports are covered too. components() gives the template chapter two dataset components over
 * stored facts, and computed() reads the generated chapter's component values back, so generation
 * tests compare plain numbers.
 */
package kd.epm.far.formplugin.disclosure.report;

import kd.epm.far.business.common.enums.DataSrcTypeEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ReportListTest extends ReportTestBase {

    @Test
    public void findsReportsByTemplateEntityAndStatusWithCounts() {
        fixture();
        report("R1", "A", e1);
        report("R2", "B", e2);
        report("R3", "C", e2);
        // A preview report with status A is not listed, so the list shows three rows.
        save("fidm_report", "name", "P", "model", model, "template", template, "status", "A", "ispreview", true, "bcmentity", e1);

        FormView list = openList();
        assertEquals("[R1:A, R2:B, R3:C]", shown(list).toString());
        // Counts are wrapped in full-width brackets; lab_commited counts only status B, here R2.
        assertEquals("（3）", label(list, "lab_all"));
        assertEquals("（1）", label(list, "lab_commited"));

        // Unticking the submitted box hides R2 and unticks box_all, while the total count stays 3.
        Host.setValue(list, "box_commited", false);
        assertEquals("[R1:A, R3:C]", shown(list).toString());
        assertEquals(false, list.getModel().getValue("box_all"));
        assertEquals("（3）", label(list, "lab_all"));

        // Ticking all again and then choosing entity row 1, South, narrows the list to R2 and R3.
        Host.setValue(list, "box_all", true);
        pickEntities(list, 1);
        assertEquals("South", list.getModel().getValue("entity_f7"));
        assertEquals("[R2:B, R3:C]", shown(list).toString());
    }

    /** The template chapter's components: Sales reads E.$Cur of the facts, Costs FY.$Cur of a dimension the model lacks. */
    private void components() {
        // Setting shortnumber E on the entity dimension is what lets the Sales expression E.$Cur
        // refer to it.
        DynamicObject dim = Store.loadSingle("bcm_dimension", entity);
        dim.set("shortnumber", "E");
        Store.save(dim);
        // E1 has two facts, 10 and 2, so a report for E1 sums to 12; E2 has one fact of 5.
        save("bcm_fact", "model", model, "entity", "E1", "fmoney", 10);
        save("bcm_fact", "model", model, "entity", "E1", "fmoney", 2);
        save("bcm_fact", "model", model, "entity", "E2", "fmoney", 5);
        // Builds the items JSON by hand with one object per dataset, holding the component id and
        // the dataset id; a comma goes before every object except the first, and the closing
        // bracket is added when the chapter is saved.
        String items = "[";
        for (String[] ds : new String[][]{{"Sales", "E.$Cur"}, {"Costs", "FY.$Cur"}}) {
            long id = id(save("fidm_dataset", "number", ds[0], "name", ds[0], "discmodel", model, "type", "1", "scope", "1", "status", "1",
                    "category", 0L, "datasrctype", DataSrcTypeEnum.MERGE_MODEL.getType(), "chapterid", 0L));
            save("fidm_dataset_single", "dataset", id, "datasrctype", DataSrcTypeEnum.MERGE_MODEL.getType(), "datasrcid", model, "value", "FMONEY", "expression", ds[1]);
            items += (items.length() > 1 ? "," : "") + "{\"id\":\"" + ds[0] + "\",\"dataset\":{\"id\":\"" + id + "\"}}";
        }
        // The first chapter with report 0 is the template chapter; get(0) throws if there is none.
        DynamicObject chapter = Store.query("fidm_chapter", new QFilter[]{new QFilter("report", "=", 0L)}).get(0);
        chapter.set("items", items + "]");
        Store.save(chapter);
    }

    /** The list's generate dialog of the template, for entity E1 and the report name Annual. */
    private FormView annualReportDialog(FormView list) {
        // The tree node id is the template id as a string; without a selected node, generatereport
        // only shows a tip.
        Host.treeNodeClick(list, "treeview", String.valueOf(template));
        Host.itemClick(list, "generatereport");
        FormView dialog = child(list, "fidm_report_generate");
        Host.pick(dialog, "entity_f7", e1);
        Host.setValue(dialog, "reportname", "Annual");
        return dialog;
    }

    /** The value or failure of each component of the report's chapter. */
    private static String computed(String reportName) {
        // Finds the report by name and parses its first chapter's items; an item with error true
        // shows as failed, and any other item shows its value.
        long report = id(Store.query("fidm_report", new QFilter[]{new QFilter("name", "=", reportName)}).get(0));
        JSONArray items = JSON.parseArray(Store.query("fidm_chapter", new QFilter[]{new QFilter("report", "=", report)}).get(0).getString("items"));
        return items.stream().map(i -> ((JSONObject) i).getBooleanValue("error") ? "failed" : ((JSONObject) i).getString("value"))
                .collect(Collectors.toList()).toString();
    }

    @Test
    public void generatesOneReportOrABatchPerEntity() {
        fixture();
        components();
        FormView list = openList();
        Host.itemClick(list, "generatereport");
        assertEquals("tip: 请选择一个模板。", last(list));

        Host.treeNodeClick(list, "treeview", String.valueOf(template));
        Host.itemClick(list, "generatereport");
        FormView dialog = child(list, "fidm_report_generate");
        // The dialog prefills catalog with C1, and generating without an entity reports that
        // Entity is required.
        assertEquals("C1", dialog.getModel().getValue("catalog"));
        Host.click(dialog, "btn_generate");
        assertEquals("tip: Entity不能为空。", last(dialog));
        Host.pick(dialog, "entity_f7", e1);
        Host.setValue(dialog, "reportname", "Annual");
        Host.click(dialog, "btn_generate");
        assertTrue(dialog.isClosed());
        assertEquals("success: 生成成功。", last(list));
        assertEquals("[Annual:A]", shown(list).toString());
        // The one template chapter gives one report chapter, in which Sales for E1 computes to 12
        // and Costs fails.
        assertEquals(1, Store.query("fidm_chapter", new QFilter[]{new QFilter("report", "!=", 0L)}).size());
        assertEquals("[12, failed]", computed("Annual"));

        // The batch dialog makes one report per picked entity, named after it, so South gets E2's
        // total of 5.
        Host.itemClick(list, "batchgeneratereport");
        FormView batch = child(list, "fidm_report_generate");
        pickEntities(batch, 0, 1);
        Host.click(batch, "btn_generate");
        assertEquals("[Annual:A, North:A, South:A]", shown(list).toString());
        assertEquals("[5, failed]", computed("South"));
    }

    @Test
    public void aMergedChapterTakesTheComponentsOfEveryChapter() {
        fixture();
        components();
        // The second template chapter reuses the Sales component JSON; with ismergechapter set,
        // the report's first chapter holds all three components in order: 12, failed, 12.
        String sales = JSON.parseArray(Store.query("fidm_chapter", new QFilter[]{new QFilter("report", "=", 0L)}).get(0).getString("items"))
                .getJSONObject(0).toJSONString();
        save("fidm_chapter", "number", "CH2", "name", "More", "template", template, "report", 0L, "sequence", 2, "items", "[" + sales + "]");
        FormView list = openList();
        FormView dialog = annualReportDialog(list);
        Host.setValue(dialog, "ismergechapter", true);
        Host.click(dialog, "btn_generate");
        assertEquals("[12, failed, 12]", computed("Annual"));
    }

    @Test
    public void anIntegrationComponentTakesTheReportsMemberForItsParameterField() {
        fixture();
        // Shortnumber Entity matches the column with paramType 1, which receives the report's
        // member E1, so only E1's amount, 10, is read.
        DynamicObject dim = Store.loadSingle("bcm_dimension", entity);
        dim.set("shortnumber", "Entity");
        Store.save(dim);
        long object = id(save("isc_metadata_schema", "number", "SALES", "name", "Sales table", "type", "ENTITY"));
        save("isc_objectdata", "object", object, "entity", "E1", "amount", 10);
        save("isc_objectdata", "object", object, "entity", "E2", "amount", 5);
        long ds = id(save("fidm_dataset", "number", "Sales", "name", "Sales", "discmodel", model, "type", "1", "scope", "1", "status", "1",
                "category", 0L, "datasrctype", DataSrcTypeEnum.ISC_METADATA.getType(), "chapterid", 0L));
        // The data JSON declares the columns: entity, with paramType 1, is the parameter, and
        // amount is the value field.
        save("fidm_dataset_single", "dataset", ds, "datasrctype", DataSrcTypeEnum.ISC_METADATA.getType(), "datasrcid", object, "value", "amount",
                "data", "{\"columns\":[{\"number\":\"entity\",\"name\":\"Entity\",\"paramType\":1},{\"number\":\"amount\",\"name\":\"Amount\"}]}");
        DynamicObject chapter = Store.query("fidm_chapter", new QFilter[]{new QFilter("report", "=", 0L)}).get(0);
        chapter.set("items", "[{\"id\":\"Sales\",\"dataset\":{\"id\":\"" + ds + "\"}}]");
        Store.save(chapter);
        FormView list = openList();
        FormView dialog = annualReportDialog(list);
        Host.click(dialog, "btn_generate");
        assertEquals("[10]", computed("Annual"));
    }

    @Test
    public void aReportGeneratedInAPermissionClassTakesItsPermission() {
        fixture();
        DynamicObject reader = save("fidm_permclass", "number", "PC1", "fidmmodel", model, "app", "epm");
        DynamicObject entry = reader.getDynamicObjectCollection("entryentity").addNew();
        entry.set("user", 1L);
        entry.set("permission", "2");
        Store.save(reader);
        FormView list = openList();
        FormView dialog = annualReportDialog(list);
        // Generating in PC1, where user 1 has permission "2", leaves the submit button disabled
        // when the report's row is clicked.
        Host.setValue(dialog, "permclass", reader.getPkValue());
        Host.click(dialog, "btn_generate");
        Host.rowClick(list, "billlistap", 0);
        assertEquals(false, list.getEnabled().get("btn_submit"));
    }

    @Test
    public void generatesFromTheDesignerWithUnitAndDecimalsAndDownloadsTheReportZipped() throws java.io.IOException {
        fixture();
        components();
        FormView apphome = Host.open("fidm_apphome", null);
        kd.bos.form.FormShowParameter param = new kd.bos.form.FormShowParameter();
        param.setFormId("fidm_webdesign");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(kd.bos.form.ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        param.setCustomParam("KEY_MODEL_ID", model);
        param.setCustomParam("templateId", template);
        FormView designer = Host.open(param, apphome);
        Host.itemClick(designer, "btn_generatereport");
        FormView dialog = child(designer, "fidm_report_generate");
        Host.pick(dialog, "entity_f7", e1);
        Host.setValue(dialog, "reportname", "Annual");
        // With unit "1", isscale on and two decimals, the Sales value of 12 is stored as 0.01.
        Host.setValue(dialog, "unit", "1");
        Host.setValue(dialog, "isscale", true);
        Host.setValue(dialog, "scale", 2);
        Host.click(dialog, "btn_generate");
        assertEquals("success: 生成成功。", last(designer));
        assertEquals("[0.01, failed]", computed("Annual"));
        long report = id(Store.query("fidm_report", new QFilter[]{new QFilter("name", "=", "Annual")}).get(0));
        // Generating from the designer also makes exactly one report chapter.
        assertEquals(1, Store.query("fidm_chapter", new QFilter[]{new QFilter("report", "=", report)}).size());

        FormView list = openList();
        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_downloadword");
        // The first action is "download " followed by a temp file cache URL ending in
        // _reports.zip; the zip's first entry is named after the report name and the report id.
        String url = list.getActions().get(0).substring("download ".length());
        assertTrue(url.endsWith("_reports.zip"));
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(
                kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            assertEquals("Annual_" + report + ".docx", zip.getNextEntry().getName());
        }
    }

    @Test
    public void flowActionsApplyWithARemarkAndReportWhatFailed() {
        fixture();
        long r1 = report("R1", "A", e1);
        report("R2", "B", e2);
        FormView list = openList();
        Host.itemClick(list, "btn_submit");
        // Submitting with no row selected only shows a tip.
        assertEquals("tip: 请选择一行数据。", last(list));

        // R2 already has status B, so only R1 is submitted; the message counts one success and one
        // unprocessed record and gives R2's reason. The remark "done" typed on the confirm page is
        // kept with the change.
        Host.selectRows(list, 0, 1);
        Host.itemClick(list, "btn_submit");
        FormView confirm = child(list, "fidm_flowcommitpage");
        assertEquals("您正在进行报告提交操作，是否继续？", label(confirm, "labelap_info"));
        Host.setValue(confirm, "textareafield", "done");
        Host.click(confirm, "btnok");
        assertEquals("message: 操作成功1条，存在未处理记录1条。: 报告“R2”当前状态不能提交。", last(list));
        assertEquals("[R1:B, R2:B]", shown(list).toString());

        // Auditing R1 moves it from B to C with no remark, since none was typed.
        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_audit");
        Host.click(child(list, "fidm_flowcommitpage"), "btnok");
        assertEquals("success: 操作成功1条。", last(list));

        // the status link opens the report's change log (job 38)
        Host.hyperLink(list, 0, "status");
        // The log lists R1's changes oldest first; null remarks are blanked by the replace before
        // the comparison.
        FormView log = child(list, "fidm_fieldchangelog");
        List<String> changes = ((BillList) log.getControl("billlistap")).getPageData().stream()
                .map(r -> r.getString("oldvalue") + ">" + r.getString("newvalue") + ":" + r.getString("remark")).collect(Collectors.toList());
        assertEquals("[A>B:done, B>C:]", changes.toString().replace("null", ""));
        // entitykey of the first log row is R1's id.
        assertEquals(r1, Store.query("fidm_fieldchangelog", new QFilter[0]).get(0).getLong("entitykey"));
    }

    @Test
    public void deletesOnlyReportsNotYetSubmitted() {
        fixture();
        report("R1", "A", e1);
        report("R2", "B", e2);
        FormView list = openList();
        Host.itemClick(list, "delete");
        assertEquals("tip: 请选择要删除的数据。", last(list));

        // R1, with status A, is deleted, while R2, with status B, is refused with a tip naming it;
        // the final message counts one deletion.
        Host.selectRows(list, 0, 1);
        Host.itemClick(list, "delete");
        Host.confirm(list, true);
        assertTrue(list.getMessages().contains("tip: R2：报告已提交、审核或归档，不能删除。"));
        assertEquals("success: 成功删除1条数据。", last(list));
        assertEquals("[R2:B]", shown(list).toString());
    }

    @Test
    public void downloadsTheSelectedReportsAsAZip() {
        fixture();
        report("R1", "A", e1);
        FormView list = openList();
        Host.itemClick(list, "btn_downloadpdf");
        assertEquals("tip: 请选择数据。", last(list));

        Host.selectRows(list, 0);
        // The zip download action is still issued, and the message names R1 as having no chapters.
        Host.itemClick(list, "btn_downloadpdf");
        assertTrue(list.getActions().get(0).endsWith("reports.zip"));
        assertEquals("message: 文件下载异常信息: R1：报告没有章节。", last(list));
    }

    @Test
    public void opensAReportToEditOrView() {
        fixture();
        long r1 = report("R1", "A", e1);
        FormView list = openList();
        Host.itemClick(list, "report_edit");
        assertEquals("tip: 请选择数据。", last(list));

        Host.selectRows(list, 0);
        // report_edit opens fidm_webreport_edit with reportId as a custom param, and the name
        // hyperlink opens fidm_webreport_cat.
        Host.itemClick(list, "report_edit");
        FormView edit = child(list, "fidm_webreport_edit");
        assertEquals(r1, ((Number) edit.getFormShowParameter().getCustomParam("reportId")).longValue());
        Host.hyperLink(list, 0, "name");
        assertTrue(child(list, "fidm_webreport_cat") != null);
    }

    @Test
    public void aFixedDimensionsPickerOffersItsMembersAndFiltersTheReports() {
        fixture();
        // A Year dimension with dseq 2 gets a picker offering its member FY1; picking FY1 keeps
        // only R1, whose year is FY1.
        long year = id(save("bcm_dimension", "model", model, "number", "Year", "name", "Year", "membermodel", "bcm_userdefinedmembertree", "dseq", 2));
        long fy1 = id(save("bcm_userdefinedmembertree", "model", model, "dimension", year, "number", "FY1", "name", "FY1"));
        save("fidm_report", "name", "R1", "model", model, "template", template, "status", "A", "isarchived", "0", "ispreview", false, "year", fy1);
        report("R2", "A", e1);
        FormView list = openList();
        assertEquals("[FY1]", Host.f7(list, "year_f7").stream().map(r -> r.getString("number")).collect(Collectors.toList()).toString());
        Host.pick(list, "year_f7", fy1);
        assertEquals("[R1:A]", shown(list).toString());
    }
}
