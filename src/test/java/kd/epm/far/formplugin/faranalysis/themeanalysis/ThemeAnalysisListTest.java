/*
 * Exercises the theme-analysis list of the working model through the in-memory host. Each test
 * saves the rows it needs with save, opens the list from the app home with openList and acts on it
 * with Host calls. It then checks the list's current page (shown), the stored rows (stored) or the
 * newest message (last). Dialogs the list opens, such as the theme form or the copy form, are
 * children of the list. The layout editor and the viewer open as tabs of the home form, so child
 * is given the parent where each test expects the form.
 */
package kd.epm.far.formplugin.faranalysis.themeanalysis;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

public class ThemeAnalysisListTest extends HostTestBase {

    /**
     * The app home that openList opens; the layout editor and the viewer are found among its
     * children, so it is usable only after openList has run.
     */
    private FormView home;

    /** The theme analyses of model 100 (the user's working model), as "list far_themeanalysis app=epm" shows them. */
    private FormView openList() {
        save("fidm_model", "id", 100L, "number", "M1", "name", "Model 1", "modeltype", DisModelTypeEnum.CM.getType(), "status", "1");
        // Marks model 100 as the remembered model of modifier 1, so the list opens on model 100
        // and a theme of model 101 stays off it until the model field changes, as the first test
        // checks.
        save("far_usermemory", "modifier", 1L, "appsign", "1", "modelid", 100L);
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("far_themeanalysis");
        param.setAppId("epm");
        // Opened as a new tab in the home's _submaintab_ area, the same way Console opens a list.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        // The home has no parent and the list opens under it, so forms opened as tabs end up as
        // the home's children.
        home = Host.open("fidm_apphome", null);
        return Host.open(param, home);
    }

    private static void theme(long id, String number, long model) {
        // The number doubles as the name, so a search text can match either field; "1" matches T1
        // only.
        save("far_themeanalysis", "id", id, "number", number, "name", number, "model", model);
    }

    private static List<String> shown(FormView list) {
        // Numbers of the rows on the list control's current page, in the order the list shows
        // them.
        return ((BillList) list.getControl("billlistap")).getPageData().stream().map(r -> r.getString("number"))
                .collect(Collectors.toList());
    }

    private static List<String> stored(String entity, String field) {
        // Sorted so that a check does not depend on storage order; the copy test, for example,
        // expects the names [Again, T0, T0_copy].
        return Store.query(entity, null).stream().map(r -> r.getString(field)).sorted().collect(Collectors.toList());
    }

    private static String last(FormView view) {
        // The newest message, written as kind and text, such as "tip: ..."; with no messages at
        // all, get(-1) throws.
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    private static FormView child(FormView view, String formId) {
        // The first child with that form id that is still open, or null; skipping closed children
        // lets a test close a viewer and then check that a new one opened.
        return view.getChildren().values().stream().filter(c -> formId.equals(c.getEntityId()) && !c.isClosed())
                .findFirst().orElse(null);
    }

    @Test
    public void listsTheModelsThemesAndSearchesByNumberOrName() {
        theme(400L, "T0", 100L);
        theme(401L, "T1", 100L);
        theme(402L, "T2", 101L);
        FormView list = openList();
        // T2 belongs to model 101, so only model 100's themes are listed.
        assertEquals("[T0, T1]", shown(list).toString());

        // Searching "1" keeps T1 alone, and an empty text brings both rows back.
        Host.search(list, "searchap", "1");
        assertEquals("[T1]", shown(list).toString());
        Host.search(list, "searchap", "");
        assertEquals("[T0, T1]", shown(list).toString());

        save("fidm_model", "id", 101L, "number", "M2", "name", "Model 2", "modeltype", DisModelTypeEnum.CM.getType(), "status", "1");
        // Switching the list's model field to 101 lists only that model's theme.
        Host.setValue(list, "model", 101L);
        assertEquals("[T2]", shown(list).toString());
    }

    @Test
    public void createsAThemeWithABoardPerPickedTemplate() {
        // A catalog and a template of model 100 give the template picker its row 0.
        save("fidm_tmplcatalog", "id", 200L, "number", "root", "name", "root", "model", 100L, "catalogtype", "1");
        save("fidm_template", "id", 300L, "number", "B0", "name", "Board 0", "model", 100L, "templatecatalog", 200L, "status", "1");
        FormView list = openList();
        // Add opens the theme form as a child of the list.
        Host.itemClick(list, "btn_addnew");
        FormView theme = child(list, "far_themeanalysis");
        // The theme form's add button opens the template picker under the theme form.
        Host.itemClick(theme, "btn_add");
        FormView picker = child(theme, "fidm_template");
        // Picking row 0 and closing the picker hands the choice back, and it becomes one board row
        // named after the template.
        Host.selectRows(picker, 0);
        Host.close(picker);
        assertEquals("Board 0", theme.getModel().getEntryEntity("board_list").get(0).getString("boardname"));

        // The number "_T" is refused, so no theme is stored.
        Host.setValue(theme, "number", "_T");
        Host.click(theme, "btn_save");
        assertEquals(0, Store.query("far_themeanalysis", null).size());

        Host.setValue(theme, "number", "T9");
        Host.setValue(theme, "name", "Theme 9");
        // A valid save stores the theme and its board, which points to that theme. It also writes
        // a publish log whose path is the theme name, and reports success on the list, which then
        // shows T9.
        Host.click(theme, "btn_save");
        DynamicObject saved = Store.query("far_themeanalysis", null).get(0);
        DynamicObject board = Store.query("far_themeanalysisboard", null).get(0);
        assertEquals("T9", saved.getString("number"));
        assertEquals(saved.getPkValue(), board.getDynamicObject("themeanalysis").getPkValue());
        assertEquals("[Theme 9]", stored("far_analysispublishlog", "path").toString());
        assertEquals("success: 保存成功。", last(list));
        assertEquals("[T9]", shown(list).toString());
    }

    @Test
    public void deletesAThemeUnlessAHomeCardShowsIt() {
        theme(400L, "T0", 100L);
        theme(401L, "T1", 100L);
        // Card 700, of type thematicanalysis, refers to theme 401 (T1), and a
        // bos_mainpagecardconfig row uses card 700; together these block T1's deletion.
        save("far_moduleandcard", "card", 700L, "cardtype", "thematicanalysis", "thematicanalysis", 401L);
        save("bos_mainpagecardconfig", "cardid", 700L);
        FormView list = openList();
        // Delete with no row selected only gives a tip.
        Host.itemClick(list, "btn_delete");
        assertEquals("tip: 请选择要删除的数据。", last(list));

        // Row 1 is T1 in the list order [T0, T1]; after the confirm, its deletion is refused
        // because the card refers to it.
        Host.selectRows(list, 1);
        Host.itemClick(list, "btn_delete");
        Host.confirm(list, true);
        assertEquals("tip: 首页组件卡片关系”的字段“主题分析”引用了主题分析【T1】，不能被删除。", last(list));

        // No card refers to T0, so it is deleted and only T1 remains.
        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_delete");
        Host.confirm(list, true);
        assertEquals("[T1]", shown(list).toString());
    }

    @Test
    public void copiesAThemeWithItsBoardsAndAsksForANumberOnAClash() {
        theme(400L, "T0", 100L);
        // T0 has one board, so a copy that takes its boards leaves two board rows.
        save("far_themeanalysisboard", "name", "B", "model", 100L, "themeanalysis", 400L, "sequence", 1, "viewdata", "{}");
        FormView list = openList();
        Host.selectRows(list, 0);
        // With no clash, the copy is made at once as T0_copy, without a dialog.
        Host.itemClick(list, "btn_copy_1");
        assertEquals("[T0, T0_copy]", shown(list).toString());
        assertEquals(2, Store.query("far_themeanalysisboard", null).size());

        Host.selectRows(list, 0);
        // A second copy of T0 would clash with T0_copy, so a confirm comes first and then the
        // far_theme_copy form asks for a number and a name.
        Host.itemClick(list, "btn_copy_1");
        Host.confirm(list, true);
        FormView copy = child(list, "far_theme_copy");
        Host.setValue(copy, "number", "T0_copy");
        Host.setValue(copy, "name", "Again");
        // The typed T0_copy is refused because the message allows only digits, letters, dots and
        // hyphens. T0.c is then accepted and stored with the name Again.
        Host.click(copy, "btnok");
        assertEquals("tip: 编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。", last(copy));
        Host.setValue(copy, "number", "T0.c");
        Host.click(copy, "btnok");
        assertEquals("[Again, T0, T0_copy]", stored("far_themeanalysis", "name").toString());
        // The success message goes to the list, not to the copy form.
        assertEquals("success: 复制成功。", last(list));
    }

    @Test
    public void opensTheLayoutEditorAndTheViewerInTabs() {
        theme(400L, "T0", 100L);
        FormView list = openList();
        // Edit with no row selected only gives a tip.
        Host.itemClick(list, "btn_edit_item");
        assertEquals("tip: 请选择一条需要编辑的数据。", last(list));

        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_edit_item");
        // The layout editor opens as a tab of the home with the theme id as themeAnalysisId; the
        // cast makes assertEquals compare objects, so the parameter must be a Long equal to 400.
        assertEquals((Object) 400L, child(home, "far_themeanalysislayout").getFormShowParameter().getCustomParam("themeAnalysisId"));
        Host.itemClick(list, "btn_preview_1");
        assertNotNull(child(home, "far_themeanalysisview"));
        // Closing the preview first means the next check can only pass if clicking the number
        // opens a new viewer.
        Host.close(child(home, "far_themeanalysisview"));
        Host.hyperLink(list, 0, "number");
        assertNotNull(child(home, "far_themeanalysisview"));
        // The viewer opened by the hyperlink is a tab of the home, not a child of the list.
        assertNull(child(list, "far_themeanalysisview"));
    }

    @Test
    public void theLayoutEditorSavesTheBoardsOfTheTheme() {
        theme(400L, "T0", 100L);
        // Board 500 belongs to theme 400, and its viewdata holds an empty dimension list and an
        // empty item list.
        save("far_themeanalysisboard", "id", 500L, "number", "5", "name", "Board", "model", 100L, "themeanalysis", 400L, "sequence", 1,
                "viewdata", "{\"queryConfig\":{\"dimList\":[]},\"itemList\":[]}");
        FormView list = openList();
        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_edit_item");
        // The save event names theme 400 and page 500 as Sales. The check expects one stored board
        // named Sales, so board 500 is renamed rather than a second board being added.
        Host.customEvent(child(home, "far_themeanalysislayout"), "customcontrolap", "EVENT_THEME_SAVE", "{\"pageConfig\":{},\"theme\":"
                + "{\"id\":\"400\",\"pageList\":[{\"id\":\"500\",\"name\":\"Sales\",\"data_init\":{\"itemList\":[]}}]}}");
        assertEquals("[Sales]", stored("far_themeanalysisboard", "name").toString());
    }
}
