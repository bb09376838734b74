/*
 * Tests the pivot opened in analysis-only mode inside the consolidation data-query page. One test
 * checks that it picks the model's improvised scheme and locks the model field and the left pane.
 * It also checks that refreshing before any query only yields an error. The other test drives the
 * parent page's buttons: initialise, add scheme, set dimension and row mappings, query, and
 * delete. The query's rows are read back from the temp file the pivot's control points to. pivot()
 * must run first, because it fills the page field that the second test clicks on.
 */
package kd.epm.far.formplugin.faranalysis.pivot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.common.dataset.DatasetDesignerBase;

/** The pivot embedded in the consolidation data query (analysis only): its improvised scheme and refresh. */
public class PivotCmOnlyAnalysisPluginTest extends DatasetDesignerBase {

    /**
     * Set by pivot() to the data-query page that hosts the pivot, and null until it is called.
     */
    private FormView page;

    /** The data-query page of the consolidation app and the pivot opened in it on the model. */
    private FormView pivot(long model) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_far_pivot");
        param.setAppId("bcm");
        param.getOpenStyle().setShowType(ShowType.InContainer);
        // The onlyAnalysis flag is what disables the model field and hides the left split pane, as
        // the asserts after opening show.
        param.setCustomParam("onlyAnalysis", "true");
        param.setCustomParam("modelId", model);
        // The app home hosts the query page, which in turn hosts the pivot, so the chain is home,
        // then query page, then pivot.
        FormView home = Host.open("fidm_apphome", null);
        FormShowParameter parent = new FormShowParameter();
        parent.setFormId("bcm_dataqueryanalytics");
        parent.setAppId("bcm");
        page = Host.open(parent, home);
        return Host.open(param, page);
    }

    @Test
    public void opensOnTheImprovisedSchemeOfTheModelAndRefusesToRefreshBeforeAQuery() {
        long model = DynamicObject.toLong(save("bcm_model", "number", "M1", "name", "Model 1", "shownumber", "M1").getPkValue());
        // A scheme with this number, for this model and under catalog 0, is the one the pivot is
        // expected to open on, and its name fills popdataset.
        long scheme = DynamicObject.toLong(save("far_pivot_scheme", "number", "improvisation-analysis", "name", "即席分析", "model", model,
                "model_type", "bcm_model", "catalog", 0L).getPkValue());
        FormView pivot = pivot(model);

        assertEquals(scheme, ((DynamicObject) pivot.getModel().getValue("scheme")).getLong("id"));
        assertFalse(pivot.getEnabled().get("model"));
        assertFalse(pivot.getVisible().get("splitcontainerap.left"));
        assertEquals("即席分析", pivot.getModel().getValue("popdataset"));

        Host.itemClick(pivot, "btn_refresh");
        // No query has built a formula yet, so refresh adds an error message rather than data.
        assertEquals("error: 构建取数公式异常，请联系管理员。", pivot.getMessages().get(pivot.getMessages().size() - 1));
    }

    @Test
    public void thePageSavesQueriesAndDeletesASchemeThroughItsMessages() throws IOException {
        // model() from the base class creates the model, its dimensions (DIMS) and modelId.
        model();
        FormView pivot = pivot(modelId);
        Host.setValue(page, "model", modelId);
        Host.click(page, "btn_init");
        Host.click(page, "btn_addscheme");
        DynamicObject scheme = (DynamicObject) page.getModel().getValue("scheme");
        assertEquals("tip: success!", page.getMessages().get(page.getMessages().size() - 1));

        StringBuilder dimMap = new StringBuilder();
        for (String[] dim : DIMS) {
            // Builds one JSON object with one key per dimension, each holding a one-element array
            // with member dim[3]. For two dimensions A and B with members x and y, this gives
            // {"A":[{"number":"x"}],"B":[{"number":"y"}]}. A comma goes before every entry except
            // the first.
            dimMap.append(dimMap.length() == 0 ? "{" : ",").append('"').append(dim[0]).append("\":[{\"number\":\"").append(dim[3]).append("\"}]");
        }
        Host.setValue(page, "dimmap", dimMap.append("}").toString());
        // Maps the single row property E, named Entity, to a dimension source.
        Host.setValue(page, "dpromap", "[{\"number\":\"E\",\"name\":\"Entity\",\"source\":\"dim\"}]");
        Host.click(page, "btn_query");
        // The query result does not come inline: the control's data carries a temp-file cache url
        // under ayncFileUrl, which is read back here.
        String url = JSON.parseObject(String.valueOf(((CustomControl) pivot.getControl("customcontrolap")).getData())).getString("ayncFileUrl");
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            String data = IOUtils.toString(in, StandardCharsets.UTF_8);
            // The payload is the assertion message, so a failure prints it; only E01 with amount
            // 100 may appear, and E02 must be absent.
            assertTrue(data, data.contains("\"Entity\":\"E01\"") && data.contains("\"FMONEY\":100") && !data.contains("E02"));
        }

        Host.click(page, "btn_delete");
        // Deleting through the parent page removes the scheme row it added.
        assertNull(Store.loadSingle("far_pivot_scheme", scheme.getPkValue()));
    }
}
