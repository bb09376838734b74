/*
 * Opens a report's catalog view in the WPS plugin and checks what it hands to the client: the
 * report's stored merged document, its audit buttons and a PDF download.
 */
package kd.epm.far.formplugin.disclosure.wpsplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.disclosure.DisclosureEditorTestBase;

public class WpsPluginReportCatViewTest extends DisclosureEditorTestBase {

    @Test
    public void handsTheReportsMergedDocumentToTheClient() {
        report("C");
        FormView view = open("fidm_wpsplugin_reportcat", "reportId", report);
        String url = sent(view).getJSONObject("pageConfig").getString("url");
        // The page config carries the same docurl that is stored on the report record.
        assertEquals(Store.loadSingle("fidm_report", report).getString("docurl"), url);
        assertTrue(url.endsWith(".docx"));
        // the merged document is kept as the report's attachment, not as a temporary file
        assertTrue(FileServiceFactory.getAttachmentFileService().exists(url));
        // Audit is explicitly hidden (FALSE, not absent), while unaudit is visible.
        assertEquals(Boolean.FALSE, view.getVisible().get("btn_audit"));
        assertTrue(view.getVisible().get("btn_unaudit"));
        // Downloading as PDF leaves an action whose first entry ends in .pdf.
        Host.itemClick(view, "btn_downloadpdf");
        assertTrue(view.getActions().get(0).endsWith(".pdf"));
    }
}
