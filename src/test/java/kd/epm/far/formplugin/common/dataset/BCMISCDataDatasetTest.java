/*
 * Exercises the dataset designer on integration data sources (bcm_isdatasource). Each test seeds
 * the working model with the inherited model() helper, stores sources through source(), opens a
 * new query designer from the list and sets the business type to INTEGRATION before it drives any
 * field. The first test checks which sources the F7 offers, how ticked tree nodes feed the value,
 * group and order fields, and that clearing the model empties the picker. The second test loads
 * object rows into isc_objectdata, runs a filtered query through the custom control, and saves the
 * result as a dataset whose source type is then checked.
 */
package kd.epm.far.formplugin.common.dataset;

import kd.epm.far.common.common.enums.DatasetModelTypeEnum;
import static org.junit.Assert.assertEquals;

import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class BCMISCDataDatasetTest extends DatasetDesignerBase {

    /** An integration data source of a model, with a text field region and a measure amount. */
    private long source(long model, long parent) {
        DynamicObject source = Store.newObject("bcm_isdatasource");
        // The number joins the prefix with both ids as text, so model 5 with parent 0 gives
        // "IS50". Distinct model and parent pairs therefore get distinct numbers in these tests.
        source.set("number", "IS" + model + parent);
        source.set("model", model);
        source.set("parent", parent);
        DynamicObjectCollection fields = source.getDynamicObjectCollection("entryentity");
        for (String[] f : new String[][]{{"region", "Region", "varchar"}, {"amount", "Amount", "decimal"}}) {
            DynamicObject field = fields.addNew();
            field.set("number", f[0]);
            field.set("name", f[1]);
            field.set("datatype", f[2]);
            // Only the decimal triple is flagged as a measure, so "amount" is the measure and
            // "region" is a plain field.
            field.set("ismeasure", "decimal".equals(f[2]));
        }
        return id(Store.save(source));
    }

    @Test
    public void buildsADatasetOnAnIntegrationDataSourceOfTheModel() {
        model();
        // Three sources are stored: is1 is top-level in the working model, the second is a child
        // of is1, and the third belongs to another model id. The F7 assertion expects is1 alone,
        // so only parent-0 sources of the current model are offered.
        long is1 = source(modelId, 0L);
        source(modelId, is1);
        source(modelId + 1, 0L);
        FormView designer = newQuery(openList(), "2");
        Host.setValue(designer, "typeselect", DatasetModelTypeEnum.INTEGRATION.getIndex());

        assertEquals(String.valueOf(is1), Host.f7(designer, "bcmiscdata").stream().map(r -> String.valueOf(r.getPkValue()))
                .collect(Collectors.joining(",")));
        Host.setValue(designer, "bcmiscdata", is1);
        Host.treeNodeCheck(designer, "treeviewap", "region", "amount");
        assertEquals("Amount", ((TreeView) designer.getControl("treeviewap")).getNode("amount").getText());
        Host.setValue(designer, "mulvalue", ",amount,");
        Host.setValue(designer, "groupby", ",region,amount,");
        // The order field takes the group-by selection in its listed order, "region" then
        // "amount".
        assertEquals("region,amount", designer.getModel().getValue("orderfield"));

        // Clearing the model empties the source F7, and the last message is the tip asking for a
        // model (体系) first.
        Host.setValue(designer, "modelselect", null);
        assertEquals(0, Host.f7(designer, "bcmiscdata").size());
        assertEquals("tip: 请先选择体系。", last(designer));
    }

    @Test
    public void queriesAndSavesADatasetFromTheSourcesRows() {
        model();
        long is1 = source(modelId, 0L);
        // The three rows of is1 are East 10.5, East 2 and North 7, with amounts stored as strings.
        Store.loadJson("{\"isc_objectdata\":[{\"object\":" + is1 + ",\"region\":\"East\",\"amount\":\"10.5\"},"
                + "{\"object\":" + is1 + ",\"region\":\"East\",\"amount\":\"2\"},{\"object\":" + is1 + ",\"region\":\"North\",\"amount\":\"7\"}]}");
        FormView designer = newQuery(openList(), "2");
        Host.setValue(designer, "typeselect", DatasetModelTypeEnum.INTEGRATION.getIndex());
        Host.setValue(designer, "bcmiscdata", is1);
        Host.treeNodeCheck(designer, "treeviewap", "region", "amount");
        Host.setValue(designer, "mulvalue", ",amount,");
        Host.setValue(designer, "groupby", ",region,");
        // The cascader payload has no dimensions and two custom fields, and it filters region =
        // East. The query then sums East's amounts, 10.5 + 2 = 12.5, and drops North's 7, which
        // gives "East=12.5".
        String custom = "{\"dim\":[],\"custom\":[{\"id\":\"region\",\"number\":\"region\",\"name\":\"Region\",\"filters\":[{\"condition\":\"=\",\"value\":\"East\"}]},"
                + "{\"id\":\"amount\",\"number\":\"amount\",\"name\":\"Amount\"}]}";

        // Each toolbar click is followed by the matching cascader event that carries the
        // selection, both for the query and for the save.
        Host.itemClick(designer, "querybutton");
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_QUERY", custom);
        assertEquals("East=12.5", IntegrationServiceDatasetTest.shown(designer));
        Host.itemClick(designer, "savedataset");
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_SAVEDATASET", custom);
        // The save opens the far_dataset_info dialog, which needs a number and a name before OK.
        // The stored fidm_dataset_single row must then carry the BCM_ISC_METADATA source type.
        FormView info = child(designer, "far_dataset_info");
        Host.setValue(info, "number", "IS1");
        Host.setValue(info, "name", "East");
        Host.click(info, "btnok");
        assertEquals(kd.epm.far.business.common.enums.DataSrcTypeEnum.BCM_ISC_METADATA.getType(), Store.query("fidm_dataset_single", null).get(0).getString("datasrctype"));
    }
}
