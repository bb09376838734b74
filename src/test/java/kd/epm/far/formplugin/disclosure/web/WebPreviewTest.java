/*
 * Exercises the web preview form two ways. Opened straight from a template id, it refuses with its
 * empty-parameter error. Reached through the designer's preview button and the report preview
 * dialog, it sends its page a document url, and the download button then acts on that url.
 */
package kd.epm.far.formplugin.disclosure.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.disclosure.DisclosureEditorTestBase;

public class WebPreviewTest extends DisclosureEditorTestBase {

    @Test
    public void showsAndDownloadsTheDesignersPreview() {
        template();
        // Only templateId is passed, so no view comes back; the error shows up among the shown
        // messages instead.
        assertNull(open("fidm_webpreview", "templateId", template));
        assertTrue(Host.takeShown().contains("fidm_webpreview error: 预览参数为空，请重新操作。"));

        FormView design = open("fidm_webdesign", "templateId", template);
        event(design, "EVENT_SAVE", "{\"pageConfig\":{\"id\":\"" + chapter1 + "\"},\"word\":\"Revenue grew.\"}");
        Host.itemClick(design, "btn_preview");
        Host.click(child(design, "fidm_report_preview"), "btnpreview");
        FormView preview = child(design, "fidm_webpreview");
        String url = sent(preview).getJSONObject("data").getJSONObject("pageConfig").getString("url");
        Host.click(preview, "btndownload");
        assertEquals("download " + url, preview.getActions().get(0));
    }
}
