package kd.epm.far.formplugin.faranalysis.pivot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.After;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.common.dataset.DatasetDesignerBase;

/**
 * The disclosure pivot page (far_pivot), which acts under the disclosure app only, behind the
 * licence and version gate: this test's own setup records the platform version the gate asks for
 * (t_bas_industry_version), and takes it away after.
 */
public class PivotViewPluginTest extends DatasetDesignerBase {

    private static final String URL = "jdbc:h2:mem:meta;DB_CLOSE_DELAY=-1;MODE=MySQL";

    static void version(String sql) throws Exception {
        DB.query(DBRoute.meta, "select 1", rs -> null);
        try (Connection conn = DriverManager.getConnection(URL); Statement st = conn.createStatement()) {
            st.execute(sql);
        }
    }

    @After
    public void dropVersion() throws Exception {
        version("delete from t_bas_industry_version");
    }

    private FormView pivot() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("far_pivot");
        param.setAppId("far");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return Host.open(param, Host.open("fidm_apphome", null));
    }

    @Test
    public void opensTheDisclosurePivotOnlyOnceThePlatformVersionIsRecordedAndAddsACatalog() throws Exception {
        model();
        assertNull(pivot());
        version("insert into t_bas_industry_version values ('1', 'cosmic_bos', '5.0.011.0', null)");
        FormView pivot = pivot();
        Host.setValue(pivot, "model", modelId);
        Host.click(pivot, "btn_addnew");
        FormView catalog = pivot.getChildren().values().stream().filter(c -> "far_pivotcatalog".equals(c.getEntityId()) && !c.isClosed()).findFirst().get();
        Host.setValue(catalog, "number", "C1");
        Host.setValue(catalog, "name", "Cat 1");
        Host.invokeOperation(catalog, "save");
        assertEquals("success: 保存成功。", pivot.getMessages().get(pivot.getMessages().size() - 1));
        assertEquals("Cat 1", ((TreeView) pivot.getControl("catalog")).getNodes().get(0).getChildren().get(1).getText());
        Host.itemClick(pivot, "btn_newscheme");
        assertEquals("far_pivot_scheme", pivot.getChildren().values().stream().reduce((a, b) -> b).get().getEntityId());
    }
}
