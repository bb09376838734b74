package kd.epm.far.formplugin.common.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class IntegrationServiceDatasetTest extends DatasetDesignerBase {

    private static final String CUSTOM = "{\"dim\":[],\"custom\":[{\"id\":\"region\",\"number\":\"region\",\"name\":\"Region\"},"
            + "{\"id\":\"amount\",\"number\":\"amount\",\"name\":\"Amount\"}]}";

    /** An integration object SALES (an entity) with a text field region and a measure amount. */
    private long iscObject() {
        DynamicObject object = Store.newObject("isc_metadata_schema");
        object.set("number", "SALES");
        object.set("name", "Sales table");
        object.set("type", "ENTITY");
        DynamicObjectCollection fields = object.getDynamicObjectCollection("entryentity");
        for (String[] f : new String[][]{{"region", "Region", "varchar"}, {"amount", "Amount", "decimal"}}) {
            DynamicObject field = fields.addNew();
            field.set("number", f[0]);
            field.set("name", f[1]);
            field.set("datatype", f[2]);
            field.set("ismeasure", "decimal".equals(f[2]));
        }
        return id(Store.save(object));
    }

    /** A new multi-row dataset on the integration object, its fields ticked. */
    private FormView onObject(long object) {
        FormView designer = newQuery(openList(), "2");
        Host.setValue(designer, "sourcefrom", "ISC");
        Host.setValue(designer, "metadatatype", "1");
        Host.setValue(designer, "iscmetadata", object);
        Host.treeNodeCheck(designer, "treeviewap", "region", "amount");
        return designer;
    }

    @Test
    public void buildsADatasetOnAnIntegrationObjectWithNumericValuesOnly() {
        model();
        long object = iscObject();
        FormView designer = newQuery(openList(), "2");
        Host.setValue(designer, "sourcefrom", "ISC");
        assertEquals(0, Host.f7(designer, "iscmetadata").size());
        assertEquals("tip: 请先选择集成对象类型。", last(designer));
        designer = onObject(object);

        assertEquals("region,amount", ((ComboEdit) designer.getControl("groupby")).getComboItems().stream().map(i -> i.getValue())
                .collect(Collectors.joining(",")));
        Host.setValue(designer, "mulvalue", ",region,amount,");
        assertEquals("amount", designer.getModel().getValue("mulvalue"));
        assertTrue(last(designer).endsWith("不是数值型类型，请选择数值类型度量值"));
        Host.setValue(designer, "groupby", ",region,");
        assertEquals("region", designer.getModel().getValue("orderfield"));
    }

    @Test
    public void opensTheGeneralFormulaOfTheObjectFromTheFormulaButton() {
        model();
        long object = iscObject();
        FormView designer = newQuery(openList(), "2");
        Host.setValue(designer, "sourcefrom", "ISC");
        Host.click(designer, "btn_cat_formula");
        assertTrue(String.valueOf(((CustomControl) designer.getControl("customcontrolap")).getData()).contains("CASCADER_CAT_FORMULA"));
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_CAT_FORMULA", CUSTOM);
        assertEquals("error: 请先选择集成对象类型。", last(designer));

        designer = onObject(object);
        Host.setValue(designer, "mulvalue", ",amount,");
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_CAT_FORMULA", CUSTOM);

        assertEquals("\"amount\", \"\", \"\", \"\", \"1\", \"\"", child(designer, "far_dataset_formula").getModel().getValue("formula_tag"));
    }
}
