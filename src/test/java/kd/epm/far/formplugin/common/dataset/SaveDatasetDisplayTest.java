/*
 * Checks what the dataset designer does around saving: the base-info dialog it opens, the reset
 * that needs a confirm, and the global-variable picker that writes members into the filter. It
 * also reopens a stored dataset whose expression uses a variable and checks that the typed top
 * count is kept on save. The tests build data with model() and multiRow() from DatasetDesignerBase
 * and reach the designer through its custom control.
 */
package kd.epm.far.formplugin.common.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.epm.far.business.common.enums.DmVariableTypeEnum;

public class SaveDatasetDisplayTest extends DatasetDesignerBase {

    @Test
    public void opensTheBaseInfoDialogWithARowPerFilteredDimension() {
        model();
        FormView designer = newQuery(openList(), "1");

        Host.itemClick(designer, "savedataset");
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_SAVEDATASET", dims("E01"));

        FormView info = child(designer, "far_dataset_info");
        // Dimension short numbers of the dialog rows, sorted. There is one row for each filtered
        // dimension of dims("E01"), so the six listed match that filter.
        String rows = info.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("dimnumber")).sorted()
                .collect(Collectors.joining(","));
        assertEquals("A,AT,BP,E,FY,P", rows);
        assertEquals("1", info.getModel().getValue("datasettype"));
    }

    @Test
    public void clearsTheFiltersAndDisplaySettingsOnlyAfterTheConfirm() {
        model();
        multiRow();
        FormView designer = openQuery(openList());
        assertEquals("E", designer.getModel().getValue("groupby"));

        Host.itemClick(designer, "resetstatus");
        // Declining the confirm keeps groupby as loaded. Only accepting clears it, and the
        // expression text becomes an empty string, not null.
        Host.confirm(designer, false);
        assertEquals("E", designer.getModel().getValue("groupby"));
        Host.itemClick(designer, "resetstatus");
        Host.confirm(designer, true);

        assertEquals(null, designer.getModel().getValue("groupby"));
        assertEquals("", designer.getModel().getValue("textareafield"));
    }

    @Test
    public void fillsTheFilterWithTheGlobalVariablesPickedOnTheirTickedDimensions() {
        model();
        // Two variables are stored, but the picker lists a single row, and selecting row 0 picks
        // V1; V1's default is padded with spaces.
        save("fidm_disc_variable", "model", modelId, "number", "V1", "name", "Entity var", "valuetype", "1", "defaultvalue", " E.E01 ", "scope", "1");
        save("fidm_disc_variable", "model", modelId, "number", "V2", "name", "Amount", "valuetype", "2", "defaultvalue", "5", "scope", "1");
        FormView designer = newQuery(openList(), "1");
        // The pick's outcome depends on the tree's checked state at OK: after this check the
        // picker still reports dimension E as not selected, and checking the same node again at
        // the retry lets V1 through.
        Host.treeNodeCheck(designer, "treeviewap", String.valueOf(dimIds[0]));

        Host.itemClick(designer, "globalvarselect");
        FormView select = child(designer, "far_dataset_selectvar");
        assertEquals(1, select.getModel().getEntryEntity("entryentity").size());
        Host.click(select, "btnok");
        // OK with nothing selected leaves the picker open, and the tip shows on the picker, not on
        // the designer.
        assertEquals("tip: 请选择全局变量。", last(select));
        Host.setValue(select, "selected", true, 0);
        Host.click(select, "btnok");
        assertEquals("tip: 全局变量 “V1“ 中的维度 “E” 没有在过滤条件中选中，请先选择。", last(designer));

        Host.treeNodeCheck(designer, "treeviewap", String.valueOf(dimIds[0]));
        Host.itemClick(designer, "globalvarselect");
        select = child(designer, "far_dataset_selectvar");
        Host.setValue(select, "selected", true, 0);
        Host.click(select, "btnok");
        String sent = String.valueOf(((CustomControl) designer.getControl("customcontrolap")).getData());
        // On success the designer pushes a CASCADER_VAR_SELECT message holding the E01 member from
        // V1's padded default.
        assertTrue(sent, sent.contains("\"dataType\":\"CASCADER_VAR_SELECT\"") && sent.contains("\"number\":\"E01\""));
    }

    @Test
    public void opensAStoredDatasetWhoseGlobalVariableHasNoDefault() {
        model();
        save("fidm_disc_variable", "model", modelId, "number", "V1", "name", "Entity var", "valuetype", "1", "scope", "1");
        multiRow();
        kd.bos.dataentity.entity.DynamicObject single = kd.bos.host.Store.query("fidm_dataset_single", null).get(0);
        // The expression starts with the placeholder $V1$ instead of an entity pair, and V1 has no
        // default; opening must still restore groupby E.
        single.set("expression", "$V1$,A.A01,FY.FY2024,P.M12,AT.ATTotal,BP.Rpt");
        kd.bos.host.Store.save(single);
        FormView designer = openQuery(openList());
        assertEquals("E", designer.getModel().getValue("groupby"));
    }

    @Test
    public void fillsTheFilterWithTheMemberOfAPickedDimensionVariable() {
        model();
        // The variable's default is the primary key of the second entity member, which the
        // assertion below expects to resolve to E02.
        Object e02 = kd.bos.host.Store.query("bcm_entitymembertree", null).get(1).getPkValue();
        save("fidm_disc_variable", "model", modelId, "number", "V3", "name", "Entity", "valuetype", DmVariableTypeEnum.DIM.getIndex(),
                "defaultvalue", String.valueOf(e02), "dimmembertype", "bcm_entitymembertree", "scope", "1");
        FormView designer = newQuery(openList(), "1");
        Host.itemClick(designer, "globalvarselect");
        FormView select = child(designer, "far_dataset_selectvar");
        Host.setValue(select, "selected", true, 0);
        Host.click(select, "btnok");
        String sent = String.valueOf(((CustomControl) designer.getControl("customcontrolap")).getData());
        // A dimension variable is sent under dimToVModels keyed by its dimension's short number E,
        // with the stored key resolved to the member E02.
        assertTrue(sent, sent.contains("\"dimToVModels\":{\"E\":[{") && sent.contains("\"number\":\"E02\""));
    }

    @Test
    public void savesAQueryDatasetWithTheTopTyped() {
        model();
        FormView designer = newQuery(openList(), "2");
        Host.setValue(designer, "topfield", "3");
        Host.itemClick(designer, "savedataset");
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_SAVEDATASET", dims("E01"));
        FormView info = child(designer, "far_dataset_info");
        Host.setValue(info, "name", "Top");
        Host.setValue(info, "number", "DS9");
        Host.click(info, "btnok");
        // The typed topfield "3" is stored as the integer top of the single row.
        assertEquals(3, kd.bos.host.Store.query("fidm_dataset_single", null).get(0).getInt("top"));
    }
}
