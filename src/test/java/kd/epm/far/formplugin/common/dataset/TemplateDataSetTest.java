/*
 * Covers the template type of the general query designer. templateModel stores a model with a
 * scenario dimension and a template T1 whose page dimension is Account. One test reopens a stored
 * CM_TEMPLATE dataset and previews it from the list. The other picks the template and then an area
 * in a new designer.
 */
package kd.epm.far.formplugin.common.dataset;

import kd.epm.far.common.common.enums.DatasetModelTypeEnum;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

public class TemplateDataSetTest extends DatasetDesignerBase {

    /**
     * Id of T1, set by templateModel; the designer's template field holds it as a string.
     */
    private long template;

    /** Model M1 with a scenario dimension and its report template T1 (page dimension Account). */
    private void templateModel() {
        model();
        save("bcm_dimension", "model", modelId, "number", "Scenario", "name", "Scenario", "shortnumber", "S", "membermodel", "bcm_scenemembertree", "dseq", 7);
        template = id(save("bcm_templateentity", "model", modelId, "number", "T1", "name", "Balance sheet", "status", "1",
                "data", "{\"pageDim\":{\"Account\":[]},\"columnHeader\":{\"c1\":\"Opening\"}}"));
    }

    private static String checked(FormView designer) {
        // Checked node ids of the dimension tree, sorted as strings and joined with commas.
        return ((TreeView) designer.getControl("treeviewap")).getTreeState().getCheckedNodeIds().stream().sorted().collect(Collectors.joining(","));
    }

    @Test
    public void reopensATemplateDatasetWithItsTemplateAreaAndPageDimensions() {
        templateModel();
        long ds = id(save("fidm_dataset", "number", "DT", "name", "Tmpl", "discmodel", modelId, "type", "2", "scope", "1", "status", "1",
                "category", 0L, "datasrctype", "CM_TEMPLATE", "chapterid", 0L));
        // The single row points at T1 through templateId in its data and names the area hasDim.
        // Its expression holds entity and account members, and the reopened tree is expected to
        // have dimIds[0] and dimIds[1] checked.
        save("fidm_dataset_single", "dataset", ds, "datasrctype", "CM_TEMPLATE", "datasrcid", modelId, "value", "FMONEY", "top", 0,
                "expression", "E.E01,A.A01", "data", "{\"columns\":[],\"template\":{\"templateId\":" + template + ",\"area\":\"hasDim\"}}");

        FormView list = openList();
        FormView designer = openQuery(list);

        // Reopening restores the type, template and area from the stored data instead of the
        // default query type.
        assertEquals(DatasetModelTypeEnum.TEMPLATE.getIndex(), designer.getModel().getValue("typeselect"));
        assertEquals(String.valueOf(template), designer.getModel().getValue("template"));
        assertEquals("hasDim", designer.getModel().getValue("area"));
        assertTrue(checked(designer).contains(dimIds[0] + "," + dimIds[1]));

        // its preview reads the facts of the template's consolidation model
        Host.itemClick(list, "btn_preview");
        FormView preview = child(list, "fidm_previewds_inh");
        Host.click(preview, "btnok");
        // The preview's first FMONEY is 100 although the data names only the template, so the
        // facts come from the model that owns T1.
        assertEquals("100", child(preview, "fidm_preview_multi_line").getModel().getValue("FMONEY", 0).toString());
    }

    @Test
    public void choosingATemplateOffersItsAreasAndAnAreaBuildsItsDimensions() {
        templateModel();
        FormView designer = newQuery(openList(), "2");
        Host.setValue(designer, "typeselect", DatasetModelTypeEnum.TEMPLATE.getIndex());

        Host.setValue(designer, "template", String.valueOf(template));
        // Choosing a template offers its areas, the first being hasDim, but builds no dimension
        // tree until an area is chosen.
        assertEquals("hasDim", ((ComboEdit) designer.getControl("area")).getComboItems().get(0).getValue());
        assertEquals(0, ((TreeView) designer.getControl("treeviewap")).getNodes().size());

        Host.setValue(designer, "area", "hasDim");
        assertTrue(checked(designer).contains(String.valueOf(dimIds[1])));
        // Once an area builds the tree, the global-variable button is shown.
        assertTrue(designer.getVisible().get("globalvarselect"));
    }
}
