/*
 * Checks the WPS-plugin report editor. A client save uploads a file and sends its address, and the
 * form stores it as the first report chapter's file. In the failed-only reset, a reply without an
 * upload address comes back with no wordType. With an address, the reply comes back as wpsplugin,
 * with a url of its own that holds the uploaded content, and only the flagged item.
 */
package kd.epm.far.formplugin.disclosure.wpsplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.formplugin.disclosure.DisclosureEditorTestBase;

public class WpsPluginReportEditTest extends DisclosureEditorTestBase {

    /**
     * Puts the text into a temp file named chapter.docx under the helper's url prefix and returns
     * its address, as the client does before a save or reset.
     */
    private static String upload(String document) {
        return DisclosureFileHelper.uploadTempFile(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)),
                "chapter.docx", DisclosureFileHelper.getUrlPrefix(), "", 7200);
    }

    @Test
    public void savesTheClientsDocument() {
        report("A");
        FormView view = open("fidm_wpsplugin_reportedit", "reportId", report);
        assertEquals("wpsplugin", sent(view).getJSONObject("pageConfig").getString("type"));
        event(view, "EVENT_SAVE", "{\"pageConfig\":{\"saveUploadUrl\":\"" + upload("changed") + "\"},\"word\":\"changed\"}");
        assertEquals("success: 保存成功。", last(view));
        DynamicObject saved = Store.loadSingle("fidm_chapter", reportChapter1);
        assertEquals("changed", new String(DisclosureFileHelper.getFileBytes(saved.getString("url"), true), StandardCharsets.UTF_8));
    }

    @Test
    public void recomputesTheComponentsAndTakesTheClientsUploadAsTheResetDocument() {
        report("A");
        FormView view = open("fidm_wpsplugin_reportedit", "reportId", report);
        Host.itemClick(view, "btn_errorreset");
        Host.confirm(view, true);
        String items = "\"itemList\":[{\"id\":\"i1\",\"name\":\"Sales\",\"error\":true},{\"id\":\"i2\",\"name\":\"Costs\"}]";
        event(view, "EVENT_MODULEDATARESET", "{\"pageConfig\":{}," + items + "}");
        assertEquals("DATA_MODULEDATARESET", sentType(view));
        // With no saveUploadUrl in the page config, the reply has no wordType at all.
        assertEquals(null, sent(view).getString("wordType"));
        String source = upload("reset");
        event(view, "EVENT_MODULEDATARESET", "{\"pageConfig\":{\"saveUploadUrl\":\"" + source + "\"}," + items + "}");
        assertEquals("wpsplugin", sent(view).getString("wordType"));
        assertEquals(1, sent(view).getJSONObject("data").getJSONArray("itemList").size());
        String url = sent(view).getString("url");
        // The sent url differs from the upload address yet reads back the same bytes, so the form
        // keeps its own file of the upload.
        assertNotEquals(source, url);
        assertEquals("reset", new String(DisclosureFileHelper.getFileBytes(url, true), StandardCharsets.UTF_8));
    }
}
