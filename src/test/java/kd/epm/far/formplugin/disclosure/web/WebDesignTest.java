/*
 * Drives the web chapter designer, fidm_webdesign, through the JSON events its page raises and the
 * payloads it sends back. The tests cover chapters (open, switch, lock, add, edit, move, share,
 * delete), saving and save-as copies, refresh and exit, commit and enable, preview and report
 * generation. They also cover variables, datasets and their filters, components, dimension member
 * pickers, image upload, AI commands, co-editor socket messages and the base-info dialog. Each
 * test builds the base class's template fixture with its two chapters, calls event() with a
 * payload, and checks the reply through sent(), sentType() or last(). Tests that need a second
 * user switch the current user id in RequestContext before opening another designer. The @After
 * hook removes the version row that one test inserts.
 */
package kd.epm.far.formplugin.disclosure.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DatasetStyleEnum;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.formplugin.disclosure.DisclosureEditorTestBase;
import kd.epm.far.formplugin.faranalysis.pivot.PivotViewPluginTest;

public class WebDesignTest extends DisclosureEditorTestBase {

    /**
     * Builds the template fixture, then opens the designer with the template id passed as the
     * templateId custom parameter.
     */
    private FormView design() {
        template();
        return open("fidm_webdesign", "templateId", template);
    }

    /**
     * Reads the chapter content from the newest payload the view sent, at data.pageConfig.word.
     */
    private static String word(FormView view) {
        return sent(view).getJSONObject("data").getJSONObject("pageConfig").getString("word");
    }

    /**
     * Reloads a chapter by primary key, so tests see what was persisted; it returns null once the
     * chapter is deleted.
     */
    private static DynamicObject stored(long id) {
        return Store.loadSingle("fidm_chapter", id);
    }

    @Test
    public void opensTheFirstChapterSwitchesChaptersAndLocksAChapterToOneUser() {
        template();
        FormView list = list("fidm_template");
        // Selecting the catalog node and following the first row's number link opens the designer
        // as a child of the template list.
        Host.treeNodeClick(list, "treeview", String.valueOf(catalog));
        Host.hyperLink(list, 0, "number");
        FormView view = child(list, "fidm_webdesign");
        assertEquals("first", word(view));
        event(view, "EVENT_CHAPTER_SWITCH", "{\"id\":\"" + chapter2 + "\"}");
        assertEquals("second", word(view));
        // A switch without an id loads no chapter, and the view answers with the chapter tree
        // instead.
        event(view, "EVENT_CHAPTER_SWITCH", "{}");
        assertEquals("DATA_CHAPTER_TREE", sentType(view));

        // User 1's designer holds chapter2 after the earlier switch. User 2 can save until they
        // switch to that chapter; the switch then gives the lock tip and disables saving.
        save("bos_user", "id", 2L, "name", "Bob", "isadmin", false);
        RequestContext.get().setCurrUserId(2L);
        FormView other = open("fidm_webdesign", "templateId", template);
        assertTrue(other.getEnabled().get("btn_save"));
        event(other, "EVENT_CHAPTER_SWITCH", "{\"id\":\"" + chapter2 + "\"}");
        assertTrue(last(other).startsWith("tip: 章节正在被"));
        assertFalse(other.getEnabled().get("btn_save"));
    }

    @Test
    public void addsEditsMovesSharesAndDeletesChapters() {
        FormView view = design();
        // The primaryKey given with the add event is echoed back in the reply sent after the add
        // dialog saves.
        event(view, "EVENT_CHAPTER_ADD", "{\"primaryKey\":\"k1\"}");
        FormView add = child(view, "fidm_chapter");
        Host.setValue(add, "number", "C2");
        Host.setValue(add, "name", "Notes");
        // "C2" is already used in the template, so the save stops on the duplicate-code tip and
        // the dialog stays open for a new number.
        Host.itemClick(add, "save");
        assertEquals("tip: 编码已存在。", last(add));
        Host.setValue(add, "number", "C3");
        Host.itemClick(add, "save");
        assertEquals("success: 保存成功。", last(view));
        // The new chapter is tied to the template, gets sequence 3 after the two fixture chapters,
        // and gets savewordtype "1"; the resent chapter list grows to three.
        DynamicObject added = Store.query("fidm_chapter", new QFilter[]{new QFilter("number", "=", "C3"), new QFilter("report", "=", 0L)}).get(0);
        assertEquals(template, id(added.getDynamicObject("template")));
        assertEquals(3, added.getInt("sequence"));
        assertEquals("1", added.getString("savewordtype"));
        assertEquals("k1", sent(view).getString("primaryKey"));
        assertEquals(3, sent(view).getJSONObject("data").getJSONArray("chapter").size());
        // An edit without an id opens no dialog.
        event(view, "EVENT_CHAPTER_EDIT", "{}");
        assertNull(child(view, "fidm_chapter"));
        event(view, "EVENT_CHAPTER_EDIT", "{\"id\":\"" + chapter2 + "\"}");
        FormView edit = child(view, "fidm_chapter");
        assertEquals("Chapter 2", edit.getModel().getValue("name"));
        Host.setValue(edit, "name", "Outlook");
        Host.itemClick(edit, "save");
        assertEquals("Outlook", stored(chapter2).getString("name"));
        assertEquals("success: 保存成功。", last(view));

        // Moving chapter1 onto chapter2 gives it sequence 2, so the renamed chapter2, "Outlook",
        // heads the resent chapter list.
        event(view, "EVENT_CHAPTER_MOVE", "{\"id\":\"" + chapter1 + "\",\"toId\":\"" + chapter2 + "\"}");
        assertEquals(2, stored(chapter1).getInt("sequence"));
        assertEquals("Outlook", sent(view).getJSONObject("data").getJSONArray("chapter").getJSONObject(0).getString("name"));

        // Sharing opens a dialog prefilled with the chapter's number; confirming stores a copy
        // with template 0 that keeps the name and content.
        event(view, "EVENT_CHAPTER_SHARE", "{\"id\":\"" + chapter1 + "\"}");
        FormView share = child(view, "fidm_chaptersave");
        assertEquals("C1", share.getModel().getValue("number"));
        Host.click(share, "btnok");
        assertEquals("success: 保存成功。", last(view));
        DynamicObject shared = Store.query("fidm_chapter", new QFilter[]{new QFilter("template", "=", 0L)}).get(0);
        assertEquals("Chapter 1", shared.getString("name"));
        assertEquals("first", shared.getString("content"));
        // Sharing the same chapter again is refused because of the duplicate number, and the tip
        // is shown on the share dialog, not on the designer.
        event(view, "EVENT_CHAPTER_SHARE", "{\"id\":\"" + chapter1 + "\"}");
        Host.click(child(view, "fidm_chaptersave"), "btnok");
        assertEquals("tip: 章节库已存在相同编码的章节。", last(child(view, "fidm_chaptersave")));

        event(view, "EVENT_CHAPTER_SWITCH", "{\"id\":\"" + chapter2 + "\"}");
        // The confirmation quotes the chapter's current name. Confirming removes the row and
        // echoes the k2 key.
        event(view, "EVENT_CHAPTER_DELETE", "{\"id\":\"" + chapter2 + "\",\"primaryKey\":\"k2\"}");
        assertEquals("confirm: 是否确认删除“Outlook”。", last(view));
        Host.confirm(view, true);
        assertNull(stored(chapter2));
        assertEquals("success: 删除成功。", last(view));
        assertEquals("k2", sent(view).getString("primaryKey"));
    }

    @Test
    public void savesTheChapterOrASaveAsCopyWhenAnotherEditorSavedIt() {
        FormView view = design();
        // The save button only asks the page for its content (DATA_SAVE); the chapter is written
        // when the page answers with EVENT_SAVE.
        Host.itemClick(view, "btn_save");
        assertEquals("DATA_SAVE", sentType(view));
        // A page config without a chapter id is refused with the choose-a-chapter tip.
        event(view, "EVENT_SAVE", "{\"pageConfig\":{}}");
        assertEquals("tip: 请选择章节后再保存。", last(view));
        // A save with an id stores the word text as content and marks the chapter's savewordtype
        // "1".
        event(view, "EVENT_SAVE", "{\"pageConfig\":{\"id\":\"" + chapter1 + "\"},\"word\":\"changed\"}");
        assertEquals("success: 保存成功。", last(view));
        assertEquals("changed", stored(chapter1).getString("content"));
        assertEquals("1", stored(chapter1).getString("savewordtype"));

        // With chapter2's savewordtype set to "3", a web save does not overwrite it but asks
        // whether to save the template as a copy.
        DynamicObject second = stored(chapter2);
        second.set("savewordtype", "3");
        Store.save(second);
        event(view, "EVENT_SAVE", "{\"pageConfig\":{\"id\":\"" + chapter2 + "\"},\"word\":\"other\"}");
        assertEquals("confirm: 模板编辑方式原为“WPS客户端”，请确认是否用“网页编辑”进行另存？", last(view));
        Host.confirm(view, true);
        // The copy dialog proposes the source number with "web" appended, so T1 becomes T1web.
        FormView copy = child(view, "fidm_data_copy");
        assertEquals("T1web", copy.getModel().getValue("number"));
        Host.click(copy, "btnok");
        assertEquals("success: 复制成功。", last(view));
        // The copy is found by its number and is expected to carry savewordtype "1".
        DynamicObject newTemplate = Store.query("fidm_template", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("number", "=", "T1web")}).get(0);
        assertEquals("1", newTemplate.getString("savewordtype"));
        // The copy opens in a new designer keyed by its own id, and chapter2 keeps "second", so
        // the source chapter is left untouched by the rejected save.
        assertEquals(newTemplate.getPkValue(), child(view, "fidm_webdesign").getFormShowParameter().getCustomParam("templateId"));
        assertEquals("second", stored(chapter2).getString("content"));
    }

    @Test
    public void aSaveAsCopyOpensInTheDesignerWithBothChaptersAndItsOwnEntries() {
        FormView view = design();
        DynamicObject source = Store.loadSingle("fidm_template", template);
        // Adds a reportnamedefined entry to the source template so the copy can be checked for its
        // own copy of that entry.
        source.getDynamicObjectCollection("reportnamedefined").addNew().set("fieldname", "dimentity_f7");
        Store.save(source);
        DynamicObject second = stored(chapter2);
        second.set("savewordtype", "3");
        Store.save(second);
        event(view, "EVENT_SAVE", "{\"pageConfig\":{\"id\":\"" + chapter2 + "\"},\"word\":\"other\"}");
        Host.confirm(view, true);
        Host.click(child(view, "fidm_data_copy"), "btnok");
        FormView copy = child(view, "fidm_webdesign");
        long copyId = DynamicObject.toLong(copy.getFormShowParameter().getCustomParam("templateId"));
        // The copy's designer opens on its first chapter, and the copy holds both chapters'
        // content; the contents are sorted so the check does not depend on query order.
        assertEquals("first", word(copy));
        assertEquals("[first, second]", Store.query("fidm_chapter", new QFilter[]{new QFilter("template", "=", copyId)}).stream()
                .map(c -> c.getString("content")).sorted().collect(java.util.stream.Collectors.toList()).toString());
        assertEquals("dimentity_f7", Store.loadSingle("fidm_template", copyId).getDynamicObjectCollection("reportnamedefined").get(0).getString("fieldname"));
    }

    @Test
    public void refreshesAndExitsAfterAskingWhenTheDocumentChanged() {
        FormView view = design();
        // Refresh first asks the page whether the document changed; a true answer brings the
        // lose-changes confirmation, and confirming reloads the first chapter.
        Host.itemClick(view, "btn_refresh");
        assertEquals("DATA_DOCUMENT_CHANGED", sentType(view));
        event(view, "EVENT_DOCUMENT_CHANGED", "{\"data\":true}");
        assertEquals("confirm: 数据已修改，本操作会丢失修改的内容，是否确认继续？", last(view));
        Host.confirm(view, true);
        assertEquals("success: 刷新成功。", last(view));
        assertEquals("first", word(view));

        // Exit asks the same question. With changes, declining the confirmation keeps the view
        // open; an unchanged document closes it without asking.
        Host.itemClick(view, "btn_exit");
        event(view, "EVENT_DOCUMENT_CHANGED", "{\"data\":true}");
        Host.confirm(view, false);
        assertFalse(view.isClosed());
        Host.itemClick(view, "btn_exit");
        event(view, "EVENT_DOCUMENT_CHANGED", "{\"data\":false}");
        assertTrue(view.isClosed());
    }

    @Test
    public void commitsSendsBackEnablesAndDisablesTheChapter() {
        FormView view = design();
        // Commit acts on the open chapter, chapter1: it sets commitstatus "1", disables saving and
        // resends the tree, and a second commit is refused.
        Host.itemClick(view, "btn_commit_item");
        assertEquals("1", stored(chapter1).getString("commitstatus"));
        assertFalse(view.getEnabled().get("btn_save"));
        assertEquals("DATA_CHAPTER_TREE", sentType(view));
        Host.itemClick(view, "btn_commit_item");
        assertEquals("tip: 章节已提交。", last(view));
        // Sending back sets commitstatus "0" and enables saving again; disable and enable switch
        // the chapter's enable field between "0" and "1".
        Host.itemClick(view, "btn_sendback_item");
        assertEquals("0", stored(chapter1).getString("commitstatus"));
        assertTrue(view.getEnabled().get("btn_save"));
        Host.itemClick(view, "btn_disable_item");
        assertEquals("0", stored(chapter1).getString("enable"));
        Host.itemClick(view, "btn_enable_item");
        assertEquals("1", stored(chapter1).getString("enable"));
    }

    @Test
    public void previewsASavedChapterInTheWebPreview() {
        FormView view = design();
        // Preview is refused with the empty-content tip before this save. After saving text it
        // passes through the preview dialog to the web preview, whose URL ends in .docx.
        Host.itemClick(view, "btn_preview");
        assertEquals("tip: 章节内容为空，请先保存章节。", last(view));
        event(view, "EVENT_SAVE", "{\"pageConfig\":{\"id\":\"" + chapter1 + "\"},\"word\":\"Revenue grew.\"}");
        Host.itemClick(view, "btn_preview");
        Host.click(child(view, "fidm_report_preview"), "btnpreview");
        FormView preview = child(view, "fidm_webpreview");
        String url = sent(preview).getJSONObject("data").getJSONObject("pageConfig").getString("url");
        assertTrue(url.endsWith(".docx"));
    }

    @Test
    public void opensTheReportGeneratorOnTheTemplate() {
        FormView view = design();
        Host.itemClick(view, "btn_generatereport");
        FormView generate = child(view, "fidm_report_generate");
        // The report generator opens with the designer's template already filled in.
        assertEquals("Template 1", generate.getModel().getValue("template"));
    }

    @Test
    public void addsEditsAndDeletesVariables() {
        FormView view = design();
        event(view, "EVENT_VAR_ADD", "{\"primaryKey\":\"v1\"}");
        FormView add = child(view, "fidm_disc_variable");
        Host.setValue(add, "name", "Rate");
        Host.setValue(add, "scope", "2");
        // Without a number the dialog stays open with the enter-number-and-name tip.
        Host.click(add, "btnok");
        assertEquals("tip: 请输入编码和名称。", last(add));
        Host.setValue(add, "number", "V1");
        Host.click(add, "btnok");
        // The variable refresh echoes the v1 key, and the new variable gets the open chapter's id
        // as its chapterid.
        assertEquals("DATA_VAR_REFRESH", sentType(view));
        assertEquals("v1", sent(view).getString("primaryKey"));
        long var = Long.parseLong(sent(view).getJSONArray("data").getJSONObject(0).getString("id"));
        assertEquals(chapter1, Store.loadSingle("fidm_disc_variable", var).getLong("chapterid"));
        // Editing reopens the dialog on the stored values; saving updates the same row, so there
        // is still one variable.
        event(view, "EVENT_VAR_EDIT", "{\"id\":\"" + var + "\"}");
        FormView edit = child(view, "fidm_disc_variable");
        assertEquals("Rate", edit.getModel().getValue("name"));
        Host.setValue(edit, "name", "Growth rate");
        Host.setValue(edit, "scope", "1");
        Host.click(edit, "btnok");
        assertEquals("Growth rate", sent(view).getJSONArray("data").getJSONObject(0).getString("name"));
        assertEquals(1, Store.query("fidm_disc_variable", null).size());

        // Declining the delete confirmation keeps the variable. Confirming removes it and sends an
        // empty variable list.
        event(view, "EVENT_VAR_DELETE", "{\"id\":\"" + var + "\",\"primaryKey\":\"v2\"}");
        Host.confirm(view, false);
        assertNotNull(Store.loadSingle("fidm_disc_variable", var));
        event(view, "EVENT_VAR_DELETE", "{\"id\":\"" + var + "\",\"primaryKey\":\"v2\"}");
        Host.confirm(view, true);
        assertNull(Store.loadSingle("fidm_disc_variable", var));
        assertEquals("success: 删除成功。", last(view));
        assertTrue(sent(view).getJSONArray("data").isEmpty());
    }

    @Test
    public void addsAChapterDatasetInTheGuideEditorAndEditsIt() {
        FormView view = design();
        // A bcm_model and Entity dimension saved under the disclosure model's id give the guide
        // editor a member tree to pick from.
        save("bcm_model", "id", model, "number", "M1", "shownumber", "M1", "name", "Model 1", "reporttype", ApplicationTypeEnum.CM.getOIndex());
        save("bcm_dimension", "model", model, "number", "Entity", "name", "Entity", "shortnumber", "E", "membermodel", "bcm_userdefinedmembertree", "dseq", 1);
        event(view, "EVENT_DS_ADD", "{\"primaryKey\":\"a\"}");
        FormView add = child(view, "fidm_dataset_single_edit");
        // Picking the Entity dimension and the fmoney field, with condition E1 on row 0, saves a
        // multi-row dataset with scope "2" bound to chapter1.
        Host.treeNodeClick(add, "treeviewap", "Entity");
        Host.treeNodeClick(add, "treeviewap", "fmoney");
        Host.setValue(add, "conditionfield", "E1", 0);
        Host.setValue(add, "number", "DS9");
        Host.setValue(add, "name", "Rows");
        Host.click(add, "btnok");
        assertTrue(add.isClosed());
        DynamicObject dataset = Store.query("fidm_dataset", null).get(0);
        assertEquals(DataSetTypeEnum.MULTIPLE_ROW.getType() + " 2 " + chapter1, dataset.getString("type") + " "
                + dataset.getString("scope") + " " + dataset.getLong("chapterid"));
        assertEquals("DATA_DS_REFRESH", sentType(view));
        assertEquals("DS9", sent(view).getJSONArray("data").getJSONObject(0).getString("number"));

        // Editing reopens the same editor on the stored number and condition; saving renames the
        // one dataset instead of adding another.
        event(view, "EVENT_DS_EDIT", "{\"id\":\"" + dataset.getPkValue() + "\"}");
        FormView edit = child(view, "fidm_dataset_single_edit");
        assertEquals("DS9 E1", edit.getModel().getValue("number") + " " + edit.getModel().getEntryEntity("entryentity").get(0).getString("conditionfield"));
        Host.setValue(edit, "name", "Entity rows");
        Host.click(edit, "btnok");
        assertEquals("Entity rows", sent(view).getJSONArray("data").getJSONObject(0).getString("name"));
        assertEquals(1, Store.query("fidm_dataset", null).size());

        // A QUERY-style dataset whose single row has a merge-model source opens
        // far_dataset_display_new instead, prefilled with the source type and model.
        Object query = save("fidm_dataset", "number", "Q1", "name", "Query", "discmodel", model, "type", DataSetTypeEnum.MULTIPLE_ROW.getType(),
                "scope", "1", "status", "1", "currentstyle", DatasetStyleEnum.QUERY.getType()).getPkValue();
        save("fidm_dataset_single", "dataset", query, "datasrctype", DataSrcTypeEnum.MERGE_MODEL.getType(), "datasrcid", model, "expression", "E.{E1;E2}");
        event(view, "EVENT_DS_EDIT", "{\"id\":\"" + query + "\"}");
        FormView display = child(view, "far_dataset_display_new");
        assertEquals(DataSrcTypeEnum.MERGE_MODEL.getType() + " " + model, display.getModel().getValue("sourcefrom") + " " + display.getModel().getValue("modelselect"));

        // This dataset refers to a report template by id inside its data JSON. While that
        // template's status is "0", editing fails with the disabled-report error; once status is
        // "1", far_dataset_template opens on it.
        DynamicObject sheet = save("bcm_templateentity", "model", model, "number", "T1", "name", "Balance sheet", "status", "0");
        Object whole = save("fidm_dataset", "number", "T1", "name", "Whole", "discmodel", model, "type", DataSetTypeEnum.MULTIPLE_ROW.getType(), "scope", "1",
                "status", "1", "currentstyle", DatasetStyleEnum.QUERY.getType(), "datasrctype", DataSrcTypeEnum.CM_TEMPLATE_NEW.getType()).getPkValue();
        save("fidm_dataset_single", "dataset", whole, "datasrctype", DataSrcTypeEnum.CM_TEMPLATE_NEW.getType(), "datasrcid", model, "expression", "E.E1",
                "data", "{\"template\":{\"templateId\":" + sheet.getPkValue() + "},\"columns\":[]}");
        event(view, "EVENT_DS_EDIT", "{\"id\":\"" + whole + "\"}");
        assertEquals("error: “Balance sheet”报表已被禁用。", last(view));
        sheet.set("status", "1");
        Store.save(sheet);
        event(view, "EVENT_DS_EDIT", "{\"id\":\"" + whole + "\"}");
        assertEquals(String.valueOf(sheet.getPkValue()), child(view, "far_dataset_template").getModel().getValue("template"));
    }

    @Test
    public void filtersAMultiRowDatasetByItsColumnsAndSendsTheFilterBack() {
        FormView view = design();
        save("bcm_model", "id", model, "number", "M1", "shownumber", "M1", "name", "Model 1", "reporttype", ApplicationTypeEnum.CM.getOIndex());
        save("bcm_dimension", "model", model, "number", "Entity", "name", "Entity", "shortnumber", "E", "membermodel", "bcm_userdefinedmembertree", "dseq", 1);
        Object rows = save("fidm_dataset", "number", "D2", "name", "Rows", "discmodel", model, "type", DataSetTypeEnum.MULTIPLE_ROW.getType(),
                "scope", "1", "status", "1").getPkValue();
        save("fidm_dataset_single", "dataset", rows, "datasrctype", DataSrcTypeEnum.MERGE_MODEL.getType(), "datasrcid", model, "expression", "E.{E1;E2}");
        // The payload uses the key "datesetFilterItems" as spelled here; the existing E1 condition
        // fills the first row of the filter dialog.
        event(view, "EVENT_DS_FILTER", "{\"dsId\":\"" + rows + "\",\"itemId\":\"i1\",\"primaryKey\":\"p\",\"datesetFilterItems\":"
                + "[{\"number\":\"Entity\",\"condition\":\"=\",\"value\":\"E1\",\"link\":\"or\"}]}");
        FormView filter = child(view, "fidm_dsfilter_entry");
        // The field combo offers the dataset's Entity dimension and the FMONEY amount column.
        assertEquals("[Entity, FMONEY]", ((ComboEdit) filter.getControl("number")).getComboItems().stream()
                .map(ComboItem::getValue).collect(Collectors.toList()).toString());
        assertEquals("E1", filter.getModel().getEntryEntity("entryentity").get(0).getString("value"));
        Host.addEntryRow(filter, "entryentity");
        Host.setValue(filter, "number", "FMONEY", 1);
        Host.setValue(filter, "condition", ">", 1);
        Host.setValue(filter, "value", "300", 1);
        // The second added row is left blank and only two items come back, so a row without a
        // field does not become a filter item.
        Host.addEntryRow(filter, "entryentity");
        Host.click(filter, "btnok");

        assertEquals("DATA_DS_FILTER_RESULT p", sentType(view) + " " + sent(view).getString("primaryKey"));
        // Each item renders as field, condition word and value, and its link word ends its own
        // line: the "or" of the Entity item closes the first line.
        assertEquals("Entity 等于 E1 或者\n金额 大于 300", sent(view).getJSONObject("data").getString("datesetFilterItemsStr"));
        assertEquals(2, sent(view).getJSONObject("data").getJSONArray("datesetFilterItems").size());
    }

    @Test
    public void addsPicksFiltersAndDeletesDatasets() {
        FormView view = design();
        long single = id(save("fidm_dataset", "number", "D1", "name", "Single", "discmodel", model, "type", "1", "scope", "1", "status", "1"));
        long used = id(save("fidm_dataset", "number", "D2", "name", "Used", "discmodel", model, "type", "1", "scope", "1", "status", "1"));
        // A component record points at D2, which is what blocks D2's deletion below.
        save("fidm_modulerepository", "model", model, "number", "C1", "datasetid", used);
        event(view, "EVENT_DS_F7", "{\"primaryKey\":\"f\"}");
        // The dataset F7 lists both datasets; picking D1 sends its number back with the f key.
        assertEquals(2, Host.f7(view, "dataset_basedata").size());
        Host.pick(view, "dataset_basedata", single);
        assertEquals("D1", sent(view).getJSONObject("data").getString("number"));
        assertEquals("f", sent(view).getString("primaryKey"));

        // D1 is refused by the filter with the multi-row tip.
        event(view, "EVENT_DS_FILTER", "{\"dsId\":\"" + single + "\"}");
        assertEquals("tip: 选择的“数据集”必须是多行。", last(view));

        event(view, "EVENT_DS_DELETE", "{\"id\":\"" + used + "\"}");
        Host.confirm(view, true);
        assertEquals("tip: 选中的数据集，已被引用，无法删除。", last(view));
        // Deleting the unreferenced D1 succeeds, removes the row and resends the dataset list.
        event(view, "EVENT_DS_DELETE", "{\"id\":\"" + single + "\",\"primaryKey\":\"d\"}");
        Host.confirm(view, true);
        assertEquals("success: 删除成功。", last(view));
        assertNull(Store.loadSingle("fidm_dataset", single));
        assertEquals("DATA_DS_REFRESH", sentType(view));
    }

    @Test
    public void savesAnItemAsAComponentAndInsertsComponents() {
        FormView view = design();
        // Saving an item opens the component dialog prefilled from the item; its save stores the
        // component and refreshes the component list.
        event(view, "EVENT_MODULE_SAVE", "{\"primaryKey\":\"m\",\"item\":{\"number\":\"C01\",\"name\":\"Revenue\",\"type\":\"table\"}}");
        Host.itemClick(child(view, "fidm_modulerepository"), "btn_save");
        assertEquals("success: 保存成功。", last(view));
        assertEquals("DATA_MODULE_REFRESH", sentType(view));
        long module = id(Store.query("fidm_modulerepository", null).get(0));

        // Inserting by id sends back the stored component. Id 1 matches none here and gives the
        // not-found tip.
        event(view, "EVENT_MODULE_ADDITEM", "{\"id\":\"" + module + "\",\"primaryKey\":\"a\"}");
        assertEquals("Revenue", sent(view).getJSONObject("data").getString("name"));
        event(view, "EVENT_MODULE_ADDITEM", "{\"id\":\"1\"}");
        assertEquals("tip: 组件不存在或已删除。", last(view));
    }

    @Test
    public void picksMembersOfADimension() {
        FormView view = design();
        long product = id(save("bcm_dimension", "model", model, "number", "Product", "name", "Product", "shortnumber", "PRD",
                "membermodel", "bcm_userdefinedmembertree", "dseq", 1));
        save("bcm_userdefinedmembertree", "model", model, "dimension", product, "number", "P1", "name", "Phones");
        save("bcm_userdefinedmembertree", "model", model, "dimension", product, "number", "P2", "name", "Tablets");
        // The picker opens on the dimension's member table; choosing both rows and closing sends
        // the names joined by a comma under the "dislapyText" key.
        event(view, "EVENT_DIM_F7", "{\"primaryKey\":\"p\",\"dim\":{\"id\":\"" + product
                + "\",\"number\":\"Product\",\"shortNumber\":\"PRD\",\"isDim\":\"2\"}}");
        FormView picker = child(view, "bcm_userdefinedmembertree");
        Host.selectRows(picker, 0, 1);
        Host.close(picker);
        assertEquals("DATA_DIM_F7_RESULT", sentType(view));
        assertEquals("Phones,Tablets", sent(view).getJSONObject("data").getString("dislapyText"));
        // A dim object with only id and number also opens the picker, and a single choice sends
        // that name alone.
        event(view, "EVENT_DIM_F7", "{\"primaryKey\":\"s\",\"dim\":{\"id\":\"" + product + "\",\"number\":\"Product\"}}");
        picker = child(view, "bcm_userdefinedmembertree");
        Host.selectRows(picker, 1);
        Host.close(picker);
        assertEquals("Tablets", sent(view).getJSONObject("data").getString("dislapyText"));
    }

    @Test
    public void aMemberPickerIsNarrowedByTheUsersPermissionOnItsOwnDimensionOnly() {
        template();
        long product = id(save("bcm_dimension", "model", model, "number", "Product", "name", "Product", "shortnumber", "PRD",
                "membermodel", "bcm_userdefinedmembertree", "dseq", 1));
        long entity = id(save("bcm_dimension", "model", model, "number", "Entity", "name", "Entity", "shortnumber", "ENT",
                "membermodel", "bcm_entitymembertree", "dseq", 2));
        // User 2 holds one permitted member in each dimension; the Product picker shows only P1,
        // so only Product's own permission rows narrow it.
        long p1 = id(save("bcm_userdefinedmembertree", "model", model, "dimension", product, "number", "P1", "name", "Phones"));
        save("bcm_userdefinedmembertree", "model", model, "dimension", product, "number", "P2", "name", "Tablets");
        long e1 = id(save("bcm_entitymembertree", "model", model, "dimension", entity, "number", "E1", "name", "East"));
        save("bos_user", "id", 2L, "name", "Bob", "isadmin", false);
        save("perm_userdimobj", "user", 2L, "entitynum", "bcm_entitymembertree", "dimobjid", e1);
        save("perm_userdimobj", "user", 2L, "entitynum", "bcm_userdefinedmembertree", "dimobjid", p1);
        RequestContext.get().setCurrUserId(2L);
        FormView view = open("fidm_webdesign", "templateId", template);
        event(view, "EVENT_DIM_F7", "{\"primaryKey\":\"s\",\"dim\":{\"id\":\"" + product + "\",\"number\":\"Product\"}}");
        assertEquals(1, ((BillList) child(view, "bcm_userdefinedmembertree").getControl("billlistap")).getPageData().size());
    }

    @Test
    public void picksAMemberOfABudgetModelsDimension() {
        template();
        // With the model's type set to EB, the picker's dimension is the one saved in
        // epm_dimension.
        DynamicObject eb = Store.loadSingle("fidm_model", model);
        eb.set("modeltype", kd.epm.far.business.common.enums.DisModelTypeEnum.EB.getType());
        Store.save(eb);
        long period = id(save("epm_dimension", "model", model, "number", "BudgetPeriod", "name", "BudgetPeriod", "shortnumber", "BP",
                "membermodel", "bcm_userdefinedmembertree", "dseq", 1));
        save("bcm_userdefinedmembertree", "model", model, "dimension", period, "number", "FY1", "name", "2025");
        FormView view = open("fidm_webdesign", "templateId", template);
        event(view, "EVENT_DIM_F7", "{\"primaryKey\":\"s\",\"dim\":{\"id\":\"" + period + "\",\"number\":\"BudgetPeriod\"}}");
        FormView picker = child(view, "bcm_userdefinedmembertree");
        Host.selectRows(picker, 0);
        Host.close(picker);
        assertEquals("2025", sent(view).getJSONObject("data").getString("dislapyText"));
    }

    @Test
    public void insertsAnImage() {
        FormView view = design();
        // The text after the data-URI prefix is stored as a file; the reply's src reads back
        // through getFileBytes to the decoded bytes.
        event(view, "EVENT_UPLOAD_IMAGE", "{\"id\":\"img1\",\"base64\":\"data:image/png;base64,aGVsbG8=\",\"primaryKey\":\"u\"}");
        assertEquals("DATA_UPLOAD_IMAGE", sentType(view));
        String src = sent(view).getJSONObject("data").getString("src");
        assertEquals("hello", new String(kd.epm.far.business.fidm.base.DisclosureFileHelper.getFileBytes(src, true)));
    }

    @Test
    public void answersAnAiCommandOnceTheAgreementIsRead() {
        FormView view = design();
        // User 3 is an administrator. The command is refused until the agreement event has been
        // sent, and then it returns success with non-empty content.
        save("bos_user", "id", 3L, "name", "Carol", "isadmin", true);
        RequestContext.get().setCurrUserId(3L);
        String command = "{\"command\":\"summary\",\"content\":\"Revenue grew. Costs fell.\",\"primaryKey\":\"g\"}";
        event(view, "EVENT_AI_USER_COMMAND", command);
        assertEquals("请先同意AI功能使用协议。", sent(view).getString("message"));
        event(view, "EVENT_AI_USER_AGREEMENT", "{}");
        event(view, "EVENT_AI_USER_COMMAND", command);
        assertTrue(sent(view).getBoolean("success"));
        assertFalse(sent(view).getJSONObject("data").getString("content").isEmpty());
    }

    @Test
    public void coEditorsOfAChapterPassEachOtherTheirChanges() {
        // With the FIDM06 setting saved as "1", the designer's first payload carries a websocket
        // clientId that is reused below.
        save("fidm_configsetting", "number", "FIDM06", "model", 0L, "config", "1");
        FormView a = design();
        String client = sent(a).getJSONObject("data").getJSONObject("websocket").getString("clientId");
        save("bos_user", "id", 2L, "name", "Bob", "isadmin", false);
        RequestContext.get().setCurrUserId(2L);
        FormView b = open("fidm_webdesign", "templateId", template);
        assertTrue(b.getEnabled().get("btn_save"));
        // A message without a clientId makes B's designer reload the document; with A's clientId
        // and type edit, B receives the content as it was sent.
        event(a, "EVENT_WORD_SOCKET_MSG", "{\"chapterId\":\"" + chapter1 + "\",\"content\":\"x\"}");
        assertEquals("DATA_OPENDOC", sentType(b));
        event(a, "EVENT_WORD_SOCKET_MSG", "{\"clientId\":\"" + client + "\",\"chapterId\":\"" + chapter1 + "\",\"type\":\"edit\",\"content\":\"x\"}");
        assertEquals("DATA_WORD_SOCKET_MSG", sentType(b));
        assertEquals("x", sent(b).getJSONObject("data").getString("content"));
    }

    @Test
    public void theEditorAndTheChapterLockNameTheSignedInUser() {
        template();
        save("bos_user", "id", 2L, "name", "Bob", "isadmin", false);
        RequestContext.get().setCurrUserId(2L);
        FormView bob = open("fidm_webdesign", "templateId", template);
        event(bob, "EVENT_CHAPTER_SWITCH", "{\"id\":\"" + chapter2 + "\"}");
        // The lock and the user payload carry the signed-in user's name, so user 1 later sees a
        // view-only tip naming Bob.
        assertEquals("Bob", sent(bob).getJSONObject("data").getJSONObject("user").getString("name"));

        RequestContext.get().setCurrUserId(1L);
        FormView admin = open("fidm_webdesign", "templateId", template);
        event(admin, "EVENT_CHAPTER_SWITCH", "{\"id\":\"" + chapter2 + "\"}");
        assertEquals("tip: 章节正在被“Bob”编辑，当前只能查看。", last(admin));
    }

    @After
    public void dropVersion() throws Exception {
        // Deletes every version row after each test, so the base-info check starts without a
        // recorded version.
        PivotViewPluginTest.version("delete from t_bas_industry_version");
    }

    /** The base-info dialog opens the template under the disclosure app, behind the version gate: this test records the version. */
    @Test
    public void renamesTheTemplateInTheBaseInfoDialogOnceThePlatformVersionIsRecorded() throws Exception {
        FormView view = design();
        Host.itemClick(view, "btn_baseinfo");
        // Without a version row the base-info button opens nothing.
        assertNull(child(view, "fidm_template"));
        PivotViewPluginTest.version("insert into t_bas_industry_version values ('1', 'cosmic_bos', '5.0.011.0', null)");
        Host.itemClick(view, "btn_baseinfo");
        FormView info = child(view, "fidm_template");
        Host.setValue(info, "name", "Renamed");
        // Saving through the dialog's save operation renames the stored template; closing the
        // dialog resends the template to the designer with the new name.
        Host.invokeOperation(info, "save");
        assertEquals("Renamed", Store.loadSingle("fidm_template", template).getString("name"));
        Host.close(info);
        assertEquals("Renamed", sent(view).getJSONObject("data").getJSONObject("template").getString("name"));
    }
}
