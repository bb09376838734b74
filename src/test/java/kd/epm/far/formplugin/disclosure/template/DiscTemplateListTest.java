/*
 * Tests the template list of model 100 built by data. The tests cover browsing by catalog tree,
 * moving, enabling, disabling, copying and deleting rows, adding and editing templates, previewing
 * with chosen members, and building a template from uploaded Word files. data, openList and child
 * are shared with the other template tests. Each test calls data, opens the list, clicks catalog
 * node 11 and drives toolbar items. It checks the visible page through shown, the stored rows
 * through stored, and messages through last.
 */
package kd.epm.far.formplugin.disclosure.template;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

public class DiscTemplateListTest extends HostTestBase {

    /**
     * The member table of every dimension in data; the preview test also queries it for member
     * ids.
     */
    static final String MEMBERS = "bcm_userdefinedmembertree";

    /** Model 100 (the user's working model) with dimensions Entity..Account (ids 40..44, members 50..54), catalogs root 10, C1 11, C11 12 and templates T1 (with a chapter), T2 in C1, T3 in C11. */
    static void data() {
        // Fixed ids let tests refer to rows by literal number: model 100, dimensions 40 to 44,
        // members 50 to 54, catalogs 10 to 12, templates 20 to 22 and chapter 30.
        save("fidm_model", "id", 100L, "number", "M1", "name", "Model 1", "modeltype", DisModelTypeEnum.CM.getType(), "status", "1");
        save("far_usermemory", "modifier", 1L, "appsign", "1", "modelid", 100L);
        String[] dims = {"Entity", "Year", "Period", "Scenario", "Account"};
        for (int i = 0; i < dims.length; i++) {
            // Dimension i gets id 40+i and dseq i+1. Its single member gets id 50+i, a number such
            // as "Account1" and a name such as "Account 1".
            save("bcm_dimension", "id", 40L + i, "model", 100L, "number", dims[i], "name", dims[i], "shortnumber", dims[i], "membermodel", MEMBERS, "dseq", i + 1);
            save(MEMBERS, "id", 50L + i, "model", 100L, "dimension", 40L + i, "number", dims[i] + "1", "name", dims[i] + " 1");
        }
        save("fidm_tmplcatalog", "id", 10L, "number", "root", "name", "root", "model", 100L, "catalogtype", "1", "sequence", 0);
        save("fidm_tmplcatalog", "id", 11L, "number", "C1", "name", "Annual", "model", 100L, "parent", 10L, "catalogtype", "1", "sequence", 1);
        save("fidm_tmplcatalog", "id", 12L, "number", "C11", "name", "Sub", "model", 100L, "parent", 11L, "catalogtype", "1", "sequence", 1);
        // T1 is built as an object because it carries child rows: Account (44) as a default
        // dimension with member 54, and Entity to Scenario (40 to 43) as parameters.
        DynamicObject t1 = Store.newObject("fidm_template");
        t1.set("id", 20L);
        t1.set("number", "T1");
        t1.set("name", "Template 1");
        t1.set("model", 100L);
        t1.set("templatecatalog", 11L);
        t1.set("status", "1");
        t1.set("sequence", 1);
        t1.getDynamicObjectCollection("defmembentry").addNew().set("defdimension", 44L);
        // The member is set on get(0), the same row that addNew created on the line above.
        t1.getDynamicObjectCollection("defmembentry").get(0).set("defmemberid", 54L);
        for (long dim = 40L; dim < 44L; dim++) {
            t1.getDynamicObjectCollection("parammembentry").addNew().set("paramdimension", dim);
        }
        Store.save(t1);
        save("fidm_template", "id", 21L, "number", "T2", "name", "Template 2", "model", 100L, "templatecatalog", 11L, "status", "1", "sequence", 2);
        // T3 has status 0 and sits in C11, so it is listed under C1 only when sub-catalogs are
        // included.
        save("fidm_template", "id", 22L, "number", "T3", "name", "Template 3", "model", 100L, "templatecatalog", 12L, "status", "0", "sequence", 3);
        // Only T1 has a chapter, which the preview and copy tests rely on.
        save("fidm_chapter", "id", 30L, "number", "CH1", "name", "Chapter 1", "template", 20L, "sequence", 1, "content", "Hello");
    }

    static FormView openList() {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("fidm_template");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        return Host.open(param, Host.open("fidm_apphome", null));
    }

    static List<String> shown(FormView list) {
        return ((BillList) list.getControl("billlistap")).getPageData().stream()
                .map(r -> r.getString("number")).collect(Collectors.toList());
    }

    /**
     * Unlike the report tests' helper, this keeps the last matching open child, so after a form is
     * opened a second time the newer one is found.
     */
    static FormView child(FormView view, String formId) {
        return view.getChildren().values().stream().filter(c -> formId.equals(c.getEntityId()) && !c.isClosed())
                .reduce((a, b) -> b).orElse(null);
    }

    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    /**
     * Every stored template sorted by number, as number:status:sequence, independent of what the
     * list page shows.
     */
    private static List<String> stored() {
        return Store.query("fidm_template", null).stream().sorted((a, b) -> a.getString("number").compareTo(b.getString("number")))
                .map(r -> r.getString("number") + ":" + r.getString("status") + ":" + r.getInt("sequence")).collect(Collectors.toList());
    }

    @Test
    public void browsesByCatalogWithOrWithoutSubCatalogs() {
        data();
        FormView list = openList();
        // No tree node is chosen yet, so the list shows nothing.
        assertEquals("[]", shown(list).toString());
        Host.treeNodeClick(list, "treeview", "11");
        assertEquals("[T1, T2]", shown(list).toString());
        // Ticking treecheckbox includes sub-catalogs, which adds T3 from C11.
        Host.setValue(list, "treecheckbox", true);
        assertEquals("[T1, T2, T3]", shown(list).toString());
    }

    @Test
    public void reordersEnablesDisablesCopiesAndDeletes() {
        data();
        FormView list = openList();
        Host.treeNodeClick(list, "treeview", "11");
        // Row 0 is T1, already at the top, so moving up is refused with a tip. Moving down then
        // swaps T1 with T2, and their sequences become 2 and 1.
        Host.selectRows(list, 0);
        Host.itemClick(list, "adv_moveup");
        assertEquals("tip: 当前选中数据中存在最上层的数据，不能上移。", last(list));
        Host.itemClick(list, "adv_movedown");
        assertEquals("[T2, T1]", shown(list).toString());
        Host.selectRows(list, 1);
        // After the swap, row 1 is T1. Disabling sets its status to 0 and enabling sets it back to
        // 1, while its sequence 2 stays.
        Host.itemClick(list, "bar_disable");
        assertEquals("[T1:0:2, T2:1:1, T3:0:3]", stored().toString());
        Host.selectRows(list, 1);
        Host.itemClick(list, "bar_enable");
        assertEquals("[T1:1:2, T2:1:1, T3:0:3]", stored().toString());

        Host.selectRows(list, 1);
        // Copying T1 also copies its chapter, giving exactly one chapter on a template other than
        // 20.
        Host.itemClick(list, "bar_copy");
        assertEquals(1, Store.query("fidm_chapter", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("template", "!=", 20L)}).size());
        // a second copy clashes with T1copy: the copy window takes a new number
        Host.selectRows(list, 1);
        Host.itemClick(list, "bar_copy");
        // Accepting the confirm opens the copy window, and saving T9 there lists both copies after
        // T1.
        Host.confirm(list, true);
        FormView copy = child(list, "fidm_data_copy");
        Host.setValue(copy, "number", "T9");
        Host.setValue(copy, "name", "N9");
        Host.click(copy, "btnok");
        assertEquals("[T2, T1, T1copy, T9]", shown(list).toString());

        // Rows 2 and 3 are the two copies. Deleting them after confirmation also removes the
        // copied chapter, leaving only T1's.
        Host.selectRows(list, 2, 3);
        Host.itemClick(list, "bar_delete");
        Host.confirm(list, true);
        assertEquals("success: 成功删除2条数据。", last(list));
        assertEquals("[T2, T1]", shown(list).toString());
        assertEquals(1, Store.query("fidm_chapter", null).size());
    }

    @Test
    public void aCopyCancelledAtTheClashingNumberConfirmOpensNoCopyWindow() {
        data();
        FormView list = openList();
        Host.treeNodeClick(list, "treeview", "11");
        Host.selectRows(list, 0);
        // The first copy creates T1copy, so the second copy clashes with it, and declining the
        // confirm ends without a copy window.
        Host.itemClick(list, "bar_copy");
        Host.selectRows(list, 0);
        Host.itemClick(list, "bar_copy");
        Host.confirm(list, false);
        assertTrue(child(list, "fidm_data_copy") == null);
    }

    @Test
    public void addsATemplateAndOpensItsDesigner() {
        data();
        FormView list = openList();
        Host.treeNodeClick(list, "treeview", "11");
        Host.itemClick(list, "bar_add");
        // After the save and close, a designer form is open and T5 is listed after T1 and T2.
        FormView edit = child(list, "fidm_template");
        Host.setValue(edit, "number", "T5");
        Host.setValue(edit, "name", "New");
        Host.invokeOperation(edit, "save");
        Host.close(edit);
        assertNotNull(child(list, "fidm_webdesign"));
        assertEquals("[T1, T2, T5]", shown(list).toString());
        // The number hyperlink on row 0 opens another designer. The count does not check isClosed,
        // so it is two either way.
        Host.hyperLink(list, 0, "number");
        assertEquals(2, list.getChildren().values().stream().filter(c -> "fidm_webdesign".equals(c.getEntityId())).count());
    }

    @Test
    public void editsBaseInfo() {
        data();
        FormView list = openList();
        Host.treeNodeClick(list, "treeview", "11");
        // With no row selected the item only shows a tip. With row 1 (T2) it opens the edit form
        // loaded with T2, and saving writes the new name to id 21.
        Host.itemClick(list, "bar_baseinfo");
        assertEquals("tip: 请选择具体行。", last(list));
        Host.selectRows(list, 1);
        Host.itemClick(list, "bar_baseinfo");
        FormView edit = child(list, "fidm_template");
        assertEquals("T2", edit.getModel().getValue("number"));
        Host.setValue(edit, "name", "Renamed");
        Host.invokeOperation(edit, "save");
        assertEquals("Renamed", Store.loadSingle("fidm_template", 21L).getString("name"));
    }

    @Test
    public void previewsWithChosenMembers() {
        data();
        FormView list = openList();
        Host.treeNodeClick(list, "treeview", "11");
        Host.selectRows(list, 1);
        // Row 1 is T2, which has no chapter, so preview is refused; row 0 is T1.
        Host.itemClick(list, "bar_preview");
        assertEquals("tip: 请先进入模板编辑页面，新增章节后再进行预览。", last(list));
        Host.selectRows(list, 0);
        Host.itemClick(list, "bar_preview");
        FormView preview = child(list, "fidm_report_preview");
        // The account field starts at T1's default member 54. The four parameter members are still
        // empty, so the first preview click leaves a message ending in the not-empty text.
        assertEquals(54L, ((DynamicObject) preview.getModel().getValue("account")).getLong("id"));
        Host.click(preview, "btnpreview");
        assertTrue(last(preview).endsWith("不能为空。"));
        for (String dim : new String[]{"entity", "year", "period", "scenario"}) {
            // Builds each member number from the field key, so "period" becomes "Period1", and
            // picks that member's key.
            Host.pick(preview, dim, Store.query(MEMBERS, new kd.bos.orm.query.QFilter[]{
                    new kd.bos.orm.query.QFilter("number", "=", Character.toUpperCase(dim.charAt(0)) + dim.substring(1) + "1")}).get(0).getPkValue());
        }
        Host.click(preview, "btnpreview");
        // With all members set, preview closes its window and opens fidm_webpreview.
        assertTrue(preview.isClosed());
        assertNotNull(child(list, "fidm_webpreview"));
    }

    @Test
    public void picksTheEntityMemberThroughItsFieldInThePreview() {
        data();
        FormView list = openList();
        Host.treeNodeClick(list, "treeview", "11");
        Host.selectRows(list, 0);
        Host.itemClick(list, "bar_preview");
        FormView preview = child(list, "fidm_report_preview");
        // the field shows under its key, lower case as the platform's keys
        assertEquals("entity", preview.getModel().getDataEntityType().getProperty("Entity").getName());
        // The picker for entity lists only the Entity dimension's member, so picking 50 stores
        // that member.
        assertEquals("[Entity1]", Host.f7(preview, "entity").stream().map(r -> r.getString("number")).collect(Collectors.toList()).toString());
        Host.pick(preview, "entity", 50L);
        assertEquals(50L, ((DynamicObject) preview.getModel().getValue("entity")).getLong("id"));
    }

    /**
     * Writes a zip holding only word/document.xml in a new temp directory and returns its path.
     * Each paragraph is either "Style|Text" or plain "Text"; with a style, a pStyle element is
     * added, and the text is the part after the last bar. For example, "Heading1|Cash" becomes a
     * Heading1 paragraph reading Cash. Texts go into the XML as given, so they must hold no markup
     * characters.
     */
    private static String docx(String name, String... paragraphs) throws java.io.IOException {
        java.io.File file = new java.io.File(java.nio.file.Files.createTempDirectory("docx").toFile(), name);
        StringBuilder xml = new StringBuilder("<w:document><w:body>");
        for (String p : paragraphs) {
            // split takes a regular expression, hence the escaped bar.
            String[] styleText = p.split("\\|");
            xml.append("<w:p>").append(styleText.length > 1 ? "<w:pPr><w:pStyle w:val=\"" + styleText[0] + "\"/></w:pPr>" : "")
                    .append("<w:r><w:t>").append(styleText[styleText.length - 1]).append("</w:t></w:r></w:p>");
        }
        // Closing the zip through try-with-resources writes its central directory, which a reader
        // needs.
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(file))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("word/document.xml"));
            zip.write(xml.append("</w:body></w:document>").toString().getBytes("UTF-8"));
        }
        return file.getPath();
    }

    /** Two Word files, one split at its level-1 headings: three chapters; btnnext without a file stays on the upload step. */
    @Test
    public void createsATemplateFromUploadedWordFiles() throws Exception {
        data();
        FormView list = openList();
        Host.treeNodeClick(list, "treeview", "11");
        Host.itemClick(list, "bar_uploadtemplate");
        FormView edit = child(list, "fidm_template");
        // btnnext without an upload stays on the upload step with a tip.
        Host.click(edit, "btnnext");
        assertEquals("tip: 请上传有效的文件。", last(edit));
        Host.upload(edit, "attachmentpanelap", docx("Notes.docx", "Heading1|Cash", "Cash on hand", "Heading1|Debt", "Heading2|Loans"));
        Host.upload(edit, "attachmentpanelap", docx("Policies.docx", "Basis of preparation"));
        // Splitting at level 1 cuts Notes.docx at each Heading1, so Cash keeps "Cash on hand" and
        // Debt keeps the Heading2 paragraph Loans as body text. Policies.docx has no heading and
        // becomes one chapter named after the file.
        Host.setValue(edit, "issplit", true);
        Host.setValue(edit, "splititem", "1");
        Host.click(edit, "btnnext");
        // The number T001 is proposed by the form on leaving the upload step.
        assertEquals("T001", edit.getModel().getValue("number"));
        Host.invokeOperation(edit, "save");
        long id = DynamicObject.toLong(Store.query("fidm_template", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("number", "=", "T001")}).get(0).getPkValue());
        // The chapters are sorted by sequence and rendered as name:paragraphs, with the paragraphs
        // read from the stored content JSON.
        assertEquals("[Cash:[{\"text\":\"Cash on hand\"}], Debt:[{\"text\":\"Loans\"}], Policies:[{\"text\":\"Basis of preparation\"}]]",
                Store.query("fidm_chapter", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("template", "=", id)}).stream()
                        .sorted((a, b) -> a.getInt("sequence") - b.getInt("sequence"))
                        .map(r -> r.getString("name") + ":" + com.alibaba.fastjson.JSON.parseObject(r.getString("content")).getString("paragraphs"))
                        .collect(Collectors.toList()).toString());
    }
}
