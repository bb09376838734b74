/*
 * Tests how the model field of the parameter list is picked and remembered per user. Each test
 * seeds models M1 and M2 and opens the list from the home. A pick is written to far_usermemory and
 * preselected on the next open only while the model stays enabled and usable by the user. Clearing
 * the field keeps the current model. The picker lists only enabled models: all of them for an
 * administrator, but for anyone else only those granted through perm_userdimobj.
 */
package kd.epm.far.formplugin.common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

public class WorkingModelTest extends HostTestBase {

    private long m1;
    private long m2;

    private FormView openParameters() {
        return openFrom(Host.open("fidm_apphome", null), "fidm_configsettinglist", "epm");
    }

    private static long modelOf(FormView view) {
        Object model = view.getModel().getValue("model");
        // An empty model field reads as 0, so 0 means no model is preselected.
        return model == null ? 0L : ((DynamicObject) model).getLong("id");
    }

    private void twoModels() {
        m1 = DynamicObject.toLong(save("fidm_model", "number", "M1", "name", "Model 1", "status", "1").getPkValue());
        m2 = DynamicObject.toLong(save("fidm_model", "number", "M2", "name", "Model 2", "status", "1").getPkValue());
    }

    @Test
    public void aPickedModelIsRememberedAndTheNextOpenStartsOnIt() {
        twoModels();
        FormView first = openParameters();
        // With no memory row yet, the list opens without a model.
        assertEquals(0L, modelOf(first));

        Host.setValue(first, "model", m1);
        List<DynamicObject> memory = Store.query("far_usermemory", null);
        assertEquals(1, memory.size());
        assertEquals(m1, memory.get(0).getLong("modelid"));
        first.close();

        FormView second = openParameters();
        assertEquals(m1, modelOf(second));
        Host.setValue(second, "model", m2);
        assertEquals(m2, Store.query("far_usermemory", null).get(0).getLong("modelid"));

        Host.setValue(second, "model", null);
        assertEquals(m2, modelOf(second));
    }

    @Test
    public void aDisabledOrForbiddenRememberedModelIsNotStartedOn() {
        twoModels();
        Host.setValue(openParameters(), "model", m1);
        DynamicObject model = Store.loadSingle("fidm_model", m1);
        model.set("status", "0");
        Store.save(model);
        // Status "0" disables m1, so the remembered pick is skipped on the next open.
        assertEquals(0L, modelOf(openParameters()));

        model.set("status", "1");
        Store.save(model);
        // User 2 is no administrator and holds no grant for m1, so even after picking it the next
        // open starts empty.
        save("bos_user", "id", 2L, "isadmin", false);
        RequestContext.get().setCurrUserId(2L);
        Host.setValue(openParameters(), "model", m1);
        assertEquals(0L, modelOf(openParameters()));
    }

    @Test
    public void theModelPickerOffersTheEnabledModelsTheUserMayUse() {
        twoModels();
        save("fidm_model", "number", "M3", "name", "Model 3", "status", "0");
        save("bos_user", "id", 2L, "isadmin", false);
        save("perm_userdimobj", "user", 2L, "entitynum", "fidm_model", "dimobjid", m2);

        assertEquals("[M1, M2]", numbers(Host.f7(openParameters(), "model")));
        RequestContext.get().setCurrUserId(2L);
        assertEquals("[M2]", numbers(Host.f7(openParameters(), "model")));
    }

    private static String numbers(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("number")).collect(Collectors.toList()).toString();
    }
}
