/*
 * Drives the guide editor on a CSV source, opened from a dataset DTO whose data JSON names the
 * source's metadataId and two columns, one of them filtered, plus a value column and a group-by
 * column. It checks that the editor restores the source, the column rows, the conditions, the
 * return value and the group-by flag. It also checks that the picker lists only enabled sources of
 * the first model, and that deleting the value column or switching the source resets the fields
 * that depend on it.
 */
package kd.epm.far.formplugin.common.dataset;

import static kd.epm.far.formplugin.common.dataset.AbsDatasetPopEditTest.CSV_CARDS;
import static kd.epm.far.formplugin.common.dataset.AbsDatasetPopEditTest.csvSource;
import static kd.epm.far.formplugin.common.dataset.AbsDatasetPopEditTest.dto;
import static kd.epm.far.formplugin.common.dataset.AbsDatasetPopEditTest.models;
import static kd.epm.far.formplugin.common.dataset.AbsDatasetPopEditTest.openPop;
import static kd.epm.far.formplugin.common.dataset.AbsDatasetPopEditTest.rows;
import static kd.epm.far.formplugin.common.dataset.DataSetCSVListTest.id;
import static kd.epm.far.formplugin.common.dataset.DataSetCSVListTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

/** The guide editor on a CSV data source. */
public class DataSetPopCSVTest extends HostTestBase {

    @Test
    public void restoresASavedCsvDatasetAndRebuildsItsColumnsWhenTheSourceChanges() {
        models();
        long csv = csvSource();
        long m1 = id(Store.query("fidm_model", null).get(0));
        // CSV2 is enabled in the same model and is offered, while CSV0 has status 0 and CSVX lies
        // in another model; the picker is expected to list CSV1 and CSV2 only.
        long other = id(save("far_csv_baseinfo", "number", "CSV2", "name", "Other", "model", m1, "status", "1", "data", CSV_CARDS));
        save("far_csv_baseinfo", "number", "CSV0", "name", "Off", "model", m1, "status", "0", "data", CSV_CARDS);
        save("far_csv_baseinfo", "number", "CSVX", "name", "Elsewhere", "model", m1 + 1000, "status", "1", "data", CSV_CARDS);
        JSONObject dto = dto("CSV", null);
        dto.put("value", "textfield1");
        dto.put("groupBy", "textfield");
        dto.put("data", "{\"columns\":[{\"filters\":[{\"condition\":\"in\",\"value\":\"east;west\"}],\"name\":\"region\","
                + "\"number\":\"textfield\",\"source\":\"metadata\",\"type\":1},{\"filters\":[],\"name\":\"amount\",\"number\":\"textfield1\","
                + "\"source\":\"metadata\",\"type\":1}],\"hideColumns\":[],\"metadata\":{\"metadataId\":" + csv + "}}");

        FormView pop = openPop(dto);
        assertEquals(csv, id(pop.getModel().getDataEntity().getDynamicObject("csv")));
        assertEquals("[region, amount]", rows(pop, "namefield").toString());
        // The region filter value east;west is shown with a comma, and amount has no filter, so
        // its condition cell is blank.
        assertEquals("[east,west, ]", rows(pop, "conditionfield").toString());
        assertEquals("textfield1", pop.getModel().getValue("returnvalues"));
        // Row 1 is the value column textfield1, and its show checkbox is expected to be disabled.
        assertEquals(Boolean.FALSE, pop.getEnabled().get("showfield[1]"));
        assertEquals(Boolean.TRUE, pop.getModel().getValue("groupbyfield"));
        assertEquals(2, ((TreeView) pop.getControl("treeviewap")).getNode("root").getChildren().size());

        assertEquals("[CSV1, CSV2]", Host.f7(pop, "csv").stream().map(r -> r.getString("number")).collect(Collectors.toList()).toString());

        // Removing row 1, the value column, clears returnvalues, so confirm then fails the
        // required-field check.
        Host.deleteEntryRows(pop, "entryentity", 1);
        assertNull(pop.getModel().getValue("returnvalues"));
        Host.click(pop, "btnok");
        assertEquals("error: 请完善必填字段。", last(pop));

        // Switching to CSV2 empties the column grid, and clicking the textfield1 tree node then
        // fills parentfield with metadata.
        Host.setValue(pop, "csv", other);
        assertEquals("[]", rows(pop, "numberfield").toString());
        Host.treeNodeClick(pop, "treeviewap", "textfield1");
        assertEquals("[metadata]", rows(pop, "parentfield").toString());
    }
}
