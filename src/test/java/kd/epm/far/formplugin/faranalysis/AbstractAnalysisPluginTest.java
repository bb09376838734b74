/*
 * Drives the custom control of the analysis board designer. Each test opens the designer for board
 * B1 with designer(), posts a JSON event to customcontrolap through Host.customEvent, and reads
 * the reply the plugin left on that control through sent(). The builders chart and board produce
 * the component and board descriptions that the events carry, and points flattens chart data for
 * comparison. Some events reply directly on the control. Others first open a child form (preview
 * config, member picker, map mapping, image upload, filter), and their reply arrives only after
 * that form is confirmed or closed.
 */
package kd.epm.far.formplugin.faranalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.far.enums.ModuleEnum;
import kd.epm.far.formplugin.common.dataset.DatasetDesignerBase;

/** The canvas of a board's designer: the events its custom control sends and the replies it gets. */
public class AbstractAnalysisPluginTest extends DatasetDesignerBase {

    /**
     * Key of the custom control that both receives the posted events and holds the replies.
     */
    private static final String CANVAS = "customcontrolap";

    /**
     * Id of the multi-row dataset, set by each designer() call; chart and board embed it, so they
     * must be built only after designer() has run.
     */
    private long ds;

    /** The designer of board B1 of model M1 (with the multi-row dataset DS3), as the board list opens it. */
    private FormView designer() {
        model();
        ds = multiRow();
        // The board is stored first so that its id can be passed as templateID.
        long board = id(save("fidm_template", "number", "B1", "name", "Board 1", "model", modelId, "status", "0"));
        FormShowParameter param = new FormShowParameter();
        param.setFormId("far_analysisdesign");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // templateID and dmmodelid tell the designer which board and model to load; the app home
        // is opened as its parent.
        param.setCustomParam("templateID", board);
        param.setCustomParam("dmmodelid", modelId);
        param.setCustomParam("appId", "epm");
        return Host.open(param, Host.open("fidm_apphome", null));
    }

    /** A local file of the given name to upload. */
    private static String file(String name) throws java.io.IOException {
        // Every call makes a new temporary directory, so the same name can be reused; only the
        // name is checked later, through the suffix of the returned url.
        java.nio.file.Path file = java.nio.file.Files.createTempDirectory("img").resolve(name);
        java.nio.file.Files.write(file, new byte[]{1, 2, 3});
        return file.toString();
    }

    /** A bar chart of DS3: amounts by entity, with a drill-down path and linkage members. */
    private String chart(String path, String linkage) {
        // path and linkage are spliced in raw: path must be zero or more JSON objects and linkage
        // zero or more "key":"value" pairs, so two empty strings give an empty drill path and an
        // empty dimMap. The dataset is requested as merge-model data with Entity on the x axis and
        // FMONEY on the y axis.
        return "{\"id\":\"9\",\"name\":\"Chart\",\"type\":\"analysis_chart_bar\",\"c\":{\"config\":{\"dataDrillingDown\":{\"path\":[" + path
                + "]},\"compLinkage\":{\"dimMap\":{" + linkage + "}}}},\"dataset\":{\"id\":\"" + ds
                + "\",\"dataSrcType\":\"" + DataSrcTypeEnum.MERGE_MODEL.getType() + "\",\"request\":{\"xAxisNumber\":\"Entity\",\"yAxisNumber\":\"FMONEY\"}}}";
    }

    /** The board with the entity parameter (given a member or not) and one component holding stale data. */
    private String board(String member) {
        // The single item carries data [1], so a test can tell whether a search cleared or kept
        // it. With member null, the Entity parameter has no member key at all, which is what makes
        // a preview ask for one.
        return "{\"compType\":\"Design\",\"chapterId\":\"1\",\"pageConfig\":{},\"itemList\":[{\"id\":\"9\",\"data\":[1],\"dataset\":{\"id\":\"" + ds
                + "\"}}],\"queryConfig\":{\"dimList\":[{\"id\":\"" + dimIds[0] + "\",\"number\":\"E\",\"name\":\"Entity\",\"shortNumber\":\"E\","
                + "\"entityName\":\"bcm_entitymembertree\",\"valuetype\":\"3\",\"isDim\":\"1\",\"paramtype\":\"dim\""
                + (member == null ? "" : ",\"member\":{\"id\":\"1\",\"number\":\"" + member + "\",\"name\":\"" + member + "\"}") + "}]}}";
    }

    private static JSONObject sent(FormView designer) {
        // Round-tripping through toJSONString turns whatever object the control holds into a
        // JSONObject. Each check therefore sees the data currently on the control, which is the
        // reply to the latest event that sent one.
        return JSON.parseObject(JSON.toJSONString(((CustomControl) designer.getControl(CANVAS)).getData()));
    }

    /** The points of a chart component: name=value, in order. */
    static String points(JSONObject item) {
        // For data [{name:E01,value:100},{name:E02,value:50}] this yields "E01=100,E02=50"; a
        // comma is added only before points after the first.
        StringBuilder sb = new StringBuilder();
        for (Object point : item.getJSONArray("data")) {
            sb.append(sb.length() == 0 ? "" : ",").append(((JSONObject) point).getString("name")).append('=').append(((JSONObject) point).getString("value"));
        }
        return sb.toString();
    }

    private static String member(JSONObject reply) {
        // Reads the member number of the first parameter; if that parameter has no member,
        // getJSONObject returns null and the call fails with a NullPointerException.
        return reply.getJSONObject("queryConfig").getJSONArray("dimList").getJSONObject(0).getJSONObject("member").getString("number");
    }

    @Test
    public void queriesAConsolidationBoardByItsModelsPresetDimensions() {
        StringBuilder dims = new StringBuilder();
        // The designer's first payload lists the model's preset dimensions in order, here Entity,
        // Year and Period.
        for (Object dim : sent(designer()).getJSONObject("queryConfig").getJSONArray("dimList")) {
            dims.append(dims.length() == 0 ? "" : ",").append(((JSONObject) dim).getString("number"));
        }
        assertEquals("Entity,Year,Period", dims.toString());
    }

    @Test
    public void previewsTheBoardAskingForTheParametersItLacks() {
        FormView designer = designer();
        // A board with no parameters is previewed at once and opens no config dialog.
        Host.customEvent(designer, CANVAS, "EVENT_PREVIEW", "{\"chapterId\":\"1\",\"itemList\":[],\"queryConfig\":{\"dimList\":[]}}");
        assertEquals("DATA_PREVIEW_RESULT", sent(designer).getString("dataType"));
        assertNull(child(designer, "far_preview_config"));

        // The Entity parameter lacks a member, so the preview first asks for one in
        // far_preview_config. Picking the second option, E02, and confirming sends the preview
        // with that member and designMode false.
        Host.customEvent(designer, CANVAS, "EVENT_PREVIEW", board(null));
        FormView config = child(designer, "far_preview_config");
        Host.setValue(config, "e", Host.f7(config, "e").get(1).getPkValue());
        Host.click(config, "btnok");
        assertTrue(config.isClosed());
        assertEquals("E02", member(sent(designer)));
        assertEquals(false, sent(designer).getBoolean("designMode"));
    }

    @Test
    public void searchesWithTheQueryAreaMembersOrShowsTheBoardAsItIsWithoutThem() {
        FormView designer = designer();
        // With a member present, the search reply holds the item without its stale data; with no
        // member, the item comes back with its data [1] untouched.
        Host.customEvent(designer, CANVAS, "EVENT_DOSEARCH", board("E02"));
        assertNull(sent(designer).getJSONArray("itemList").getJSONObject(0).get("data"));

        Host.customEvent(designer, CANVAS, "EVENT_DOSEARCH", board(null));
        assertEquals("[1]", sent(designer).getJSONArray("itemList").getJSONObject(0).getString("data"));
    }

    @Test
    public void recalculatesOneOrSeveralComponentsFromTheirDataset() {
        FormView designer = designer();
        // The reply echoes primaryKey and holds the recalculated chart, with totals E01=100 and
        // E02=50 from the dataset.
        Host.customEvent(designer, CANVAS, "EVENT_ITEM_REFRESH", "{\"primaryKey\":\"k1\",\"item\":" + chart("", "") + "}");
        assertEquals("k1", sent(designer).getString("primaryKey"));
        assertEquals("E01=100,E02=50", points(sent(designer).getJSONObject("data").getJSONObject("item")));

        // The second item points at dataset 0, so it comes back without data while the chart
        // beside it still gets its two points.
        Host.customEvent(designer, CANVAS, "EVENT_ITEMS_REFRESH", "{\"primaryKey\":\"k2\",\"item\":[" + chart("", "")
                + ",{\"id\":\"8\",\"type\":\"analysis_table\",\"dataset\":{\"id\":\"0\"}}]}");
        assertEquals(2, sent(designer).getJSONObject("data").getJSONArray("item").size());
        assertEquals(2, sent(designer).getJSONObject("data").getJSONArray("item").getJSONObject(0).getJSONArray("data").size());
        assertNull(sent(designer).getJSONObject("data").getJSONArray("item").getJSONObject(1).get("data"));
    }

    @Test
    public void aDashboardShowsTheSumOfItsDatasetCheckedAgainstItsRange() {
        FormView designer = designer();
        // The dashboard sums FMONEY over the dataset, 100 + 50 = 150, which lies between min 0 and
        // max 1000, so no error is set.
        Host.customEvent(designer, CANVAS, "EVENT_ITEM_REFRESH", "{\"item\":{\"id\":\"6\",\"type\":\"analysis_dashboard\",\"c\":{\"config\":{\"dashboard\":"
                + "{\"targetValueCount\":1,\"min\":0,\"max\":1000,\"aimValues\":[500]}}},\"dataset\":{\"id\":\"" + ds + "\",\"request\":{\"yAxisNumber\":\"FMONEY\"}}}}");
        JSONObject item = sent(designer).getJSONObject("data").getJSONObject("item");
        assertNull(item.get("error"));
        assertEquals("[150]", item.getString("data"));
    }

    @Test
    public void narrowsAComponentByALinkedMemberOrADrillDownWhichStopsAtALeaf() {
        FormView designer = designer();
        // Linking Entity to E02 narrows the chart to E02's single point, and the reply names the
        // event it answers.
        Host.customEvent(designer, CANVAS, "EVENT_ITEM_LINKAGE", "{\"item\":" + chart("", "\"Entity\":\"E02\"") + "}");
        JSONObject item = sent(designer).getJSONObject("data").getJSONObject("item");
        assertEquals("EVENT_ITEM_LINKAGE", sent(designer).getString("eventName"));
        assertEquals("E02=50", points(item));

        // Two children of E01, with facts 70 and 30, give the drill-down a level to reach.
        long e01 = id(Store.query("bcm_entitymembertree", new QFilter[]{new QFilter("number", "=", "E01")}).get(0));
        save("bcm_entitymembertree", "dimension", dimIds[0], "model", modelId, "number", "E011", "name", "E011", "parent", e01);
        save("bcm_entitymembertree", "dimension", dimIds[0], "model", modelId, "number", "E012", "name", "E012", "parent", e01);
        fact("E011", 70);
        fact("E012", 30);
        String drill = "{\"type\":\"next_direct\",\"dimNumber\":\"Entity\",\"seriesNumber\":\"%s\"}";
        // Drilling E01 one level down (next_direct) replaces it by its children's totals.
        Host.customEvent(designer, CANVAS, "EVENT_DRILL", "{\"primaryKey\":\"k3\",\"item\":" + chart(String.format(drill, "E01"), "") + "}");
        assertEquals("E011=70,E012=30", points(sent(designer).getJSONObject("data").getJSONObject("item")));

        // E02 has no children, so the drill stops: the chart keeps the undrilled totals and the
        // drill path is emptied.
        Host.customEvent(designer, CANVAS, "EVENT_DRILL", "{\"primaryKey\":\"k4\",\"item\":" + chart(String.format(drill, "E02"), "") + "}");
        item = sent(designer).getJSONObject("data").getJSONObject("item");
        assertEquals("E01=100,E02=50", points(item));
        assertEquals("[]", item.getJSONObject("c").getJSONObject("config").getJSONObject("dataDrillingDown").getString("path"));
    }

    @Test
    public void narrowsAChinaMapToTheMembersUnderItsRegion() {
        FormView designer = designer();
        // North gets a child, North-1, while South and West get none.
        long north = id(save("bcm_entitymembertree", "dimension", dimIds[0], "model", modelId, "number", "North", "name", "North"));
        save("bcm_entitymembertree", "dimension", dimIds[0], "model", modelId, "number", "South", "name", "South");
        save("bcm_entitymembertree", "dimension", dimIds[0], "model", modelId, "number", "West", "name", "West");
        save("bcm_entitymembertree", "dimension", dimIds[0], "model", modelId, "number", "North-1", "name", "North-1", "parent", north);
        // The map is the bar chart with its type swapped for the China map and a map key inserted
        // at the start of the request, left as %s for the region.
        String map = chart("", "").replace("\"analysis_chart_bar\"", "\"" + ModuleEnum.Analysis_CHART_CHINAMAP.getNumber() + "\"")
                .replace("\"request\":{", "\"request\":{\"map\":\"%s\",");
        Host.customEvent(designer, CANVAS, "EVENT_ITEM_REFRESH", "{\"item\":" + String.format(map, "North") + "}");
        // For North, memeberNameList holds the number of its only child in upper case; for South,
        // which has no children, the list is empty.
        assertEquals("[\"NORTH-1\"]", sent(designer).getJSONObject("data").getJSONObject("item").getJSONObject("dataset").getJSONObject("request").getString("memeberNameList"));
        Host.customEvent(designer, CANVAS, "EVENT_ITEM_REFRESH", "{\"item\":" + String.format(map, "South") + "}");
        assertEquals("[]", sent(designer).getJSONObject("data").getJSONObject("item").getJSONObject("dataset").getJSONObject("request").getString("memeberNameList"));
    }

    @Test
    public void opensTheDatasetRowsBehindAComponentOnlyWhenItNamesItsDataset() {
        FormView designer = designer();
        // An item that names no dataset only gets an error message.
        Host.customEvent(designer, CANVAS, "EVENT_DATA_JOINT_SEARCH", "{\"item\":{\"id\":\"9\"}}");
        assertEquals("error: 数据集取数id异常。", last(designer));

        // With the chart and the member E=E02, the inquiry opens fidm_previewds_inh holding a
        // multi-row preview whose first row is E02.
        Host.customEvent(designer, CANVAS, "EVENT_DATA_JOINT_SEARCH", "{\"item\":" + chart("", "") + ",\"dimMembers\":{\"E\":\"E02\"}}");
        FormView rows = child(child(designer, "fidm_previewds_inh"), "fidm_preview_multi_line");
        assertEquals("E02", rows.getModel().getValue("Entity", 0));
    }

    @Test
    public void picksMembersForAComponentOrForAParameter() {
        FormView designer = designer();
        // Shared tail of both picker events: it closes the JSON object that each caller opens with
        // its own primaryKey.
        String dim = "\"datasetId\":\"" + ds + "\",\"dim\":{\"id\":\"" + dimIds[0] + "\",\"number\":\"E\",\"isDim\":\"1\"}}";
        Host.customEvent(designer, CANVAS, "EVENT_DIM_F7", "{\"primaryKey\":\"p1\"," + dim);
        FormView picker = child(designer, "bcm_entitymembertree");
        // The entity picker lists two members; selecting the second and closing the picker returns
        // E02.
        assertEquals(2, ((kd.bos.list.BillList) picker.getControl("billlistap")).getPageData().size());
        Host.selectRows(picker, 1);
        Host.close(picker);
        assertEquals("DATA_DIM_F7_RESULT", sent(designer).getString("dataType"));
        assertEquals("E02", sent(designer).getJSONObject("data").getJSONObject("member").getString("number"));

        // Closing the parameter picker without a selection sends nothing, so the control still
        // holds the p1 reply.
        Host.customEvent(designer, CANVAS, "EVENT_DIM_PARAM_F7", "{\"primaryKey\":\"p2\"," + dim);
        Host.close(child(designer, "bcm_entitymembertree"));
        assertEquals("p1", sent(designer).getString("primaryKey"));
        // On the second try the first member is selected, and the reply carries the parameter
        // result type and p2.
        Host.customEvent(designer, CANVAS, "EVENT_DIM_PARAM_F7", "{\"primaryKey\":\"p2\"," + dim);
        picker = child(designer, "bcm_entitymembertree");
        Host.selectRows(picker, 0);
        Host.close(picker);
        assertEquals("EVENT_DIM_PARAM_F7_RESULT", sent(designer).getString("dataType"));
        assertEquals("p2", sent(designer).getString("primaryKey"));
    }

    @Test
    public void copiesComponentsUnderNewIdsKeepingTheirNestingAndHandsOutIds() {
        FormView designer = designer();
        // B comes before its parent A, yet its copy's pid must point to A's new id, so parents are
        // matched across the whole list. C's parent 9 is not among the copied items and is kept as
        // is.
        Host.customEvent(designer, CANVAS, "EVENT_COPY", "{\"itemList\":[{\"id\":\"2\",\"pid\":\"1\",\"name\":\"B\"},"
                + "{\"id\":\"1\",\"name\":\"A\"},{\"id\":\"3\",\"pid\":\"9\",\"name\":\"C\"}]}");
        com.alibaba.fastjson.JSONArray copies = sent(designer).getJSONArray("data");
        assertEquals("B_copy", copies.getJSONObject(0).getString("name"));
        assertEquals(copies.getJSONObject(1).getString("id"), copies.getJSONObject(0).getString("pid"));
        assertNotEquals("1", copies.getJSONObject(1).getString("id"));
        assertEquals("9", copies.getJSONObject(2).getString("pid"));

        // The id request replies with data that echo the component type and the primaryKey.
        Host.customEvent(designer, CANVAS, "EVENT_GETITEMID", "{\"type\":\"analysis_table\",\"primaryKey\":\"k2\"}");
        assertEquals("analysis_table", sent(designer).getJSONObject("data").getString("type"));
        assertEquals("k2", sent(designer).getString("primaryKey"));
    }

    @Test
    public void opensTheMapMappingForAPlaceAndStoresTheImageChosenForAComponent() throws Exception {
        FormView designer = designer();
        // Without a dimension and a dataset, only a tip is shown and the mapping dialog is not
        // opened.
        Host.customEvent(designer, CANVAS, "EVENT_SAVE_MAP_MAPPING", "{\"id\":\"9\",\"address\":\"china\"}");
        assertEquals("tip: 请选择位置。", last(designer));
        assertNull(child(designer, "far_map_mapping"));
        // The given mapping fills the dialog, so row 1 (E02) reads Hubei. Row 0 (E01) is set to
        // Hunan before OK, and the reply holds both places.
        Host.customEvent(designer, CANVAS, "EVENT_SAVE_MAP_MAPPING", "{\"id\":\"9\",\"address\":\"china\",\"dimNumber\":\"E\",\"datasetId\":\""
                + ds + "\",\"mapping\":{\"E02\":\"Hubei\"}}");
        FormView mapping = child(designer, "far_map_mapping");
        assertEquals("Hubei", mapping.getModel().getValue("area", 1));
        Host.setValue(mapping, "area", "Hunan", 0);
        Host.click(mapping, "btnok");
        assertEquals("DATA_SAVE_MAP_MAPPING", sent(designer).getString("dataType"));
        assertEquals(JSON.parseObject("{\"E01\":\"Hunan\",\"E02\":\"Hubei\"}"), sent(designer).getJSONObject("data"));

        // OK with no upload only shows a tip; after logo.png is uploaded, the reply carries the
        // item id and a url ending in the file name.
        Host.customEvent(designer, CANVAS, "EVENT_SELECTIMAGE", "{\"itemId\":\"9\"}");
        FormView upload = child(designer, "far_analysisupploadimage");
        Host.click(upload, "btnok");
        assertEquals("tip: 请上传图片。", last(upload));
        Host.upload(upload, "attachmentpanelap", file("logo.png"));
        Host.click(upload, "btnok");
        assertEquals("DATA_SELECTIMAGE_RESULT", sent(designer).getString("dataType"));
        assertEquals("9", sent(designer).getJSONObject("data").getString("itemId"));
        assertTrue(sent(designer).getJSONObject("data").getString("url").endsWith("logo.png"));
    }

    @Test
    public void opensALinkedThemeAnalysisInATabOrAWindow() {
        FormView designer = designer();
        long theme = id(save("far_themeanalysis", "number", "T1", "name", "Theme 1", "model", modelId));
        // An unknown theme number gives only a tip.
        Host.customEvent(designer, CANVAS, "EVENT_THEMATICANALYSIS", "{\"number\":\"T9\"}");
        assertEquals("tip: 关联的主题分析不存在或已删除，请检查数据链接是否正确。", last(designer));

        // By default the theme opens in a new main tab, found by the page id of theme id plus form
        // id; it is closed before the windowed case is tried.
        Host.customEvent(designer, CANVAS, "EVENT_THEMATICANALYSIS", "{\"number\":\"T1\"}");
        FormView view = Host.findView(theme + "far_themeanalysisview");
        assertEquals(ShowType.MainNewTabPage, view.getFormShowParameter().getOpenStyle().getShowType());
        Host.close(view);
        Host.customEvent(designer, CANVAS, "EVENT_THEMATICANALYSIS", "{\"number\":\"T1\",\"openStyle\":\"newWindows\"}");
        assertEquals(ShowType.Modal, child(designer, "far_themeanalysisview").getFormShowParameter().getOpenStyle().getShowType());
    }

    @Test
    public void setsTheParametersOfOneComponent() {
        FormView designer = designer();
        // The item's own dimension parameters open far_preview_config. E01, chosen there, returns
        // in the reply's queryConfig, under the dataType RWSULT spelling the code sends.
        Host.customEvent(designer, CANVAS, "EVENT_INDIVIDUALIZED_SETTING", "{\"primaryKey\":\"normal\",\"queryConfig\":{\"dimList\":[]},"
                + "\"item\":{\"id\":\"9\",\"type\":\"analysis_table\",\"dataset\":{\"id\":\"" + ds + "\",\"varParams\":[],\"dimParams\":["
                + "{\"id\":\"" + dimIds[0] + "\",\"number\":\"E\",\"name\":\"Entity\",\"shortNumber\":\"E\",\"entityName\":\"bcm_entitymembertree\","
                + "\"valuetype\":\"3\",\"isDim\":\"1\",\"paramtype\":\"dim\"}]}}}");
        FormView config = child(designer, "far_preview_config");
        Host.setValue(config, "e", Host.f7(config, "e").get(0).getPkValue());
        Host.click(config, "btnok");
        assertEquals("EVENT_INDIVIDUALIZED_SETTING_RWSULT", sent(designer).getString("dataType"));
        assertEquals("E01", sent(designer).getJSONObject("queryConfig").getJSONArray("dimList")
                .getJSONObject(0).getJSONObject("member").getString("number"));
    }

    @Test
    public void theAccountAndYearPickersOfTheCanvasReturnThePickedMember() {
        FormView designer = designer();
        // d runs over indexes 1 and 2 of dimIds and DIMS; in each DIMS row, column 0 gives the
        // dimension number, column 2 the picker form and column 3 the expected first member.
        for (int d = 1; d <= 2; d++) {
            Host.customEvent(designer, CANVAS, "EVENT_DIM_F7", "{\"primaryKey\":\"p1\",\"datasetId\":\"" + ds + "\",\"dim\":{\"id\":\""
                    + dimIds[d] + "\",\"number\":\"" + DIMS[d][0] + "\",\"isDim\":\"1\"}}");
            FormView picker = child(designer, DIMS[d][2]);
            Host.selectRows(picker, 0);
            Host.close(picker);
            assertEquals(DIMS[d][3], sent(designer).getJSONObject("data").getJSONObject("member").getString("number"));
        }
    }

    @Test
    public void aComponentFollowsTheFilterRowsEditedForItsDataset() {
        FormView designer = designer();
        // The filter dialog's single row, Entity = E02, comes back as datesetFilterItems. Put into
        // the chart's dataset, it makes the refresh yield only E02=50.
        Host.customEvent(designer, CANVAS, "EVENT_DS_FILTER", "{\"itemId\":\"9\",\"datasetId\":\"" + ds + "\",\"datesetFilterItems\":[]}");
        FormView filter = child(designer, "fidm_dsfilter_entry");
        Host.addEntryRow(filter, "entryentity");
        Host.setValue(filter, "number", "Entity", 0);
        Host.setValue(filter, "value", "E02", 0);
        Host.click(filter, "btnok");
        JSONObject item = JSON.parseObject(chart("", ""));
        item.getJSONObject("dataset").put("datesetFilterItems", sent(designer).getJSONObject("data").get("datesetFilterItems"));
        Host.customEvent(designer, CANVAS, "EVENT_ITEM_REFRESH", "{\"item\":" + item + "}");
        assertEquals("E02=50", points(sent(designer).getJSONObject("data").getJSONObject("item")));
    }
}
