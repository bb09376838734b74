/*
 * Tests the report completion query, which is reached from the report list's query bar item after
 * entities are picked in its entity_f7 field. Each test builds the shared fixture and opens the
 * list. It then drives the query form and its child forms through Host. Results are read back from
 * the grid rows, label texts, the last message and stored bos_message rows.
 */
package kd.epm.far.formplugin.disclosure.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ReportQueryTest extends ReportTestBase {

    /**
     * Flattens each grid row to entity:reportname:status, so an entity with no report yet shows an
     * empty name and status 0, as in "North::0".
     */
    private static List<String> rows(FormView query) {
        return query.getModel().getEntryEntity("bcmentryentity").stream()
                .map(r -> r.getString("entity") + ":" + r.getString("reportname") + ":" + r.getString("status")).collect(Collectors.toList());
    }

    /** The query opened from the report list with both entities chosen there. */
    private FormView openQuery() {
        // Rows 0 and 1 of the entity picker are ticked before the click, and the query takes that
        // choice over in its own entity_f7 as "North,South".
        FormView list = openList();
        pickEntities(list, 0, 1);
        Host.itemClick(list, "baritemap_reportquery");
        // child returns null if the query form did not open, so later calls fail with a
        // NullPointerException rather than an assertion.
        return child(list, "fidm_report_query");
    }

    @Test
    public void queriesCompletionIncludingReportsNotCreated() {
        fixture();
        // Only South gets a report before the query opens, so North counts as the one report not
        // created: it appears with status 0 and the label reads (1).
        report("R2", "B", e2);
        FormView query = openQuery();
        assertEquals("North,South", query.getModel().getValue("entity_f7"));
        assertEquals("[North::0, South:R2:B]", rows(query).toString());
        assertEquals("（1）", label(query, "lab_uncreate"));

        // Unticking box_uncreate hides entities without a report, which leaves only the South row.
        Host.setValue(query, "box_uncreate", false);
        assertEquals("[South:R2:B]", rows(query).toString());

        // R1 is stored after the query opened, so it appears only once btn_refresh reloads, and
        // the not-created count drops to 0.
        report("R1", "A", e1);
        Host.itemClick(query, "btn_refresh");
        assertEquals("[North:R1:A, South:R2:B]", rows(query).toString());
        assertEquals("（0）", label(query, "lab_uncreate"));
    }

    @Test
    public void remindsTheChosenUsers() {
        fixture();
        // The user is saved before the list opens, and its id is kept to check the receiver of the
        // stored message.
        long alice = id(save("bos_user", "number", "alice", "name", "Alice"));
        FormView list = openList();
        // Only row 1, South, is picked, so the default reminder text names South alone.
        pickEntities(list, 1);
        Host.itemClick(list, "baritemap_reportquery");
        FormView query = child(list, "fidm_report_query");
        Host.itemClick(query, "btn_reminder");
        FormView reminder = child(query, "fidm_report_reminder");
        assertEquals("【South】 有报告尚未提交，请尽快完成。", reminder.getModel().getValue("sendcontent"));
        // Confirming with no user chosen keeps the reminder open and adds a tip as its last
        // message.
        Host.click(reminder, "btnok");
        assertEquals("tip: 请选择用户数据。", last(reminder));

        // senduser opens fidm_user_select, and its adduser opens the bos_user picker. Closing the
        // picker after selecting row 1 hands the choice back, and btnok copies it into senduser.
        Host.click(reminder, "senduser");
        FormView users = child(reminder, "fidm_user_select");
        Host.itemClick(users, "adduser");
        FormView picker = child(users, "bos_user");
        Host.selectRows(picker, 1);
        Host.close(picker);
        Host.click(users, "btnok");
        assertEquals("Alice", reminder.getModel().getValue("senduser"));
        // With a user set, confirming closes the reminder, puts a success message on the query
        // form and stores one bos_message row for the chosen user.
        Host.click(reminder, "btnok");
        assertTrue(reminder.isClosed());
        assertEquals("success: 操作完毕。", last(query));
        DynamicObject message = Store.query("bos_message", new QFilter[0]).get(0);
        assertEquals(alice, message.getLong("receiver"));
        assertEquals("披露报告催报", message.getString("title"));
    }
}
