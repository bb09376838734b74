/*
 * Checks that the component list refuses a direct open once config FIDM07 is set to "1". openList
 * adds an optional preset QFilter and opens the list with or without a parent view. An open with
 * no parent and no filter counts as a direct hyperlink.
 */
package kd.epm.far.formplugin.common.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.epm.far.formplugin.HostTestBase;

public class FarCheckAccessListTest extends HostTestBase {

    /**
     * A null parent opens the list with no caller, and a null filter adds no preset filter.
     */
    private static FormView openList(FormView parent, QFilter filter) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("fidm_modulerepository");
        param.setAppId("epm");
        if (filter != null) {
            param.getListFilterParameter().getQFilters().add(filter);
        }
        return Host.open(param, parent);
    }

    @Test
    public void aListOpenedThroughADirectHyperlinkIsRefusedWhenTheCheckIsOn() {
        long m1 = DynamicObject.toLong(save("fidm_model", "number", "M1", "status", "1").getPkValue());
        save("fidm_modulerepository", "model", m1, "number", "C01");
        save("fidm_modulerepository", "number", "C02");
        // Without the FIDM07 setting, a direct open succeeds.
        assertNotNull(openList(null, null));

        save("fidm_configsetting", "number", "FIDM07", "config", "1");
        // Drains earlier shown messages, so the next takeShown holds only the refusal.
        Host.takeShown();
        assertNull(openList(null, null));
        assertTrue(Host.takeShown().contains("fidm_modulerepository refused: 不允许通过超链接直接打开页面。"));

        // A preset filter lets the direct open through and shows only C01 of m1; opened from the
        // app home, the list shows both rows, including C02, which has no model.
        FormView filtered = openList(null, new QFilter("model", "=", m1));
        assertEquals(1, ((BillList) filtered.getControl("billlistap")).getPageData().size());
        FormView fromHome = openList(Host.open("fidm_apphome", null), null);
        assertEquals(2, ((BillList) fromHome.getControl("billlistap")).getPageData().size());
    }
}
