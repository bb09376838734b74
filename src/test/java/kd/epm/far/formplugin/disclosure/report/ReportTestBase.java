/*
 * Shared setup and view helpers for the report tests. fixture saves a consolidation model with a
 * two-member Entity dimension, a catalog tree and a template with one chapter. It records their
 * ids in fields that report and the subclasses read, so fixture must run before report. The static
 * helpers open the report list under an app home, find open child forms, and read grid rows, label
 * text and the last message.
 */
package kd.epm.far.formplugin.disclosure.report;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

/** The reports of a consolidation model, opened from the report list as the console does ("list fidm_report app=epm"). */
public abstract class ReportTestBase extends HostTestBase {


    /**
     * These ids are filled by fixture and stay zero until it runs, so a report saved before
     * fixture would point at no model, template or member.
     */
    long model;
    long entity;
    long e1;
    long e2;
    long catalog;
    long template;

    /** Model M1 (the user's working model) with an Entity dimension of E1 and E2, a catalog and a template with a chapter and a naming rule. */
    void fixture() {
        model = id(save("fidm_model", "number", "M1", "name", "Model 1", "modeltype", DisModelTypeEnum.CM.getType(), "status", "1"));
        save("far_usermemory", "modifier", 1L, "appsign", "1", "modelid", model);
        // membermodel names the member table, so the members below are stored in
        // bcm_userdefinedmembertree, which is the form the entity picker opens. E1 and E2 are
        // named North and South, the names the query grid shows.
        entity = id(save("bcm_dimension", "model", model, "number", "Entity", "name", "Entity", "membermodel", "bcm_userdefinedmembertree", "dseq", 1));
        e1 = id(save("bcm_userdefinedmembertree", "model", model, "dimension", entity, "number", "E1", "name", "North"));
        e2 = id(save("bcm_userdefinedmembertree", "model", model, "dimension", entity, "number", "E2", "name", "South"));
        long root = id(save("fidm_tmplcatalog", "number", "root", "name", "root", "model", model, "catalogtype", "1", "sequence", 0));
        // C1 is a child of the root catalog, and the template is filed under C1.
        catalog = id(save("fidm_tmplcatalog", "number", "C1", "name", "C1", "model", model, "parent", root, "catalogtype", "1", "sequence", 1));
        DynamicObject t = Store.newObject("fidm_template");
        t.set("number", "T1");
        t.set("name", "T1");
        t.set("model", model);
        t.set("templatecatalog", catalog);
        t.set("status", "1");
        // The template gets one parameter dimension, Entity, and one naming-rule row on
        // dimentity_f7. Both are child rows that are stored together with the template by
        // Store.save.
        t.getDynamicObjectCollection("parammembentry").addNew().set("paramdimension", entity);
        DynamicObject rule = t.getDynamicObjectCollection("reportnamedefined").addNew();
        rule.set("fieldname", "dimentity_f7");
        rule.set("valuetype", "name");
        template = id(Store.save(t));
        save("fidm_chapter", "number", "CH1", "name", "Notes", "template", template, "report", 0L, "sequence", 1,
                "content", "{\"paragraphs\":[{\"text\":\"Hello\"}]}");
    }

    /**
     * Stores one unarchived, non-preview report for the given member together with a
     * fidm_report_dim row for the same member, and returns the report id. The status passes
     * straight through: report("R2", "B", e2) shows in the query as "South:R2:B".
     */
    long report(String name, String status, long member) {
        long id = id(save("fidm_report", "name", name, "model", model, "template", template, "status", status, "isarchived", "0",
                "ispreview", false, "bcmentity", member));
        save("fidm_report_dim", "report", id, "dimnumber", "Entity", "dimmemberid", member);
        return id;
    }

    /**
     * fidm_apphome is opened first and passed as the parent, so the list opens as a new main tab
     * under the app home.
     */
    static FormView openList() {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("fidm_report");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        return Host.open(param, Host.open("fidm_apphome", null));
    }

    /**
     * Converts the primary key of a stored row to a long.
     */
    static long id(DynamicObject row) {
        return DynamicObject.toLong(row.getPkValue());
    }

    /**
     * Rows on the list's current page as name:status.
     */
    static List<String> shown(FormView list) {
        return ((BillList) list.getControl("billlistap")).getPageData().stream()
                .map(r -> r.getString("name") + ":" + r.getString("status")).collect(Collectors.toList());
    }

    /**
     * The last message the view recorded; a view with no messages throws
     * IndexOutOfBoundsException.
     */
    static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    /**
     * Returns the first open child with that form id, or null. Closed children are skipped, and
     * when several are open the first one in the children map wins.
     */
    static FormView child(FormView view, String formId) {
        return view.getChildren().values().stream().filter(c -> formId.equals(c.getEntityId()) && !c.isClosed())
                .findFirst().orElse(null);
    }

    static String label(FormView view, String key) {
        return ((kd.bos.form.control.Label) view.getControl(key)).getText();
    }

    /** Ticks members in the Entity picker that the entity_f7 field opens. */
    static void pickEntities(FormView view, int... rows) {
        Host.click(view, "entity_f7");
        FormView picker = child(view, "bcm_userdefinedmembertree");
        Host.selectRows(picker, rows);
        Host.close(picker);
    }
}
