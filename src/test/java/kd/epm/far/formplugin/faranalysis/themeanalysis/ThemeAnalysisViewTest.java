/*
 * Tests the viewer of a theme analysis. openView stores model 100 as the working model and theme
 * T0 with board 500, then opens the viewer from the theme list's preview item. Each test raises
 * events of the viewer's custom control or clicks its toolbar items. The viewer's answer is read
 * back from the data it last set on the custom control (sent), from its messages or from the
 * stored board row, so each check sees the reply to the action just before it.
 */
package kd.epm.far.formplugin.faranalysis.themeanalysis;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

public class ThemeAnalysisViewTest extends HostTestBase {

    /** Theme T0 of model 100 with one board, opened from the theme list ("item btn_preview_1"). */
    private FormView openView() {
        save("fidm_model", "id", 100L, "number", "M1", "name", "Model 1", "modeltype", DisModelTypeEnum.CM.getType(), "status", "1");
        save("far_usermemory", "modifier", 1L, "appsign", "1", "modelid", 100L);
        save("far_themeanalysis", "id", 400L, "number", "T0", "name", "Theme 0", "model", 100L);
        save("far_themeanalysisboard", "id", 500L, "number", "5", "name", "Board", "model", 100L, "themeanalysis", 400L,
                "sequence", 1, "viewdata", "{\"queryConfig\":{\"dimList\":[]},\"itemList\":[]}");
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("far_themeanalysis");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        FormView home = Host.open("fidm_apphome", null);
        FormView list = Host.open(param, home);
        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_preview_1");
        // The preview opens as a tab of the home, so the viewer is looked up among the home's
        // children; get throws if it never opened.
        return home.getChildren().values().stream().filter(c -> "far_themeanalysisview".equals(c.getEntityId())).findFirst().get();
    }

    private static JSONObject sent(FormView view) {
        // The data last handed to the custom control, turned into JSON; its dataType names the
        // kind of reply, such as DATA_THEME_INIT.
        return (JSONObject) JSON.toJSON(((CustomControl) view.getControl("customcontrolap")).getData());
    }

    @Test
    public void showsTheThemePreviewsFullScreenAndRefreshes() {
        FormView view = openView();
        assertEquals("DATA_THEME_INIT", sent(view).getString("dataType"));
        // The first data sent carries the theme's board, so the board's name appears in it.
        assertTrue(sent(view).toJSONString().contains("Board"));

        Host.itemClick(view, "btn_preview");
        // Each toolbar item replaces the data with its own type: DATA_PREVIEW, then
        // DATA_FULLSCREEN.
        assertEquals("DATA_PREVIEW", sent(view).getString("dataType"));
        Host.itemClick(view, "btn_allscreen");
        assertEquals("DATA_FULLSCREEN", sent(view).getString("dataType"));

        // With the theme gone from the store, refreshing finds nothing to show and reports an
        // error.
        Store.delete("far_themeanalysis", 400L);
        Host.itemClick(view, "btn_refresh");
        assertEquals("error: 预览数据为空。", view.getMessages().get(view.getMessages().size() - 1));
    }

    @Test
    public void savesTheQueryDimensionsOfABoard() {
        FormView view = openView();
        // selectId 500 names the board; the event's queryConfig, with one dimension of short
        // number E, is written into that board's viewdata.
        Host.customEvent(view, "customcontrolap", "EVENT_ITEM_REFRESHANDSAVE",
                "{\"selectId\":\"500\",\"queryConfig\":{\"dimList\":[{\"shortNumber\":\"E\"}]}}");
        String viewData = Store.loadSingle("far_themeanalysisboard", 500L).getString("viewdata");
        assertEquals("E", JSON.parseObject(viewData).getJSONObject("queryConfig").getJSONArray("dimList").getJSONObject(0)
                .getString("shortNumber"));
    }

    @Test
    public void savesTheMemberPickedAsTheBoardsDefault() {
        FormView view = openView();
        // The dimension's membermodel names the form that lists its members, which is the picker
        // that pick looks for; the dimension's id is assigned when it is saved.
        long dim = DynamicObject.toLong(save("bcm_dimension", "model", 100L, "number", "Entity", "name", "Entity", "shortnumber", "E",
                "membermodel", "bcm_entitymembertree", "dseq", 0).getPkValue());
        // Two members of the dimension; the test expects row 1 of the picker to be E02.
        save("bcm_entitymembertree", "model", 100L, "dimension", dim, "number", "E01", "name", "Unit 1");
        save("bcm_entitymembertree", "model", 100L, "dimension", dim, "number", "E02", "name", "Unit 2");
        // pageId 500 names the board, and the dim block names the dimension by id and by short
        // number E, which is the key of the board's defaults.
        String pick = "{\"primaryKey\":\"p1\",\"pageId\":\"500\",\"dim\":{\"id\":\"" + dim + "\",\"number\":\"Entity\",\"shortNumber\":\"E\",\"isDim\":\"1\"}}";
        // a dimension without a default on the board keeps none
        pick(view, pick, 1);
        assertEquals(null, Store.loadSingle("far_themeanalysisboard", 500L).getString("defaultparam"));

        DynamicObject board = Store.loadSingle("far_themeanalysisboard", 500L);
        // A default of E01 for E gives the board a default for this dimension, so the next pick
        // replaces it.
        board.set("defaultparam", "{\"E\":{\"number\":\"E01\"}}");
        Store.save(board);
        pick(view, pick, 1);

        // The picked E02 is sent back to the canvas and stored as E's new default, with the
        // member's name, Unit 2.
        assertEquals("E02", sent(view).getJSONObject("data").getJSONObject("member").getString("number"));
        String defaults = Store.loadSingle("far_themeanalysisboard", 500L).getString("defaultparam");
        assertEquals("Unit 2", JSON.parseObject(defaults).getJSONObject("E").getString("name"));
    }

    @Test
    public void aDataLinkOpensTheLinkedThemeInANewWindowOnlyOnce() {
        FormView view = openView();
        // T1 is the target of the data link, which names it by number.
        save("far_themeanalysis", "id", 401L, "number", "T1", "name", "Theme 1", "model", 100L);
        // A link with openStyle newWindows opens T1 in another viewer, which is a child of this
        // viewer.
        Host.customEvent(view, "customcontrolap", "EVENT_THEMATICANALYSIS", "{\"number\":\"T1\",\"openStyle\":\"newWindows\"}");
        FormView linked = view.getChildren().values().stream().filter(c -> "far_themeanalysisview".equals(c.getEntityId())).findFirst().get();
        // From that linked viewer, the same link is refused with a tip that a new window does not
        // yet support repeated data links.
        Host.customEvent(linked, "customcontrolap", "EVENT_THEMATICANALYSIS", "{\"number\":\"T1\",\"openStyle\":\"newWindows\"}");
        assertEquals("tip: 新窗口下暂不支持多次数据链接。", linked.getMessages().get(linked.getMessages().size() - 1));
    }

    /** The canvas asks for a member of a dimension; the user picks row N in the member picker. */
    private static void pick(FormView view, String event, int row) {
        // The F7 event opens the member picker under the viewer.
        Host.customEvent(view, "customcontrolap", "EVENT_DIM_F7", event);
        FormView picker = view.getChildren().values().stream().filter(c -> "bcm_entitymembertree".equals(c.getEntityId())).findFirst().get();
        Host.selectRows(picker, row);
        // Closing the picker hands the selected row back to the viewer.
        Host.close(picker);
    }
}
