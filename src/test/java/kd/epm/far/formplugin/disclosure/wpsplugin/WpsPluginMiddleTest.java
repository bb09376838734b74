/*
 * Checks the middle page that hands a document url to the WPS client. handed opens it in a new tab
 * under the app home, with custom params given as name-value pairs, and returns what it sent. For
 * the report type, the url is built from documentFormId and the params listed in middlePagefields,
 * skipping the empty name. Any other type goes out as default with the given url.
 */
package kd.epm.far.formplugin.disclosure.wpsplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.disclosure.DisclosureEditorTestBase;

public class WpsPluginMiddleTest extends DisclosureEditorTestBase {

    private JSONObject handed(String... params) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fidm_wpsplugin_middle");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Params arrive as alternating names and values, so an odd count would fail at params[i +
        // 1].
        for (int i = 0; i < params.length; i += 2) {
            param.setCustomParam(params[i], params[i + 1]);
        }
        FormView view = Host.open(param, Host.open("fidm_apphome", null));
        return sent(view);
    }

    @Test
    public void handsTheDocumentFormsUrlOrTheGivenUrlToTheClient() {
        JSONObject report = handed("documentFormType", "report", "documentFormId", "fidm_wpsplugin_reportcat",
                "middlePagefields", "reportId,,KEY_MODEL_ID", "reportId", "7", "KEY_MODEL_ID", "3");
        assertEquals("report", report.getString("type"));
        assertEquals("http://localhost/ierp/index.html?formId=fidm_wpsplugin_reportcat&reportId=7&KEY_MODEL_ID=3", report.getString("url"));
        JSONObject other = handed("documentFormType", "sheet", "documentFormId", "x", "url", "http://localhost/doc.docx");
        assertEquals("default", other.getString("type"));
        assertEquals("http://localhost/doc.docx", other.getString("url"));
    }
}
