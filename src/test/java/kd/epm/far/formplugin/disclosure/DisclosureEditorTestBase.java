/*
 * Provides shared setup for tests of the disclosure document pages. template() stores a CM model
 * with a catalog, a template and two template chapters. report(status) builds on that with a
 * report and the report's own two chapters, and the ids go into protected fields for subclasses.
 * open and list start pages from the app home in a new tab. sent, event, last and child read or
 * drive the editor control, the messages and child dialogs.
 */
package kd.epm.far.formplugin.disclosure;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

/**
 * A model with a template of two chapters, and the document pages (designer, report editor and
 * viewer) opened as the template and report lists open them: in a new tab with the model and the
 * template or report.
 */
public abstract class DisclosureEditorTestBase extends HostTestBase {

    /**
     * Ids filled by template(); they stay zero until it runs.
     */
    protected long model;
    protected long catalog;
    protected long template;
    protected long chapter1;
    protected long chapter2;

    protected void template() {
        model = id(save("fidm_model", "number", "M1", "name", "Model 1", "modeltype", DisModelTypeEnum.CM.getType(), "status", "1"));
        catalog = id(save("fidm_tmplcatalog", "number", "K1", "name", "Catalog 1", "model", model, "catalogtype", "1", "sequence", 1));
        template = id(save("fidm_template", "number", "T1", "name", "Template 1", "model", model, "templatecatalog", catalog,
                "sequence", 1));
        // Report 0 marks a chapter that belongs to the template itself; the report's chapters
        // below repeat number, name, sequence and content with the report id instead.
        chapter1 = id(save("fidm_chapter", "number", "C1", "name", "Chapter 1", "template", template, "report", 0L,
                "sequence", 1, "content", "first"));
        chapter2 = id(save("fidm_chapter", "number", "C2", "name", "Chapter 2", "template", template, "report", 0L,
                "sequence", 2, "content", "second"));
    }

    /**
     * Filled only by report(), which calls template() first; calling template() and then report()
     * would store two models numbered M1.
     */
    protected long report;
    protected long reportChapter1;
    protected long reportChapter2;

    /** A report of the template (not submitted, editable) with two chapters. */
    protected void report(String status) {
        template();
        // status comes from the caller, while isarchived, isedit and ispreview are fixed; entity,
        // year and period are the plain ids 11, 12 and 13, with no rows stored for them by this
        // class.
        report = id(save("fidm_report", "name", "R1", "model", model, "template", template, "status", status, "isarchived", "0",
                "isedit", "0", "ispreview", false, "bcmentity", 11L, "year", 12L, "period", 13L));
        reportChapter1 = id(save("fidm_chapter", "number", "C1", "name", "Chapter 1", "template", template, "report", report,
                "sequence", 1, "content", "first", "ischeck", false));
        reportChapter2 = id(save("fidm_chapter", "number", "C2", "name", "Chapter 2", "template", template, "report", report,
                "sequence", 2, "content", "second", "ischeck", false));
    }

    protected static long id(DynamicObject row) {
        return DynamicObject.toLong(row.getPkValue());
    }

    /** Opens a document page of the model with a custom parameter (templateId or reportId). */
    protected FormView open(String formId, String key, long id) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        param.setCustomParam("KEY_MODEL_ID", model);
        param.setCustomParam(key, id);
        return Host.open(param, Host.open("fidm_apphome", null));
    }

    /** Opens a list of the model as the console's "list ENTITY app=epm" does (the model is the user's working model). */
    protected FormView list(String entity) {
        // Stores a far_usermemory row for user 1 with appsign "1" that points at model, and the
        // list reads it as the working model; each call stores another such row.
        save("far_usermemory", "modifier", 1L, "appsign", "1", "modelid", model);
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(entity);
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        return Host.open(param, Host.open("fidm_apphome", null));
    }

    /** What the page last sent to its editor control. */
    protected static JSONObject sent(FormView view) {
        // JSON.toJSON turns the control's data into a JSONObject; if nothing was sent the result
        // is null, and sentType then throws NullPointerException.
        return (JSONObject) JSON.toJSON(((CustomControl) view.getControl("customcontrolap")).getData());
    }

    protected static String sentType(FormView view) {
        return sent(view).getString("type");
    }

    /** The editor control raises an event with JSON arguments. */
    protected static void event(FormView view, String name, String args) {
        Host.customEvent(view, "customcontrolap", name, args);
    }

    protected static String last(FormView view) {
        // Returns null instead of throwing when the view has no messages, so a test can assert
        // that nothing was reported.
        return view.getMessages().isEmpty() ? null : view.getMessages().get(view.getMessages().size() - 1);
    }

    protected static FormView child(FormView view, String formId) {
        // Only an open child counts, so a dialog with the same form id that was closed earlier is
        // skipped; returns null when there is none.
        return view.getChildren().values().stream().filter(c -> formId.equals(c.getEntityId()) && !c.isClosed())
                .findFirst().orElse(null);
    }
}
