/*
 * Exercises the model extension control that the default-dimension list embeds as a child view.
 * The helpers find that child view, read primary keys and flatten the list's default values into
 * one string. One test uses an EB-type model and checks that the control gains an ebdataset field,
 * and that the chosen dataset decides which default the list shows. The other test uses a CM-type
 * model and checks that no such field or control is built. The EB test builds two models, three
 * datasets and a Version dimension with two members, then sets one default per dataset and moves
 * the selection through DS1, DS2 and none.
 */
package kd.epm.far.formplugin.common.model.extend;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

public class ModelExtendControlTest extends HostTestBase {

    /**
     * Reads the primary key as a long, so it can be passed back into save calls as a reference or
     * compared with field values.
     */
    private static long id(DynamicObject row) {
        return DynamicObject.toLong(row.getPkValue());
    }

    /**
     * Keeps the last child view whose entity is fidm_model_extendcontrol, so if the control has
     * been opened more than once the latest one is used; get throws NoSuchElementException when
     * none is open.
     */
    private static FormView control(FormView list) {
        return list.getChildren().values().stream().filter(v -> "fidm_model_extendcontrol".equals(v.getEntityId())).reduce((a, b) -> b).get();
    }

    /**
     * Renders the defaultvalue of every entryentity row as a list string, so one default shows as
     * "[Version 1]" and a row with no value shows as "[null]".
     */
    private static String defaults(FormView list) {
        return list.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("defaultvalue")).collect(Collectors.toList()).toString();
    }

    @Test
    public void choosingAnEbDatasetTellsTheListWhichShowsItsDefaults() {
        long eb = id(save("fidm_model", "number", "B1", "name", "Budget", "modeltype", DisModelTypeEnum.EB.getType(), "status", "1"));
        long other = id(save("fidm_model", "number", "B2", "name", "Budget 2", "modeltype", DisModelTypeEnum.EB.getType(), "status", "1"));
        long ds1 = id(save("epm_dataset", "model", eb, "number", "DS1", "name", "Actual"));
        long ds2 = id(save("epm_dataset", "model", eb, "number", "DS2", "name", "Plan"));
        // DS9 belongs to the other EB model, so the picker must leave it out and offer only DS1
        // and DS2.
        save("epm_dataset", "model", other, "number", "DS9", "name", "Other");
        long version = id(save("epm_dimension", "model", eb, "number", "Version", "name", "Version", "membermodel", "bcm_userdefinedmembertree"));
        long v1 = id(save("bcm_userdefinedmembertree", "dimension", version, "number", "V1", "name", "Version 1"));
        long v2 = id(save("bcm_userdefinedmembertree", "dimension", version, "number", "V2", "name", "Version 2"));
        // DS1 maps to member V1 and DS2 to V2, so the default the list shows reveals which dataset
        // is active; the dataset is referenced here by its number, not its id.
        save("far_dimdefaultvalue", "model", eb, "dimension", version, "member", v1, "ebdataset", "DS1");
        save("far_dimdefaultvalue", "model", eb, "dimension", version, "member", v2, "ebdataset", "DS2");

        FormView list = openFrom(Host.open("fidm_apphome", null), "far_default_dim_list", "epm");
        // Before any model is chosen, the control's entity type has no ebdataset property at all.
        assertEquals(0, control(list).getModel().getDataEntityType().getProperties().stream().filter(p -> "ebdataset".equals(p.getName())).count());
        Host.setValue(list, "model", eb);
        FormView control = control(list);
        // Choosing the EB model preselects its first dataset, DS1, and the list then shows that
        // dataset's default, Version 1.
        assertEquals(ds1, DynamicObject.toLong(control.getModel().getValue("ebdataset")));
        assertEquals("[Version 1]", defaults(list));

        assertEquals("[DS1, DS2]", Host.f7(control, "ebdataset").stream().map(r -> r.getString("number")).collect(Collectors.toList()).toString());
        Host.setValue(control, "ebdataset", ds2);
        assertEquals("[Version 2]", defaults(list));

        // Clearing the dataset leaves one row with a null default, and a refresh keeps that state
        // instead of falling back to DS1.
        Host.setValue(control, "ebdataset", null);
        assertEquals("[null]", defaults(list));
        Host.itemClick(list, "btn_refresh");
        assertEquals("[null]", defaults(list));
    }

    @Test
    public void aModelWithoutOptionsGetsNoOptionFields() {
        long cm = id(save("fidm_model", "number", "M1", "name", "Group", "modeltype", DisModelTypeEnum.CM.getType(), "status", "1"));
        FormView list = openFrom(Host.open("fidm_apphome", null), "far_default_dim_list", "epm");
        Host.setValue(list, "model", cm);
        // A CM model yields neither the ebdataset property nor a control for it.
        assertNull(control(list).getModel().getDataEntityType().getProperty("ebdataset"));
        assertNull(control(list).getControl("ebdataset"));
    }
}
