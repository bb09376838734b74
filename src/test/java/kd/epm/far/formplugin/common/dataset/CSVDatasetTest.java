/*
 * Checks the dataset designer on a CSV source (far_csv_baseinfo). The F7 offers only the enabled
 * source of the working model, the stored card definitions become tree nodes, and the ticked nodes
 * fill the value, group and order combos in turn.
 */
package kd.epm.far.formplugin.common.dataset;

import static org.junit.Assert.assertEquals;

import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

public class CSVDatasetTest extends DatasetDesignerBase {

    /**
     * Each card maps a stored column (tableNumber) to a display name (cardShowName). By the
     * assertions below, only the cardType 1 card, "sales", is offered as a value, while both cards
     * are offered for grouping.
     */
    private static final String CARDS = "[{\"cardTureName\":\"region\",\"cardShowName\":\"Region\",\"cardType\":2,\"tableNumber\":\"textfield\"},"
            + "{\"cardTureName\":\"sales\",\"cardShowName\":\"Sales\",\"cardType\":1,\"tableNumber\":\"textfield1\"}]";

    private static String options(FormView view, String key) {
        // Joins the combo's item values with commas, in the order the combo lists them.
        return ((ComboEdit) view.getControl(key)).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.joining(","));
    }

    @Test
    public void buildsAMultiRowDatasetOnAnEnabledCsvSourceOfTheModel() {
        model();
        long csv = id(save("far_csv_baseinfo", "number", "CSV1", "name", "Sales", "model", modelId, "status", "1", "data", CARDS));
        // CSV2 has status "0", so the F7 below lists only CSV1.
        save("far_csv_baseinfo", "number", "CSV2", "name", "Old", "model", modelId, "status", "0", "data", CARDS);
        FormView designer = newQuery(openList(), "2");

        Host.setValue(designer, "sourcefrom", "CSV");
        assertEquals("CSV1", Host.f7(designer, "csv").stream().map(r -> r.getString("number")).collect(Collectors.joining(",")));
        Host.setValue(designer, "csv", csv);
        TreeView tree = designer.getControl("treeviewap");
        assertEquals("Region", tree.getNode("textfield").getText());
        assertEquals("Sales", tree.getNode("textfield1").getText());

        Host.treeNodeCheck(designer, "treeviewap", "textfield", "textfield1");
        assertEquals("textfield1", options(designer, "mulvalue"));
        assertEquals("textfield,textfield1", options(designer, "groupby"));

        Host.setValue(designer, "mulvalue", ",textfield1,");
        Host.setValue(designer, "groupby", ",textfield,");
        // Once textfield is grouped and textfield1 is the value, the order combo offers both
        // fields, but only the group field is selected.
        assertEquals("textfield,textfield1", options(designer, "orderfield"));
        assertEquals("textfield", designer.getModel().getValue("orderfield"));
    }
}
