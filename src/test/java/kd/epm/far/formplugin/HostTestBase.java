/*
 * Shared setup for the in-process host tests: before each test the store and host are emptied and
 * user 1 is made current and saved as an administrator. Two helpers let subclasses open a form as
 * a new main tab under a parent and write an entity row from field and value pairs.
 */
package kd.epm.far.formplugin;

import org.junit.Before;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/** Starts each test on an empty store with the administrator signed in, as the console does. */
public abstract class HostTestBase {

    @Before
    public void startHost() {
        Store.clear();
        Host.reset();
        RequestContext.get().setCurrUserId(1L);
        DynamicObject admin = Store.newObject("bos_user");
        admin.set("id", 1L);
        admin.set("isadmin", true);
        Store.save(admin);
    }

    /** Opens a form from another into the home's tabs, as the console's "open" does. */
    protected FormView openFrom(FormView parent, String formId, String appId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.setAppId(appId);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        return Host.open(param, parent);
    }

    protected static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject row = Store.newObject(entity);
        // fieldValues must hold name and value pairs; with an odd count the last lookup of i + 1
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return Store.save(row);
    }
}
