/*
 * Checks the version viewer: for a jar name the query action shows that jar's manifest text, for
 * an unknown jar it shows "no message", and for a non-admin it shows a permission error with the
 * version left empty.
 */
package kd.epm.far.formplugin.common.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

public class ShowVersionViewTest extends HostTestBase {

    private FormView openVersion() {
        return openFrom(Host.open("fidm_apphome", null), "fidm_showversion", "epm");
    }

    @Test
    public void theBuildInformationOfTheDeployedCodeIsShown() {
        FormView view = openVersion();
        Host.setValue(view, "jarname", "far-formplugin");
        Host.itemClick(view, "query");
        String version = (String) view.getModel().getValue("version");
        // The text starts with a newline and lists manifest keys in order, and its BuildJDK equals
        // the running JVM's java.version.
        assertTrue(version, version.startsWith("\nManifest-Version: 1.0\nProjectName: far-formplugin\nRelease: "));
        assertTrue(version, version.contains("\nBuildJDK: " + System.getProperty("java.version") + "\n"));

        Host.setValue(view, "jarname", "no-such-jar");
        Host.itemClick(view, "query");
        assertEquals("no message", view.getModel().getValue("version"));

        // With a non-admin current user, query refuses and version keeps its empty initial value.
        save("bos_user", "id", 2L, "isadmin", false);
        RequestContext.get().setCurrUserId(2L);
        FormView other = openVersion();
        Host.itemClick(other, "query");
        assertEquals("[error: 您没有此操作权限。]", other.getMessages().toString());
        assertEquals("", other.getModel().getValue("version"));
    }
}
