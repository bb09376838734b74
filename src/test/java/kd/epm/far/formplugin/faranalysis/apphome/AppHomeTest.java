/*
 * Opens the disclosure and analysis home pages and reads back, from the far app cache, which form
 * each one records as user 1's selected tab. It also counts the epbs_upgradelog rows that opening
 * a home page writes, to show the upgrades run only once.
 */
package kd.epm.far.formplugin.faranalysis.apphome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

public class AppHomeTest extends HostTestBase {

    /** The form the far app cache keeps as user 1's selected tab. */
    private static String selectTab() {
        // The cache key is the user id 1 followed by "selectTab"; a missing entry yields null.
        return CacheFactory.getCommonCacheFactory().getAppCache("far").get("1selectTab", String.class);
    }

    @Test
    public void disclosureHomeRemembersItselfAndRunsItsUpgradesOnce() {
        assertNotNull(Host.open("fidm_apphome", null));
        assertEquals("fidm_apphome", selectTab());
        // The first open logs two upgrades; the second open leaves the count at 2, so already
        // logged upgrades are skipped.
        assertEquals(2, Store.query("epbs_upgradelog", null).size());

        Host.open("fidm_apphome", null);
        assertEquals(2, Store.query("epbs_upgradelog", null).size());
    }

    @Test
    public void analysisHomeRemembersTheSelectedTabsForm() {
        FormView home = Host.open("far_apphome", null);
        assertEquals("far_apphome", selectTab());
        assertEquals("far_navigation_upgrade_20250919", Store.query("epbs_upgradelog", null).get(0).getString("number"));

        FormView model = openFrom(home, "fidm_model", "fidm");
        Host.selectTab(home, "_submaintab_", model.getPageId());
        assertEquals("fidm_model", selectTab());

        // "appmiantab" is the home page's own tab, spelled as the page names it; selecting it
        // stores far_apphome again.
        Host.selectTab(home, "_submaintab_", "appmiantab");
        assertEquals("far_apphome", selectTab());
    }
}
