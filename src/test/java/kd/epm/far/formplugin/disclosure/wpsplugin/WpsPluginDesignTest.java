/*
 * Checks the WPS-plugin template designer, whose page config has type wpsplugin. A client save
 * uploads the document to a temp file and sends its address; the form stores it as the chapter's
 * file with savewordtype 4. A chapter last saved another way (savewordtype 2) first asks for
 * confirmation and opens a copy dialog, and confirming that dialog saves a copied template.
 * Preview goes through the report preview dialog and hands the client a document url.
 */
package kd.epm.far.formplugin.disclosure.wpsplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.formplugin.disclosure.DisclosureEditorTestBase;

public class WpsPluginDesignTest extends DisclosureEditorTestBase {

    private FormView design() {
        template();
        return open("fidm_wpsplugin_design", "templateId", template);
    }

    /** The WPS client saves a chapter: it uploads the document, then hands its address. */
    private void saveByClient(FormView view, long chapter, String document) {
        // The bytes are uploaded as chapter.docx under the helper's url prefix, and the save event
        // then carries the chapter id, the upload address and the same text.
        String upload = DisclosureFileHelper.uploadTempFile(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)),
                "chapter.docx", DisclosureFileHelper.getUrlPrefix(), "", 7200);
        event(view, "EVENT_SAVE", "{\"pageConfig\":{\"id\":\"" + chapter + "\",\"saveUploadUrl\":\"" + upload + "\"},\"word\":\"" + document + "\"}");
    }

    @Test
    public void opensAndSavesChaptersInTheClientOrSavesACopyForAnotherEditorsChapter() {
        FormView view = design();
        assertEquals("wpsplugin", sent(view).getJSONObject("pageConfig").getString("type"));
        saveByClient(view, chapter1, "changed");
        assertEquals("success: 保存成功。", last(view));
        DynamicObject saved = Store.loadSingle("fidm_chapter", chapter1);
        assertEquals("4", saved.getString("savewordtype"));
        // The chapter's stored url reads back exactly the uploaded text.
        assertEquals("changed", new String(DisclosureFileHelper.getFileBytes(saved.getString("url"), true), StandardCharsets.UTF_8));

        DynamicObject second = Store.loadSingle("fidm_chapter", chapter2);
        // Setting chapter 2 to type 2 makes the next plugin save ask before saving; confirming
        // opens the copy dialog, and its OK saves the copy.
        second.set("savewordtype", "2");
        Store.save(second);
        saveByClient(view, chapter2, "other");
        assertEquals("confirm: 模板编辑方式原为“在线文档”，请确认是否用“WPS插件”进行另存？", last(view));
        Host.confirm(view, true);
        Host.click(child(view, "fidm_data_copy"), "btnok");
        assertEquals("success: 保存成功。", last(view));
        // The copy is found by the number T1web, and it carries savewordtype 4.
        assertEquals("4", Store.query("fidm_template", new QFilter[]{new QFilter("number", "=", "T1web")}).get(0).getString("savewordtype"));
    }

    @Test
    public void previewHandsTheDocumentToTheClient() {
        FormView view = design();
        saveByClient(view, chapter1, "changed");
        Host.itemClick(view, "btn_preview");
        Host.click(child(view, "fidm_report_preview"), "btnpreview");
        assertEquals("DATA_OPENDOC", sentType(view));
        assertTrue(DisclosureFileHelper.getFileBytes(sent(view).getJSONObject("data").getString("url"), true).length > 0);
    }
}
