package kd.epm.far.formplugin.common.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

public class SaveDatasetDisplayTest extends DatasetDesignerBase {

    @Test
    public void opensTheBaseInfoDialogWithARowPerFilteredDimension() {
        model();
        FormView designer = newQuery(openList(), "1");

        Host.itemClick(designer, "savedataset");
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_SAVEDATASET", dims("E01"));

        FormView info = child(designer, "far_dataset_info");
        String rows = info.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("dimnumber")).sorted()
                .collect(Collectors.joining(","));
        assertEquals("A,AT,BP,E,P,Y", rows);
        assertEquals("1", info.getModel().getValue("datasettype"));
    }

    @Test
    public void clearsTheFiltersAndDisplaySettingsOnlyAfterTheConfirm() {
        model();
        multiRow();
        FormView designer = openQuery(openList());
        assertEquals("E", designer.getModel().getValue("groupby"));

        Host.itemClick(designer, "resetstatus");
        Host.confirm(designer, false);
        assertEquals("E", designer.getModel().getValue("groupby"));
        Host.itemClick(designer, "resetstatus");
        Host.confirm(designer, true);

        assertNull(designer.getModel().getValue("groupby"));
        assertNull(designer.getModel().getValue("textareafield"));
    }
}
