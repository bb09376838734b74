/*
 * Runs consolidation-fact queries from the dataset designer and checks the result child form. A
 * full filter fills the expression text and shows the fact amount, while a filter without an
 * entity is refused. A condition on the measure FMONEY filters facts and rejects a value that is
 * not a number. The dims and fact helpers come from DatasetDesignerBase.
 */
package kd.epm.far.formplugin.common.dataset;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

public class QueryDatasetResultTest extends DatasetDesignerBase {

    @Test
    public void queriesTheFilteredFactsAndShowsTheResultBelowTheDesigner() {
        model();
        FormView designer = newQuery(openList(), "1");

        Host.itemClick(designer, "querybutton");
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_QUERY", dims("E01"));

        // The expression text repeats the filter as short.member pairs, in the order P, A, AT, FY,
        // E, BP.
        assertEquals("P.M12,A.A01,AT.ATTotal,FY.FY2024,E.E01,BP.Rpt", designer.getModel().getValue("textareafield"));
        FormView result = child(designer, "fidm_preview_multi_line");
        assertEquals("100", result.getModel().getValue("FMONEY", 0).toString());

        // dims(null) leaves Entity without a member, and the query is refused with an error naming
        // Entity.
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_QUERY", dims(null));
        assertEquals("error: 请完善Entity过滤条件。", last(designer));
    }

    @Test
    public void aConditionOnTheMeasureKeepsOnlyTheFactsMeetingIt() {
        model();
        fact("E01", 710);
        fact("E01", 290);
        FormView designer = newQuery(openList(), "2");

        Host.itemClick(designer, "querybutton");
        // Of the facts 710 and 290, only 710 passes "> 300", so the result holds one row.
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_QUERY", measure(">", "300"));
        FormView result = child(designer, "fidm_preview_multi_line");
        assertEquals("[710]", result.getModel().getEntryEntity("entryentity").stream().map(r -> r.get("FMONEY").toString())
                .collect(java.util.stream.Collectors.toList()).toString());

        // A value that cannot be read as a number is refused, and the error names the field and
        // the value.
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_QUERY", measure(">", "many"));
        assertEquals("error: 字段“金额”的条件值“many”不是数字。", last(designer));
    }

    /** The filter of entity E01 with a condition on the measure. */
    private String measure(String condition, String value) {
        // Puts an FMONEY entry with one filter in place of the empty custom list of dims("E01"),
        // so the entity filter stays as it is.
        return dims("E01").replace("\"custom\":[]", "\"custom\":[{\"id\":\"FMONEY\",\"number\":\"FMONEY\",\"name\":\"金额\",\"type\":2,"
                + "\"filters\":[{\"condition\":\"" + condition + "\",\"value\":\"" + value + "\"}]}]");
    }
}
