/*
 * Drives the board list of the analysis app through the test host, checking each toolbar action
 * against the stored records and the list's visible rows. openList seeds model 100, the current
 * user's last-used model and a two-level catalog tree, then opens the list as a tab of a new app
 * home. Each test first saves boards with board, then opens the list. It then clicks buttons and
 * asserts on shown (the visible page), stored (sorted database values), last (the newest message)
 * and child (an open child form). Designer tabs open under home, not under the list, so the home
 * field must be set before those lookups.
 */
package kd.epm.far.formplugin.faranalysis;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import kd.bos.orm.query.QFilter;
import kd.epm.far.formplugin.HostTestBase;

public class AnalysisDesignListTest extends HostTestBase {

    /**
     * App home opened by the latest openList call; the designer forms opened from the list are
     * children of this view, so tests look for them here.
     */
    private FormView home;

    /** The boards of model 100, as "list fidm_template app=epm form=far_analysisdesignlist" shows them. */
    private FormView openList() {
        // Model 100 is saved first because the rows below point to it. The far_usermemory row
        // makes the list open on model 100. The catalogs form a root 200 with a single child 201.
        // All of this must exist before the list opens, since the list reads it when it opens.
        save("fidm_model", "id", 100L, "number", "M1", "name", "Model 1", "modeltype", DisModelTypeEnum.CM.getType(), "status", "1");
        save("far_usermemory", "modifier", 1L, "appsign", "1", "modelid", 100L);
        save("fidm_tmplcatalog", "id", 200L, "number", "root", "name", "root", "model", 100L, "catalogtype", "1");
        save("fidm_tmplcatalog", "id", 201L, "number", "C1", "name", "C1", "model", 100L, "parent", 200L, "catalogtype", "1");
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("fidm_template");
        param.setFormId("far_analysisdesignlist");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        // The home is opened before the list so the list can be shown inside it as a new main tab
        // with the given target key.
        home = Host.open("fidm_apphome", null);
        return Host.open(param, home);
    }

    /**
     * Status "1" is an enabled board and "0" a disabled one: the enable test turns a "0" board's
     * status true, and delete refuses a "1" board.
     */
    private static void board(long id, String number, long catalog, String status) {
        save("fidm_template", "id", id, "number", number, "name", number, "model", 100L, "templatecatalog", catalog, "status", status);
    }

    /** A board file as bar_export writes it: one chapter with one component. */
    private static String boardFile(String number) throws java.io.IOException {
        // Writes the same JSON shape that import accepts. The number is used as the board number
        // and name, so a test can make an import clash by using an existing number.
        java.nio.file.Path file = java.nio.file.Files.createTempFile(number, ".json");
        java.nio.file.Files.write(file, ("{\"number\":\"" + number + "\",\"name\":\"" + number + "\",\"chapters\":[{\"number\":\"DefaultChapter\","
                + "\"name\":\"DefaultChapter\",\"modules\":[{\"number\":\"T\",\"name\":\"T\",\"type\":\"table\",\"properties\":\"{}\"}]}]}")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return file.toString();
    }

    private static List<String> shown(FormView list) {
        // Keeps the list's display order, so assertions also check the sort order of the page.
        return ((BillList) list.getControl("billlistap")).getPageData().stream().map(r -> r.getString("number"))
                .collect(Collectors.toList());
    }

    private static List<String> stored(String entity, String field) {
        // Sorted so assertions do not depend on the order in which the store returns rows.
        return Store.query(entity, null).stream().map(r -> r.getString(field)).sorted().collect(Collectors.toList());
    }

    private static String last(FormView view) {
        // Throws IndexOutOfBoundsException if the view has no messages yet.
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    private static FormView child(FormView view, String formId) {
        // Skips closed children, so a dialog opened again after a close is found rather than the
        // old one; returns null if none matches.
        return view.getChildren().values().stream().filter(c -> formId.equals(c.getEntityId()) && !c.isClosed())
                .findFirst().orElse(null);
    }

    @Test
    public void listsTheBoardsOfTheCatalogAndItsSubCatalogsThatTheUserMaySee() {
        board(300L, "B0", 200L, "0");
        board(301L, "B1", 201L, "0");
        board(302L, "B2", 200L, "0");
        // B2 is given a permission class with no user entries, so the user may not see it; at the
        // root 200 only B0 shows, since B1 lies in sub-catalog 201.
        DynamicObject nobody = save("fidm_permclass", "number", "PC", "fidmmodel", 100L, "app", "epm");
        save("bcm_permclass_entity", "entityname", "fidm_template", "entityid", 302L, "fidmmodel", 100L, "app", "epm",
                "permclass", nobody.getPkValue());
        FormView list = openList();
        assertEquals("[B0]", shown(list).toString());

        Host.treeNodeClick(list, "templatecatalog", "201");
        assertEquals("[B1]", shown(list).toString());
        Host.treeNodeClick(list, "templatecatalog", "200");
        // With the checkbox on, the root node also lists boards of its sub-catalogs: B0 and B1,
        // but still not the hidden B2.
        Host.setValue(list, "treecheckbox", true);
        assertEquals("[B0, B1]", shown(list).toString());

        save("fidm_model", "id", 101L, "number", "M2", "name", "Model 2", "modeltype", DisModelTypeEnum.CM.getType(), "status", "1");
        // Switching to model 101, which has no catalogs, creates exactly one catalog for it, and
        // the list empties because no boards belong to that model.
        Host.setValue(list, "modelbd", 101L);
        assertEquals(1, Store.query("fidm_tmplcatalog", new QFilter("model", "=", 101L).toArray()).size());
        assertEquals("[]", shown(list).toString());
    }

    @Test
    public void addsABoardInTheFocusedCatalog() {
        FormView list = openList();
        Host.treeNodeClick(list, "templatecatalog", "201");
        // The add form opens with the focused catalog 201 already set as its catalog.
        Host.itemClick(list, "bar_add");
        FormView add = child(list, "fidm_template");
        assertEquals(201L, ((DynamicObject) add.getModel().getValue("templatecatalog")).getPkValue());
        Host.setValue(add, "number", "N1");
        Host.setValue(add, "name", "New 1");
        Host.invokeOperation(add, "save");
        // Closing the saved add form opens the designer in the home, keyed by the new board's
        // primary key, and the list refreshes to show N1.
        Host.close(add);
        DynamicObject saved = Store.query("fidm_template", null).get(0);
        assertEquals(saved.getPkValue(), child(home, "far_analysisdesign").getFormShowParameter().getCustomParam("templateID"));
        assertEquals("[N1]", shown(list).toString());
    }

    @Test
    public void deletesADisabledBoardWithItsChaptersComponentsAndDatasets() {
        board(300L, "B0", 200L, "0");
        // B1 is enabled, so the first delete is refused. B0 is disabled and owns a chapter with
        // one component, a dataset and a chapter-scoped variable V1 (scope "2").
        board(301L, "B1", 200L, "1");
        long module = DynamicObject.toLong(save("fidm_modulerepository", "model", 100L, "number", "C01").getPkValue());
        DynamicObject chapter = save("fidm_chapter", "number", "DefaultChapter", "template", 300L, "model", 100L);
        chapter.getDynamicObjectCollection("entryentity").addNew().set("module", module);
        Store.save(chapter);
        save("fidm_dataset", "number", "D1", "discmodel", 100L, "chapterid", chapter.getPkValue());
        save("fidm_disc_variable", "model", 100L, "number", "V1", "scope", "2", "chapterid", chapter.getPkValue());
        // V0 has scope "1" and no chapter, so deleting B0 must leave it in place; the assertion on
        // the variables checks this.
        save("fidm_disc_variable", "model", 100L, "number", "V0", "scope", "1", "chapterid", 0L);
        FormView list = openList();
        Host.selectRows(list, 1);
        Host.itemClick(list, "bar_delete");
        assertEquals("tip: 当前看板已启用，请先禁用后再删除。", last(list));

        Host.selectRows(list, 0);
        Host.itemClick(list, "bar_delete");
        // Delete only runs after the confirm dialog is accepted; it then removes the chapter, its
        // component and its dataset together with B0.
        Host.confirm(list, true);
        assertEquals("[B1]", stored("fidm_template", "number").toString());
        assertEquals(0, Store.query("fidm_chapter", null).size() + Store.query("fidm_modulerepository", null).size()
                + Store.query("fidm_dataset", null).size());
        assertEquals("[V0]", stored("fidm_disc_variable", "number").toString());
        assertEquals("[B1]", shown(list).toString());
    }

    @Test
    public void copiesABoardAndAsksForANumberOnAClash() {
        board(300L, "B0", 200L, "0");
        FormView list = openList();
        Host.selectRows(list, 0);
        // With no clash, copy saves the board at once under its number plus "copy", with no
        // dialog.
        Host.itemClick(list, "bar_copy");
        assertEquals("[B0, B0copy]", shown(list).toString());

        Host.selectRows(list, 0);
        Host.itemClick(list, "bar_copy");
        // B0copy now exists, so accepting the confirm opens the far_analysiscopy dialog to ask for
        // another number.
        Host.confirm(list, true);
        FormView copy = child(list, "far_analysiscopy");
        Host.setValue(copy, "number", "B0copy");
        Host.setValue(copy, "name", "Again");
        Host.click(copy, "btnok");
        // A clashing number keeps the dialog open with its tip; a free number then saves the copy
        // and reports success on the list.
        assertEquals("tip: 已存在相同编码的数据，请修改。", last(copy));
        Host.setValue(copy, "number", "B0.2");
        Host.click(copy, "btnok");
        assertEquals("[B0, B0.2, B0copy]", stored("fidm_template", "number").toString());
        assertEquals("success: 复制成功。", last(list));
    }

    @Test
    public void enablesAndDisablesABoard() {
        board(300L, "B0", 200L, "0");
        FormView list = openList();
        Host.selectRows(list, 0);
        Host.itemClick(list, "bar_enable");
        assertTrue(Store.loadSingle("fidm_template", 300L).getBoolean("status"));
        Host.selectRows(list, 0);
        // A second enable of the same board changes nothing and only shows the already-enabled
        // tip.
        Host.itemClick(list, "bar_enable");
        assertEquals("tip: 分析看板已启用。", last(list));

        Host.itemClick(list, "bar_disable");
        // Disable asks for a confirm before it clears the status.
        Host.confirm(list, true);
        assertFalse(Store.loadSingle("fidm_template", 300L).getBoolean("status"));
        assertEquals("success: 分析看板已禁用。", last(list));
    }

    @Test
    public void previewsAnEnabledBoardAndOpensTheDesignerOfADisabledOne() {
        board(300L, "B0", 200L, "1");
        board(301L, "B1", 200L, "0");
        FormView list = openList();
        Host.itemClick(list, "bar_preview");
        // Preview needs a selected row.
        assertEquals("tip: 请选择具体行。", last(list));
        Host.selectRows(list, 0);
        Host.itemClick(list, "bar_preview");
        assertNotNull(child(list, "far_preview_config"));
        Host.close(child(list, "far_preview_config"));

        // The number hyperlink previews enabled B0 (row 0) but opens the designer of disabled B1
        // (row 1), with templateID 301.
        Host.hyperLink(list, 0, "number");
        assertNotNull(child(list, "far_preview_config"));
        Host.close(child(list, "far_preview_config"));
        Host.hyperLink(list, 1, "number");
        FormView designer = child(home, "far_analysisdesign");
        assertEquals((Object) 301L, designer.getFormShowParameter().getCustomParam("templateID"));
        Host.selectRows(list, 1);
        Host.itemClick(list, "bar_delete");
        // The same list refuses to delete a board whose designer tab is open and names that board
        // in the tip.
        assertEquals("tip: 当前看板已在其他页签中打开，请先关闭分析看板“B1”页签。", last(list));

        // the open designer holds the board's edit lock: a list of another session may not delete it until it closes
        save("bos_user", "id", 1L, "isadmin", true, "name", "Admin");
        FormView other = openList();
        Host.selectRows(other, 1);
        Host.itemClick(other, "bar_delete");
        assertEquals("tip: “B1”：“Admin”正在编辑该记录，请稍后再试或联系管理员。", last(other));
        // Closing the designer releases the lock; the second list's row 1 is still selected, so
        // its delete and confirm now succeed.
        Host.close(designer);
        Host.itemClick(other, "bar_delete");
        Host.confirm(other, true);
        assertEquals("[B0]", stored("fidm_template", "number").toString());
    }

    @Test
    public void editsTheBaseInfoOfABoard() {
        board(300L, "B0", 200L, "0");
        board(301L, "B1", 200L, "0");
        FormView list = openList();
        Host.selectRows(list, 0);
        Host.itemClick(list, "bar_baseinfo");
        FormView info = child(list, "far_analysis_baseinfo");
        assertEquals("B0", info.getModel().getValue("number"));
        Host.setValue(info, "number", "B1");
        Host.click(info, "btnok");
        // A number already used by B1 keeps the base-info dialog open with a duplicate tip.
        assertEquals("tip: 编码重复。", last(info));

        Host.setValue(info, "number", "B7");
        Host.setValue(info, "name", "Board 7");
        // Moving the board to catalog 201 is saved together with the new number and name, and the
        // list reports success.
        Host.setValue(info, "catalog", 201L);
        Host.click(info, "btnok");
        DynamicObject saved = Store.loadSingle("fidm_template", 300L);
        assertEquals("B7 Board 7 201", saved.getString("number") + " " + saved.getString("name") + " "
                + saved.getDynamicObject("templatecatalog").getPkValue());
        assertEquals("success: 保存成功。", last(list));
    }

    @Test
    public void publishesAnEnabledBoardToMyAnalysisOrIntoAThemeAnalysis() {
        board(300L, "B0", 200L, "1");
        board(301L, "B1", 200L, "0");
        save("far_themeanalysis", "id", 400L, "number", "T0", "name", "Theme 0", "model", 100L);
        FormView list = openList();
        Host.selectRows(list, 1);
        Host.itemClick(list, "my_analysis");
        // Row 1 is the disabled B1, which may not be published.
        assertEquals("tip: 请先启用当前分析看板后再发布。", last(list));
        Host.selectRows(list, 0);
        Host.itemClick(list, "my_analysis");
        FormView mine = child(list, "far_myanalysis");
        Host.setValue(mine, "number", "_B0");
        Host.click(mine, "btn_save");
        // A number that starts with an underscore breaks the number format rule, so the dialog
        // stays open.
        assertEquals("tip: 编码只可包含半角数字、半角字母、半角小数点、半角横线、半角下划线，不可以小数点、半角横线和下划线开头，小数点不可连续。", last(mine));
        Host.setValue(mine, "number", "B0");
        Host.click(mine, "btn_save");
        assertEquals("success: 发布成功。", last(list));
        DynamicObject published = Store.query("far_myanalysis", null).get(0);
        // The published record points to model 100 and board 300; its viewdata holds the board's
        // query config.
        assertEquals("B0 100 300", published.getString("number") + " " + published.getLong("model.id") + " " + published.getLong("template.id"));
        assertTrue(published.getString("viewdata").contains("queryConfig"));

        // Row 0 is still selected, so B0 is published into theme T0. As the theme's first board it
        // gets sequence 1, and the operation log text begins with the model and board numbers.
        Host.itemClick(list, "subject_analysis");
        FormView publish = child(list, "far_themeanalysisboard");
        assertEquals("B0", publish.getModel().getValue("number"));
        Host.setValue(publish, "themeanalysis", 400L);
        Host.click(publish, "btn_save");
        assertEquals("success: 发布成功。", last(list));
        DynamicObject saved = Store.query("far_themeanalysisboard", null).get(0);
        assertEquals("B0 1", saved.getString("number") + " " + saved.getInt("sequence"));
        assertTrue(Store.query("bos_operationlog", null).get(0).getString("opdescription").startsWith("M1 B0"));

        Host.itemClick(list, "subject_analysis");
        publish = child(list, "far_themeanalysisboard");
        Host.setValue(publish, "themeanalysis", 400L);
        Host.click(publish, "btn_save");
        // Publishing the same board number into the same theme again is refused in the dialog.
        assertEquals("tip: B0：“编码”已存在。", last(publish));

        Host.itemClick(list, "btn_cat_publishlog");
        FormView log = child(list, "far_analysispublishlog");
        // The publish log lists one path per publish, in the order they were made.
        assertEquals("[我的分析, Theme 0]", ((BillList) log.getControl("billlistap")).getPageData().stream()
                .map(r -> r.getString("path")).collect(Collectors.toList()).toString());
    }

    @Test
    public void importsABoardFileShowsTheImportLogAndExportsABoard() throws Exception {
        board(300L, "B0", 200L, "0");
        FormView list = openList();
        Host.itemClick(list, "bar_import");
        FormView imp = child(list, "far_analysisdesignimport");
        Host.upload(imp, "attachmentpanelap", boardFile("B0"));
        Host.click(imp, "btn_ok");
        // A board file whose number already exists is refused, and the import dialog stays open so
        // another file can be uploaded.
        assertEquals("tip: 分析看板编码“B0”已存在。", last(imp));
        Host.upload(imp, "attachmentpanelap", boardFile("B9"));
        Host.click(imp, "btn_ok");
        assertEquals("success: 分析看板导入成功。", last(list));
        DynamicObject imported = Store.query("fidm_template", new QFilter[]{new QFilter("number", "=", "B9")}).get(0);
        // The imported board is placed in catalog 200, the root node the list opened on.
        assertEquals(200L, imported.getLong("templatecatalog.id"));
        DynamicObject chapter = Store.query("fidm_chapter", new QFilter[]{new QFilter("template", "=", imported.getPkValue())}).get(0);
        // The component of the file's chapter is recreated as a repository component with number
        // T.
        assertEquals("T", Store.loadSingle("fidm_modulerepository", chapter.getDynamicObjectCollection("entryentity").get(0).get("module.id"))
                .getString("number"));
        Host.itemClick(list, "bar_importlog");
        FormView log = child(list, "far_analysisimportloglist");
        // The import log records both attempts: result 0 for the refused B0 and 1 for the imported
        // B9. The entries are sorted so their order does not matter.
        assertEquals("[B0 0, B9 1]", log.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("number") + " " + r.getString("result")).sorted().collect(Collectors.toList()).toString());
        Host.close(log);

        Host.itemClick(list, "bar_export");
        // Export needs a selected row.
        assertEquals("tip: 请选择具体行。", last(list));
        Host.selectRows(list, 0);
        Host.itemClick(list, "bar_export");
        assertEquals("success: 分析看板 “B0” 导出成功。", last(list));
    }

    @Test
    public void aReadOnlyBoardDisablesTheButtonsThatChangeBoards() {
        board(300L, "B0", 200L, "0");
        board(301L, "B1", 200L, "0");
        DynamicObject reader = save("fidm_permclass", "number", "PC", "fidmmodel", 100L, "app", "epm");
        // User 1 gets permission "2" in a class attached only to B1, which makes B1 read-only for
        // that user.
        DynamicObject entry = reader.getDynamicObjectCollection("entryentity").addNew();
        entry.set("user", 1L);
        entry.set("permission", "2");
        Store.save(reader);
        save("bcm_permclass_entity", "entityname", "fidm_template", "entityid", 301L, "fidmmodel", 100L, "app", "epm",
                "permclass", reader.getPkValue());
        FormView list = openList();
        // Clicking a row updates the toolbar: delete is off for read-only B1 and on again for B0.
        Host.rowClick(list, "billlistap", 1);
        assertEquals(false, list.getEnabled().get("bar_delete"));
        Host.rowClick(list, "billlistap", 0);
        assertEquals(true, list.getEnabled().get("bar_delete"));

        board(302L, "B2", 200L, "0");
        // A board saved after the list opened appears only after a refresh; add stays enabled.
        Host.itemClick(list, "bar_refresh");
        assertEquals("[B0, B1, B2]", shown(list).toString());
        assertEquals(true, list.getEnabled().get("btn_addnew"));
    }

    @Test
    public void anExportedBoardComesBackWithBothComponents() throws Exception {
        board(300L, "B0", 200L, "0");
        DynamicObject chapter = save("fidm_chapter", "number", "DefaultChapter", "name", "DefaultChapter", "template", 300L, "model", 100L);
        for (String m : new String[]{"T1", "T2"}) {
            // Both components go into the chapter's entry in the order T1, T2; the chapter is
            // saved once, after the loop.
            chapter.getDynamicObjectCollection("entryentity").addNew().set("module", save("fidm_modulerepository", "number", m, "name", m,
                    "type", "table", "properties", "{}").getPkValue());
        }
        Store.save(chapter);
        FormView list = openList();
        Host.selectRows(list, 0);
        Host.itemClick(list, "bar_export");
        // Export ends with a "download <key>" action. The key after the prefix opens the exported
        // file in the temporary file cache.
        String action = list.getActions().get(list.getActions().size() - 1);
        java.nio.file.Path file = java.nio.file.Files.createTempFile("B8", ".json");
        try (java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(action.substring("download ".length()))) {
            // Every quoted "B0" becomes "B8", so the import of the exported file does not clash
            // with the existing B0.
            java.nio.file.Files.write(file, org.apache.commons.io.IOUtils.toString(in, "UTF-8").replace("\"B0\"", "\"B8\"").getBytes("UTF-8"));
        }

        Host.itemClick(list, "bar_import");
        FormView imp = child(list, "far_analysisdesignimport");
        Host.upload(imp, "attachmentpanelap", file.toString());
        Host.click(imp, "btn_ok");
        DynamicObject imported = Store.query("fidm_template", new QFilter[]{new QFilter("number", "=", "B8")}).get(0);
        DynamicObject copy = Store.query("fidm_chapter", new QFilter[]{new QFilter("template", "=", imported.getPkValue())}).get(0);
        // Both components come back in their original order.
        assertEquals("[T1, T2]", copy.getDynamicObjectCollection("entryentity").stream()
                .map(r -> Store.loadSingle("fidm_modulerepository", r.get("module.id")).getString("number")).collect(Collectors.toList()).toString());
    }
}
