/*
 * Builds a dataset in the guide editor on an integration metadata object. The metadata F7 is
 * filtered by the chosen object type, and tree clicks add field rows. A measure chosen as the
 * return value can't be hidden, and deleting its row clears the choice. The JSON that btnok
 * returns holds the value, the grouping, an empty expression, and the metadata and filters inside
 * data.
 */
package kd.epm.far.formplugin.common.dataset;

import static kd.epm.far.formplugin.common.dataset.AbsDatasetPopEditTest.dto;
import static kd.epm.far.formplugin.common.dataset.AbsDatasetPopEditTest.models;
import static kd.epm.far.formplugin.common.dataset.AbsDatasetPopEditTest.openPop;
import static kd.epm.far.formplugin.common.dataset.AbsDatasetPopEditTest.rows;
import static kd.epm.far.formplugin.common.dataset.DataSetCSVListTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

/** The guide editor on an integration metadata object. */
public class DatasetPopMetadataTest extends HostTestBase {

    @Test
    public void buildsADatasetOnAMetadataObjectWithMeasuresAsReturnValues() {
        models();
        // ORDERS is an ENTITY with the measure amount and the text field region; T1 is a TABLE
        // with no fields.
        Store.loadJson("{\"isc_metadata_schema\": [{\"id\": 70, \"number\": \"ORDERS\", \"name\": \"Orders\", \"type\": \"ENTITY\", \"entryentity\": ["
                + "{\"number\": \"amount\", \"name\": \"Amount\", \"datatype\": \"number\", \"ismeasure\": true},"
                + "{\"number\": \"region\", \"name\": \"Region\", \"datatype\": \"text\"}]},"
                + "{\"id\": 71, \"number\": \"T1\", \"name\": \"Table\", \"type\": \"TABLE\"}]}");
        FormView pop = openPop(dto("ISC", null));

        // The F7 offers nothing and raises a tip until a type is chosen.
        assertTrue(Host.f7(pop, "iscmetadata").isEmpty());
        assertEquals("tip: 请先选择集成对象类型。", last(pop));
        Host.setValue(pop, "metadatatype", "1");
        // Type 1 lists only ORDERS, so T1 is filtered out.
        assertEquals("[ORDERS]", Host.f7(pop, "iscmetadata").stream().map(r -> r.getString("number")).collect(Collectors.toList()).toString());
        Host.setValue(pop, "iscmetadata", 70L);
        Host.treeNodeClick(pop, "treeviewap", "region");
        Host.treeNodeClick(pop, "treeviewap", "amount");

        // Making amount the return value disables the showfield of its row, row 1.
        Host.setValue(pop, "returnvalues", "amount");
        assertEquals(Boolean.FALSE, pop.getEnabled().get("showfield[1]"));
        // Deleting amount's row clears returnvalues, so the return value never points at a missing
        // row.
        Host.deleteEntryRows(pop, "entryentity", 1);
        assertNull(pop.getModel().getValue("returnvalues"));

        Host.treeNodeClick(pop, "treeviewap", "amount");
        Host.setValue(pop, "returnvalues", "amount");
        // Grouping is on, and row 0 (region) gets the condition east, which becomes an in filter.
        Host.setValue(pop, "groupbyfield", true);
        Host.setValue(pop, "conditionfield", "east", 0);
        Host.click(pop, "btnok");

        JSONObject returned = JSONObject.parseObject((String) pop.getReturnData());
        // groupBy is region alone, because amount is the return value.
        assertEquals("amount", returned.getString("value"));
        assertEquals("region", returned.getString("groupBy"));
        assertEquals("", returned.getString("expression"));
        JSONObject data = returned.getJSONObject("data");
        // The metadata id 70 and type "1" are stored inside data.
        assertEquals("{\"metadataId\":70,\"metadataType\":\"1\"}", data.getJSONObject("metadata").toJSONString());
        assertEquals("[{\"condition\":\"in\",\"value\":\"east\"}]", data.getJSONArray("columns").getJSONObject(0).getJSONArray("filters").toJSONString());
        assertEquals("[region, amount]", rows(pop, "numberfield").toString());
    }
}
