package kd.epm.far.formplugin.faranalysis.pivot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

/** The pivot embedded in the consolidation data query (analysis only): its improvised scheme and refresh. */
public class PivotCmOnlyAnalysisPluginTest extends HostTestBase {

    @Test
    public void opensOnTheImprovisedSchemeOfTheModelAndRefusesToRefreshBeforeAQuery() {
        long model = DynamicObject.toLong(save("bcm_model", "number", "M1", "name", "Model 1", "shownumber", "M1").getPkValue());
        long scheme = DynamicObject.toLong(save("far_pivot_scheme", "number", "improvisation-analysis", "name", "即席分析", "model", model,
                "model_type", "bcm_model", "catalog", 0L).getPkValue());
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_far_pivot");
        param.setAppId("bcm");
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.setCustomParam("onlyAnalysis", "true");
        param.setCustomParam("modelId", model);
        FormView home = Host.open("fidm_apphome", null);
        FormShowParameter parent = new FormShowParameter();
        parent.setFormId("bcm_dataqueryanalytics");
        parent.setAppId("bcm");
        FormView pivot = Host.open(param, Host.open(parent, home));

        assertEquals(scheme, ((DynamicObject) pivot.getModel().getValue("scheme")).getLong("id"));
        assertFalse(pivot.getEnabled().get("model"));
        assertFalse(pivot.getVisible().get("splitcontainerap.left"));
        assertEquals("即席分析", pivot.getModel().getValue("popdataset"));

        Host.itemClick(pivot, "btn_refresh");
        assertEquals("error: 构建取数公式异常，请联系管理员。", pivot.getMessages().get(pivot.getMessages().size() - 1));
    }
}
