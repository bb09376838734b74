/*
 * Exercises the AI dashboard form: the check that its model is vectorised before the AI side bar
 * opens, and the canvas events that compute, drill, join-search and interpret a component from its
 * AI formula. Each test builds a dashboard template on a model, opens it under an app home view
 * and reads back what the form last sent to the custom canvas control. Whether a vector record is
 * saved before opening decides whether the vector check passes.
 */
package kd.epm.far.formplugin.faranalysis.ai.intelligent;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.common.dataset.DatasetDesignerBase;

/** The designer of an AI dashboard: the vector check, the AI side bar and the components computed from their AI formula. */
public class AiDashBordPluginTest extends DatasetDesignerBase {

    private static final String CANVAS = "customcontrolap";

    private static final String FORMULA = "E.{E01;E02},A.A01,FY.FY2024,P.M12,AT.ATTotal,BP.Rpt";

    private FormView home;

    /**
     * The model and, if asked, its vector record must exist before the form opens, because the
     * message is already there right after opening. The home view is kept so the side bar's page
     * cache can be read from it.
     */
    private FormView dashboard(boolean vectorised) {
        model();
        if (vectorised) {
            save("fidm_vector_model", "modelid", modelId, "modeltype", DisModelTypeEnum.CM.getType(), "vectorid", 800L, "fileurl", "[]");
        }
        long board = id(save("fidm_template", "number", "AI1", "name", "AI board", "model", modelId, "status", "0"));
        FormShowParameter param = new FormShowParameter();
        param.setFormId("far_ai_dash");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("templateID", board);
        param.setCustomParam("dmmodelid", modelId);
        param.setCustomParam("appId", "epm");
        home = Host.open("fidm_apphome", null);
        return Host.open(param, home);
    }

    private static JSONObject sent(FormView dashboard) {
        // Round-trips the control's data through JSON text so its nested values can be read as
        // JSONObject and JSONArray.
        return JSON.parseObject(JSON.toJSONString(((CustomControl) dashboard.getControl(CANVAS)).getData()));
    }

    private static String chart(String path) {
        // Builds a bar chart component with id 9 whose AI formula covers entities E01 and E02,
        // with Entity on the x axis and FMONEY on the y axis. The path is spliced raw into the
        // drill path array, so an empty string gives an empty path.
        return "{\"id\":\"9\",\"type\":\"analysis_chart_bar\",\"c\":{\"config\":{\"dataDrillingDown\":{\"path\":[" + path + "]}}},"
                + "\"dataset\":{\"formula_ai\":\"" + FORMULA + "\",\"request\":{\"xAxisNumber\":\"Entity\",\"yAxisNumber\":\"FMONEY\"}}}";
    }

    private static int points(FormView dashboard) {
        // Counts the data points sent for the component.
        return sent(dashboard).getJSONObject("data").getJSONObject("item").getJSONArray("data").size();
    }

    @Test
    public void tellsAModelIsNotVectorisedAndOpensTheAssistantOnceItIs() {
        FormView dashboard = dashboard(false);
        assertEquals("tip: 该体系模型暂未向量化。", dashboard.getMessages().get(0));
        // The page is flagged as an AI page even when the model is not vectorised.
        assertTrue(sent(dashboard).getBoolean("isAiPage"));
        Host.itemClick(dashboard, "btn_ai");
        assertEquals("error: 该体系模型暂未向量化。", last(dashboard));

        FormView vectorised = dashboard(true);
        save("gai_process", "number", "process-24101652AE51F8", "name", "Analysis assistant");
        long mine = id(save("gai_process", "number", "P2", "name", "Mine"));
        // The task id is a process number: with P2, the side bar records that process's id as
        // selected in the home view's page cache.
        Host.setValue(vectorised, "taskid", "P2");
        Host.itemClick(vectorised, "btn_ai");
        assertEquals(String.valueOf(mine), JSON.parseObject(home.getPageCache().get("gai_sidebar")).getString("selectedProcessId"));
        Host.setValue(vectorised, "taskid", "P9");
        Host.itemClick(vectorised, "btn_ai");
        // An unknown process number gives a tip instead of opening the side bar.
        assertEquals("tip: 当前环境暂不支持GPT场景，请联系管理员。", last(vectorised));
    }

    @Test
    public void computesADrillsAndJoinsAComponentFromItsAiFormula() {
        FormView dashboard = dashboard(true);
        Host.customEvent(dashboard, CANVAS, "EVENT_ITEM_REFRESH", "{\"primaryKey\":\"k1\",\"item\":" + chart("") + "}");
        // Two points, one for each entity in E.{E01;E02}.
        assertEquals(2, points(dashboard));

        long e01 = id(kd.bos.host.Store.query("bcm_entitymembertree", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("number", "=", "E01")}).get(0));
        // A child E011 under E01, with a fact of 70, gives the next_direct drill on E01 something
        // to return.
        save("bcm_entitymembertree", "dimension", dimIds[0], "model", modelId, "number", "E011", "name", "E011", "parent", e01);
        fact("E011", 70);
        Host.customEvent(dashboard, CANVAS, "EVENT_DRILL", "{\"primaryKey\":\"k2\",\"item\":"
                + chart("{\"type\":\"next_direct\",\"dimNumber\":\"Entity\",\"seriesNumber\":\"E01\"}") + "}");
        assertEquals("EVENT_DRILL", sent(dashboard).getString("eventName"));
        assertEquals("E011", sent(dashboard).getJSONObject("data").getJSONObject("item").getJSONArray("data").getJSONObject(0).getString("name"));
        // An empty drill path has nothing to drill into, so only a tip comes back.
        Host.customEvent(dashboard, CANVAS, "EVENT_DRILL", "{\"primaryKey\":\"k3\",\"item\":" + chart("") + "}");
        assertEquals("tip: 暂无数据进行钻取。", last(dashboard));

        Host.customEvent(dashboard, CANVAS, "EVENT_DATA_JOINT_SEARCH", "{\"item\":{\"id\":\"9\",\"dataset\":{\"formula_ai\":\"E.E02,A.A01\"}}}");
        // The joint search opens a preview form holding a multi-line preview, and its first row
        // carries E02 from the narrowed formula.
        FormView rows = child(child(dashboard, "fidm_previewds_inh"), "fidm_preview_multi_line");
        assertEquals("E02", rows.getModel().getValue("Entity", 0));
    }

    @Test
    public void answersAnInterpretationRequestWithTheAssistantsReplyOrItsError() {
        FormView dashboard = dashboard(true);
        Host.customEvent(dashboard, CANVAS, "DATA_ITEM_AI_COSMIC", "{\"primaryKey\":\"k4\",\"item\":{\"id\":\"9\",\"data\":{\"E01\":100}}}");
        // The reply echoes the request's primary key, and its ai field carries the error text when
        // the prompt cannot be found.
        assertEquals("k4", sent(dashboard).getString("primaryKey"));
        assertEquals("PromptNumber:prompt-231205AD04585E not exists!", sent(dashboard).getJSONObject("data").getJSONObject("item").getString("ai"));
    }
}
