/*
 * Covers the web report view form. Reached from the report list by focusing the template node and
 * selecting a row, it sends every chapter of the report, shows submit but not audit, and downloads
 * Word and PDF. Once the chapters are gone, it falls back to a tip. A deleted report opens to a
 * message rather than failing. The base-info dialog refuses an empty name and saves a new name
 * together with a permission class.
 */
package kd.epm.far.formplugin.disclosure.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.disclosure.DisclosureEditorTestBase;

public class WebReportCatViewTest extends DisclosureEditorTestBase {

    @Test
    public void showsAndDownloadsTheReport() {
        report("A");
        FormView list = list("fidm_report");
        Host.treeNodeClick(list, "treeview", String.valueOf(template));
        Host.selectRows(list, 0);
        Host.itemClick(list, "report_cat");
        FormView view = child(list, "fidm_webreport_cat");
        // Index 1 is the report's second chapter, whose word is "second".
        assertEquals("second", sent(view).getJSONObject("pageConfig").getJSONArray("chapters").getJSONObject(1).getString("word"));
        assertTrue(view.getVisible().get("btn_submit"));
        assertFalse(view.getVisible().get("btn_audit"));
        Host.itemClick(view, "btn_downloadword");
        Host.itemClick(view, "btn_downloadpdf");
        // Each download click appends one action, so the Word download sits at index 0 and the PDF
        // at index 1, in click order.
        assertTrue(view.getActions().get(0).endsWith(".docx"));
        assertTrue(view.getActions().get(1).endsWith(".pdf"));

        // With both report chapters deleted, the next Word download gives the no-chapter tip as
        // the newest message.
        Store.delete("fidm_chapter", reportChapter1);
        Store.delete("fidm_chapter", reportChapter2);
        Host.itemClick(view, "btn_downloadword");
        assertEquals("tip: 报告无章节数据。", last(view));
    }

    @Test
    public void aDeletedReportShowsItsMessageInsteadOfFailing() {
        report("A");
        Store.delete("fidm_report", report);
        open("fidm_webreport_cat", "reportId", report);
        assertTrue(Host.takeShown().contains("fidm_webreport_cat message: 报告无权限或已删除。"));
    }

    @Test
    public void renamesTheReportInItsBaseInfo() {
        report("A");
        FormView view = open("fidm_webreport_cat", "reportId", report);
        Host.itemClick(view, "btn_baseinfo");
        FormView info = child(view, "fidm_report_baseinfo");
        assertEquals("Template 1", info.getModel().getValue("report_templatename"));
        // An empty name keeps the dialog open; the null case below must keep it open too without
        // adding any message.
        Host.setValue(info, "report_name", "");
        Host.click(info, "btnok");
        assertFalse(info.isClosed());
        // a field emptied (the console's "set report_name" with no value) reads as "" too: the code's own check
        Host.setValue(info, "report_name", null);
        Host.click(info, "btnok");
        assertEquals("[]", info.getMessages().toString());
        assertFalse(info.isClosed());
        // The permission class is saved for this model and app epm so the dialog can take it; a
        // successful OK writes it to the first bcm_permclass_entity row.
        long permClass = id(save("fidm_permclass", "number", "PC1", "fidmmodel", model, "app", "epm"));
        Host.setValue(info, "report_name", "Annual report");
        Host.setValue(info, "permclass", permClass);
        Host.click(info, "btnok");
        assertTrue(info.isClosed());
        assertEquals("success: 修改成功。", last(view));
        assertEquals("Annual report", Store.loadSingle("fidm_report", report).getString("name"));
        assertEquals(permClass, Store.query("bcm_permclass_entity", null).get(0).getLong("permclass"));
    }
}
