/*
 * Drives the web report editor form through its events: opening a report's first chapter,
 * switching chapters, locking a chapter to one user, and opening a submitted report read-only. It
 * also covers saving versus finalized chapters, downloads, chapter info, recomputing component
 * data, compliance checks, refresh and exit prompts, and an AI command. The form talks to its page
 * through sent messages, read with sent and sentType, and takes the page's replies through event.
 * Most tests click a button, check the message type sent, then feed in the page's answer.
 */
package kd.epm.far.formplugin.disclosure.web;

import kd.epm.far.business.common.enums.DataSrcTypeEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.disclosure.DisclosureEditorTestBase;

public class WebReportEditTest extends DisclosureEditorTestBase {

    /**
     * Builds a report in the given status and opens the editor on it directly by reportId, without
     * going through the list.
     */
    private FormView edit(String status) {
        report(status);
        return open("fidm_webreport_edit", "reportId", report);
    }

    /**
     * The chapter text the form last sent to its page, found under data.pageConfig.word.
     */
    private static String word(FormView view) {
        return sent(view).getJSONObject("data").getJSONObject("pageConfig").getString("word");
    }

    private static DynamicObject stored(long id) {
        return Store.loadSingle("fidm_chapter", id);
    }

    @Test
    public void opensTheFirstChapterSwitchesChaptersAndLocksAChapterToOneUser() {
        report("A");
        FormView list = list("fidm_report");
        Host.treeNodeClick(list, "treeview", String.valueOf(template));
        Host.selectRows(list, 0);
        Host.itemClick(list, "report_edit");
        FormView view = child(list, "fidm_webreport_edit");
        assertEquals("first", word(view));
        assertEquals((Object) 11L, view.getModel().getValue("bcmentity"));
        event(view, "EVENT_REPORT_CHAPTER_SWITCH", "{\"id\":\"" + reportChapter2 + "\"}");
        assertEquals("second", word(view));

        // A second, non-admin user opens the same report; because the first editor holds chapter
        // 2, switching to it gives the "being edited" tip and disables save.
        save("bos_user", "id", 2L, "name", "Bob", "isadmin", false);
        RequestContext.get().setCurrUserId(2L);
        FormView other = open("fidm_webreport_edit", "reportId", report);
        event(other, "EVENT_REPORT_CHAPTER_SWITCH", "{\"id\":\"" + reportChapter2 + "\"}");
        assertTrue(last(other).startsWith("tip: 章节正在被"));
        assertFalse(other.getEnabled().get("btn_save"));

        RequestContext.get().setCurrUserId(1L);
        // Back as user 1, a switch event without an id makes the form resend its page config,
        // whose chapter list has both report chapters.
        event(view, "EVENT_REPORT_CHAPTER_SWITCH", "{}");
        assertEquals(2, sent(view).getJSONObject("pageConfig").getJSONArray("chapters").size());
    }

    @Test
    public void aSubmittedReportOpensOnlyToRead() {
        FormView view = edit("B");
        // The read-only tip is the first message, and the page config is flagged readOnly so the
        // page cannot edit either.
        assertEquals("tip: 当前报告已经已提交，无法进行编辑仅以查看功能打开。", view.getMessages().get(0));
        assertFalse(view.getEnabled().get("btn_save"));
        assertTrue(sent(view).getJSONObject("data").getJSONObject("pageConfig").getBoolean("readOnly"));
    }

    @Test
    public void savesTheChapterUnlessItIsFinal() {
        FormView view = edit("A");
        // Save first asks the page for its content with DATA_SAVE; the page's EVENT_SAVE reply is
        // what gets written to the chapter's content.
        Host.itemClick(view, "btn_save");
        assertEquals("DATA_SAVE", sentType(view));
        event(view, "EVENT_SAVE", "{\"word\":\"changed\"}");
        assertEquals("success: 保存成功。", last(view));
        assertEquals("changed", stored(reportChapter1).getString("content"));

        Host.itemClick(view, "btn_finalize");
        // Once the chapter is final, a save reply is dropped: the stored content stays "changed"
        // and the form resends that stored text to its page.
        event(view, "EVENT_SAVE", "{\"word\":\"lost\"}");
        assertEquals("changed", stored(reportChapter1).getString("content"));
        assertEquals("changed", word(view));
    }

    @Test
    public void marksTheChapterFinalOrDraft() {
        FormView view = edit("A");
        // Finalize sets ischeck and disables save. A second finalize only tips that the chapter is
        // already final. Draft clears ischeck and enables save again.
        Host.itemClick(view, "btn_finalize");
        assertEquals("success: 定稿成功。", last(view));
        assertTrue(stored(reportChapter1).getBoolean("ischeck"));
        assertFalse(view.getEnabled().get("btn_save"));
        Host.itemClick(view, "btn_finalize");
        assertEquals("tip: 章节已定稿。", last(view));
        Host.itemClick(view, "btn_draft");
        assertEquals("success: 改为草稿。", last(view));
        assertFalse(stored(reportChapter1).getBoolean("ischeck"));
        assertTrue(view.getEnabled().get("btn_save"));
    }

    @Test
    public void downloadsTheChapterOrTheReport() {
        FormView view = edit("A");
        Host.itemClick(view, "btn_downloadword");
        Host.itemClick(view, "btn_downloadreport_pdf");
        // Two clicks give two actions, the chapter as .docx and the whole report as .pdf, in click
        // order.
        assertEquals(2, view.getActions().size());
        assertTrue(view.getActions().get(0).startsWith("download ") && view.getActions().get(0).endsWith(".docx"));
        assertTrue(view.getActions().get(1).endsWith(".pdf"));
    }

    @Test
    public void opensTheChapterInfo() {
        FormView view = edit("A");
        Host.itemClick(view, "btn_chapter_info");
        assertEquals("Chapter 1", child(view, "fidm_chapter").getModel().getValue("name"));
    }

    /** A single-valued dataset of the model's facts; its id. */
    private long dataset(String number, String expression) {
        // The dataset row takes the merge-model source and chapter id 0. Its single-value row
        // names the model, the FMONEY value and the given expression, which the reset later
        // resolves against the report's dim members.
        long id = id(save("fidm_dataset", "number", number, "name", number, "discmodel", model, "type", "1", "scope", "1", "status", "1",
                "category", 0L, "datasrctype", DataSrcTypeEnum.MERGE_MODEL.getType(), "chapterid", 0L));
        save("fidm_dataset_single", "dataset", id, "datasrctype", DataSrcTypeEnum.MERGE_MODEL.getType(), "datasrcid", model, "value", "FMONEY", "expression", expression);
        return id;
    }

    @Test
    public void recomputesAllOrOnlyTheFailedComponents() {
        FormView view = edit("A");
        // the report is of entity E1; Sales reads the facts of E.$Cur, Costs Y.$Cur of a dimension the model lacks
        save("bcm_dimension", "model", model, "number", "Entity", "name", "Entity", "shortnumber", "E", "dseq", 1);
        save("fidm_report_dim", "report", report, "dimnumber", "Entity", "dimmemberid", 11L, "dimmembernumber", "E1");
        save("bcm_fact", "model", model, "entity", "E1", "fmoney", 7);
        save("bcm_fact", "model", model, "entity", "E2", "fmoney", 5);
        String document = "{\"word\":\"first\",\"itemList\":[{\"id\":\"i1\",\"name\":\"Sales\",\"error\":true,\"dataset\":{\"id\":\""
                + dataset("DS1", "E.$Cur") + "\"}},{\"id\":\"i2\",\"name\":\"Costs\",\"dataset\":{\"id\":\"" + dataset("DS2", "Y.$Cur") + "\"}}]}";
        // Reset asks for confirmation first, then requests the page's components with
        // DATA_MODULEDATARESET; the page's reply document is recomputed item by item.
        Host.itemClick(view, "btn_reset");
        assertEquals("confirm: 请确认是否对本章节中全部组件数据进行重新计算操作？", last(view));
        Host.confirm(view, true);
        assertEquals("DATA_MODULEDATARESET", sentType(view));
        event(view, "EVENT_MODULEDATARESET", document);
        // Sales resolves to 7 and loses its earlier error flag, while Costs cannot be resolved and
        // comes back flagged as an error.
        JSONArray items = sent(view).getJSONObject("data").getJSONArray("itemList");
        assertEquals(2, items.size());
        assertFalse(items.getJSONObject(0).containsKey("error"));
        assertEquals(7, items.getJSONObject(0).getIntValue("value"));
        assertTrue(items.getJSONObject(1).getBooleanValue("error"));

        // The failed-only reset recomputes just the flagged items, so of the two-item reply only
        // Costs is sent back.
        Host.itemClick(view, "btn_errorreset");
        Host.confirm(view, true);
        event(view, "EVENT_MODULEDATARESET", "{\"itemList\":" + items.toJSONString() + "}");
        assertEquals("Costs", sent(view).getJSONObject("data").getJSONArray("itemList").getJSONObject(0).getString("name"));
        assertEquals(1, sent(view).getJSONObject("data").getJSONArray("itemList").size());
    }

    @Test
    public void showsAndRechecksTheComplianceValidations() {
        FormView view = edit("A");
        Host.itemClick(view, "btn_validationshow");
        assertEquals("DATA_VALIDATION_SHOW", sentType(view));
        // An empty item list simply shows the validations again without asking. An item whose
        // value of -5 breaks its min-0 rule needs confirmation, and then yields a result with pass
        // false.
        event(view, "EVENT_VALIDATION_RESET", "{\"itemList\":[]}");
        assertEquals("DATA_VALIDATION_SHOW", sentType(view));
        event(view, "EVENT_VALIDATION_RESET", "{\"itemList\":[{\"id\":\"i1\",\"name\":\"Margin\",\"value\":-5,"
                + "\"validations\":[{\"id\":\"r1\",\"name\":\"Positive\",\"min\":0}]}]}");
        Host.confirm(view, true);
        assertEquals("DATA_VALIDATION_RESERT_RESULT", sentType(view));
        assertFalse(sent(view).getJSONObject("data").getJSONArray("validationCheckResults").getJSONObject(0).getBoolean("pass"));
    }

    @Test
    public void refreshesAndExitsAfterAskingWhenTheDocumentChanged() {
        FormView view = edit("A");
        // Refresh asks whether the page's document changed; a false answer refreshes at once. Exit
        // with a true answer asks first, and confirming closes the form.
        Host.itemClick(view, "btn_refresh");
        assertEquals("DATA_DOCUMENT_CHANGED", sentType(view));
        event(view, "EVENT_DOCUMENT_CHANGED", "{\"data\":false}");
        assertEquals("success: 刷新成功。", last(view));
        Host.itemClick(view, "btn_exit");
        event(view, "EVENT_DOCUMENT_CHANGED", "{\"data\":true}");
        Host.confirm(view, true);
        assertTrue(view.isClosed());
    }

    @Test
    public void anAiCommandOnAComponentTakesItsData() {
        FormView view = edit("A");
        DynamicObject chapter = stored(reportChapter1);
        // The chapter's items get a component with id 7 carrying text, so the AI command whose
        // content names that id takes the component's data. User 4 is an admin and accepts the AI
        // agreement first.
        chapter.set("items", "[{\"id\":\"7\",\"data\":{\"text\":\"Revenue grew strongly.\"}}]");
        Store.save(chapter);
        save("bos_user", "id", 4L, "name", "Dan", "isadmin", true);
        RequestContext.get().setCurrUserId(4L);
        event(view, "EVENT_AI_USER_AGREEMENT", "{}");
        event(view, "EVENT_AI_USER_COMMAND", "{\"type\":\"1\",\"command\":\"summary\",\"content\":\"7\",\"primaryKey\":\"g\"}");
        assertTrue(sent(view).getJSONObject("data").getString("content").contains("Revenue"));
    }
}
