/*
 * Previews boards and checks the data sent to the preview's custom canvas. The list-based preview
 * adds an enabled board to the model from the base class; the board has a query area on the first
 * dimension and a bar chart of a dataset. It picks the second entity member in the parameter
 * dialog, then asks the result page for the components' data and returns the chart's points. The
 * EMR case opens the result page directly with the custom parameters that page reads.
 */
package kd.epm.far.formplugin.faranalysis;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.common.dataset.DatasetDesignerBase;

/** Board preview from the board list: the parameter dialog, then the result page. */
public class AnalysisPreviewTest extends DatasetDesignerBase {

    /**
     * Round-trips the control's data through JSON so that any data type can be read as a
     * JSONObject.
     */
    private static JSONObject sent(FormView view) {
        return JSON.parseObject(JSON.toJSONString(((CustomControl) view.getControl("customcontrolap")).getData()));
    }

    @Test
    public void previewsABoardFromTheListWithAParameterMember() {
        model();
        // The dataset fixes its own entity members, so picking E02 in the query area does not
        // narrow the chart: both points come back.
        assertEquals("E01=100,E02=50", preview(multiRow()));
    }

    /** A dataset's $Cur takes the member picked in the preview's query area. */
    @Test
    public void previewsADatasetWhoseMemberIsTheQueryAreasParameter() {
        model();
        long ds = multiRow();
        DynamicObject single = kd.bos.host.Store.query("fidm_dataset_single", new kd.bos.orm.query.QFilter[0]).get(0);
        // Replacing the entity member with $Cur makes the dataset take the query area's member, so
        // only E02=50 remains.
        single.set("expression", "E.$Cur,A.A01,FY.FY2024,P.M12,AT.ATTotal,BP.Rpt");
        kd.bos.host.Store.save(single);
        assertEquals("E02=50", preview(ds));
    }

    /** Previews the board of a query area on E and a chart of the dataset from the list, member E02 picked: the chart's points. */
    private String preview(long ds) {
        save("fidm_tmplcatalog", "id", 200L, "number", "root", "name", "root", "model", modelId, "catalogtype", "1");
        // Status "1" makes the board enabled; the list then opens preview on it rather than the
        // designer.
        long board = id(save("fidm_template", "number", "B1", "name", "B1", "model", modelId, "templatecatalog", 200L, "status", "1"));
        // The query area's parameter is the model's first dimension, E, which the preview dialog
        // shows as the field "e".
        long query = id(save("fidm_modulerepository", "number", "Q", "name", "Q", "type", "query", "properties", "{\"id\":\"1\",\"type\":\"analysis_query\","
                + "\"dimList\":[{\"id\":\"" + dimIds[0] + "\",\"number\":\"E\",\"name\":\"Entity\",\"shortNumber\":\"E\",\"entityName\":\"bcm_entitymembertree\","
                + "\"valuetype\":\"3\",\"isDim\":\"1\",\"paramtype\":\"dim\"}]}"));
        // The chart is bound to dataset ds, with Entity on the x axis and FMONEY on the y axis;
        // its points are read at the end.
        long chart = id(save("fidm_modulerepository", "number", "C", "name", "C", "type", "chart", "properties", "{\"id\":\"9\",\"name\":\"Chart\","
                + "\"type\":\"analysis_chart_bar\",\"data\":[1],\"dataset\":{\"id\":\"" + ds + "\",\"dataSrcType\":\"CM\",\"request\":{\"xAxisNumber\":\"Entity\",\"yAxisNumber\":\"FMONEY\"}}}"));
        DynamicObject chapter = save("fidm_chapter", "number", "DefaultChapter", "template", board, "model", modelId);
        chapter.getDynamicObjectCollection("entryentity").addNew().set("module", query);
        chapter.getDynamicObjectCollection("entryentity").addNew().set("module", chart);
        kd.bos.host.Store.save(chapter);
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("fidm_template");
        param.setFormId("far_analysisdesignlist");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        FormView home = Host.open("fidm_apphome", null);
        FormView list = Host.open(param, home);
        Host.selectRows(list, 0);
        Host.itemClick(list, "bar_preview");
        FormView config = child(list, "far_preview_config");
        // Picks the second F7 candidate; the assertion on the sent queryConfig shows that it is
        // E02.
        Host.setValue(config, "e", Host.f7(config, "e").get(1).getPkValue());
        Host.click(config, "btnok");
        FormView result = child(home, "far_analysispreviewresult");
        JSONObject shown = sent(result);
        assertEquals("E02", shown.getJSONObject("queryConfig").getJSONArray("dimList").getJSONObject(0).getJSONObject("member").getString("number"));
        // the canvas asks for the components' data, which the preview dropped
        Host.customEvent(result, "customcontrolap", "EVENT_ITEMS_REFRESH", "{\"primaryKey\":\"k\",\"item\":" + shown.getString("itemList")
                + ",\"queryConfig\":" + shown.getString("queryConfig") + "}");
        // The first refreshed item is the chart, because item 0 is read as the source of the
        // points.
        return AbstractAnalysisPluginTest.points(sent(result).getJSONObject("data").getJSONArray("item").getJSONObject(0));
    }

    /** The EMR board's result page, opened as the preview of a board of the EMR app opens it. */
    @Test
    public void showsThePreviewOfAnEmrBoard() {
        model();
        // The EMR board refers to business model 500, which is passed again as bizModelId below.
        long board = id(save("fidm_template_emr", "number", "E1", "name", "E1", "model", modelId, "bizmodel", 500L));
        FormShowParameter param = new FormShowParameter();
        param.setFormId("far_modelanalyprevresult");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("dmmodelid", modelId);
        param.setCustomParam("templateId", board);
        param.setCustomParam("appId", "emr");
        param.setCustomParam("bizModelId", 500L);
        // The result page takes its items and query config from this JSON string, instead of
        // building a preview from a dialog.
        param.setCustomParam("previewResultStr", "{\"itemList\":[{\"id\":\"9\",\"type\":\"analysis_table\"}],\"queryConfig\":{\"dimList\":[]},\"chapterId\":\"1\"}");
        FormView result = Host.open(param, Host.open("fidm_apphome", null));
        // The canvas receives the EMR result data type, not in design mode, and with item 9 from
        // the string above.
        assertEquals("EMR_DATA_PREVIEW_RESULT", sent(result).getString("dataType"));
        assertEquals(false, sent(result).getBoolean("designMode"));
        assertEquals("9", sent(result).getJSONArray("itemList").getJSONObject(0).getString("id"));
    }
}
