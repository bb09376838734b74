/*
 * Tests the CSV data source list (far_csv_baseinfo) and its category tree, hosted in a
 * fidm_apphome page. Helpers seed model M1 with a root category and record it as the user's
 * working model. They then add categories, whose longnumber joins the ancestor numbers with "!",
 * and sources linked through csvcategory. The tests drive the list with Host clicks, tree events
 * and confirmations, then check the rows shown, the stored entities and the last message. The
 * modelId and root fields are set only by model(), so every test calls it first.
 */
package kd.epm.far.formplugin.common.dataset;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

/** The list of CSV data sources (far_csv_baseinfo) with its category tree, and the category editor. */
public class DataSetCSVListTest extends HostTestBase {

    /**
     * Id of the seeded model M1; it stays 0 until model() runs.
     */
    private long modelId;

    /**
     * Id of the root category, which is the parent of the top-level categories.
     */
    private long root;

    /** The CSV source list of model M1 (the user's working model), as `list far_csv_baseinfo app=epm`. */
    private FormView openList() {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("far_csv_baseinfo");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The list opens as a new main tab in the apphome page's _submaintab_ container.
        param.getOpenStyle().setTargetKey("_submaintab_");
        return Host.open(param, Host.open("fidm_apphome", null));
    }

    private void model() {
        modelId = id(save("fidm_model", "number", "M1", "name", "Model 1", "modeltype", DisModelTypeEnum.CM.getType(), "status", "1"));
        // This usermemory row ties modifier 1 and appsign "1" to M1. The tests expect the list to
        // open on M1's sources without choosing a model.
        save("far_usermemory", "modifier", 1L, "appsign", "1", "modelid", modelId);
        // The root has longnumber "root" and sequence 0. Children are numbered by hand from it,
        // for example "root!C1".
        root = id(save("far_csv_category", "number", "root", "name", "root", "model", modelId, "longnumber", "root", "sequence", 0));
    }

    static long id(DynamicObject row) {
        return DynamicObject.toLong(row.getPkValue());
    }

    /**
     * The caller passes longNumber and sequence explicitly; nothing here derives them from the
     * parent.
     */
    private long category(String number, long parent, String longNumber, int sequence) {
        return id(save("far_csv_category", "number", number, "name", number, "model", modelId, "parent", parent,
                "longnumber", longNumber, "sequence", sequence));
    }

    /**
     * Pass 0L as the category for a source with no category. Status "1" marks the source enabled
     * and "0" disabled, as the enable test shows.
     */
    private long source(String number, long category, String status) {
        return id(save("far_csv_baseinfo", "number", number, "name", number, "model", modelId, "csvcategory", category, "status", status));
    }

    private static List<String> shown(FormView list) {
        // Numbers of the rows on the list's current page, in display order.
        return ((BillList) list.getControl("billlistap")).getPageData().stream()
                .map(r -> r.getString("number")).collect(Collectors.toList());
    }

    private static List<String> numbers(String entity) {
        return Store.query(entity, null).stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    static String last(FormView view) {
        // Precondition: the view holds at least one message, otherwise get(-1) throws.
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    static FormView child(FormView view, String formId) {
        // Returns the first open child form of the entity, or null. Skipping closed forms keeps a
        // saved and closed editor from being found again.
        return view.getChildren().values().stream().filter(c -> formId.equals(c.getEntityId()) && !c.isClosed())
                .findFirst().orElse(null);
    }

    @Test
    public void browsesTheModelsSourcesByCategoryWithOrWithoutSubCategoriesAndByModel() {
        model();
        long c1 = category("C1", root, "root!C1", 1);
        long c11 = category("C11", c1, "root!C1!C11", 1);
        source("S0", 0L, "1");
        source("SR", root, "1");
        source("S1", c1, "1");
        source("S11", c11, "1");
        long m2 = id(save("fidm_model", "number", "M2", "name", "Model 2", "modeltype", DisModelTypeEnum.CM.getType(), "status", "1"));
        save("far_csv_baseinfo", "number", "SX", "model", m2, "csvcategory", 0L);

        FormView list = openList();
        // On open, the list shows S0 (no category) and SR (root). S1 and S11 sit in sub-categories
        // and SX belongs to M2, so none of them appears.
        assertEquals("[S0, SR]", shown(list).toString());

        Host.treeNodeClick(list, "treeviewap", String.valueOf(c1));
        assertEquals("[S1]", shown(list).toString());
        // With treecheckbox on, clicking C1 again also takes in the sources of its sub-categories,
        // adding S11 from root!C1!C11.
        Host.setValue(list, "treecheckbox", true);
        Host.treeNodeClick(list, "treeviewap", String.valueOf(c1));
        assertEquals("[S1, S11]", shown(list).toString());

        // Switching dmmodel to M2 shows SX, and the tree holds a single node because no categories
        // were saved for M2.
        Host.setValue(list, "dmmodel", m2);
        assertEquals("[SX]", shown(list).toString());
        assertEquals(1, ((TreeView) list.getControl("treeviewap")).getNodes().size());
    }

    @Test
    public void addsAndRenamesCategoriesUnderTheFocusedOne() {
        model();
        long c1 = category("C1", root, "root!C1", 1);
        FormView list = openList();

        Host.treeNodeClick(list, "treeviewap", String.valueOf(c1));
        Host.click(list, "category_addnew");
        FormView edit = child(list, "far_csv_category");
        Host.setValue(edit, "number", "C1");
        Host.setValue(edit, "name", "Again");
        // The first save is refused because the number "C1" already exists. The second is refused
        // by the character rule on the leading underscore. Only "C12" saves, and that closes the
        // editor.
        Host.invokeOperation(edit, "save");
        assertEquals("tip: 编码已存在。", last(edit));
        Host.setValue(edit, "number", "_C12");
        Host.invokeOperation(edit, "save");
        assertTrue(last(edit).startsWith("tip: 编码只可包含半角数字"));
        Host.setValue(edit, "number", "C12");
        Host.invokeOperation(edit, "save");

        assertTrue(edit.isClosed());
        DynamicObject added = Store.query("far_csv_category", null).stream().filter(r -> "C12".equals(r.getString("number"))).findFirst().get();
        // The category added under the focused C1 gets the longnumber root!C1!C12 and sequence 1,
        // as C1's first child.
        assertEquals("root!C1!C12", added.getString("longnumber"));
        assertEquals(1, added.getInt("sequence"));

        Host.treeNodeClick(list, "treeviewap", String.valueOf(id(added)));
        Host.click(list, "category_modify");
        edit = child(list, "far_csv_category");
        // In modify mode the number is disabled, so only the name changes, and the tree node shows
        // the new name after the save.
        assertEquals(Boolean.FALSE, edit.getEnabled().get("number"));
        Host.setValue(edit, "name", "Renamed");
        Host.invokeOperation(edit, "save");
        assertEquals("Renamed", ((TreeView) list.getControl("treeviewap")).getNode(String.valueOf(id(added))).getText());
    }

    @Test
    public void movesCategoriesAmongTheirSiblingsAndDeletesThemWithTheirSubCategories() {
        model();
        long c1 = category("C1", root, "root!C1", 1);
        long c2 = category("C2", root, "root!C2", 2);
        category("C11", c1, "root!C1!C11", 1);
        FormView list = openList();

        // No node has been clicked yet, so delete targets the root and is refused.
        Host.click(list, "category_delete");
        assertEquals("tip: 根节点不允许删除。", last(list));

        Host.treeNodeClick(list, "treeviewap", String.valueOf(c2));
        // Moving C2 up swaps its sequence with C1's, giving C2 1 and C1 2. A second move of the
        // now-first C2 is refused with the top-of-parent tip.
        Host.click(list, "category_up");
        assertEquals(1, Store.loadSingle("far_csv_category", c2).getInt("sequence"));
        assertEquals(2, Store.loadSingle("far_csv_category", c1).getInt("sequence"));
        Host.click(list, "category_up");
        assertEquals("tip: 该分类已是当前父节点的最顶层，不能上移。", last(list));

        Host.treeNodeClick(list, "treeviewap", String.valueOf(c1));
        Host.click(list, "category_delete");
        // Confirming deletes C1 together with C11, leaving root and C2. The test expects three
        // operation log rows by this point.
        Host.confirm(list, true);
        assertEquals("[root, C2]", numbers("far_csv_category").toString());
        assertEquals(3, Store.query("bos_operationlog", null).size());
    }

    @Test
    public void deletesACategoryButNotTheSiblingWhoseNumberStartsWithItsNumber() {
        model();
        long c1 = category("C1", root, "root!C1", 1);
        category("C11", c1, "root!C1!C11", 1);
        // C10's longnumber "root!C10" begins with "root!C1", but C10 is a sibling. Deleting C1
        // must remove only C1 and C11.
        category("C10", root, "root!C10", 2);
        FormView list = openList();

        Host.treeNodeClick(list, "treeviewap", String.valueOf(c1));
        Host.click(list, "category_delete");
        Host.confirm(list, true);
        assertEquals("[root, C10]", numbers("far_csv_category").toString());
    }

    @Test
    public void opensANewSourceInTheFocusedCategoryAndAStoredOneForEdit() {
        model();
        long c1 = category("C1", root, "root!C1", 1);
        long s1 = source("S1", c1, "1");
        FormView list = openList();

        Host.treeNodeClick(list, "treeviewap", String.valueOf(c1));
        Host.itemClick(list, "addnew");
        FormView added = child(list, "far_csv_info");
        // A new source opens in ADDNEW status, carries the focused category id as
        // currentcategoryid and hides download.
        assertEquals(OperationStatus.ADDNEW, added.getFormShowParameter().getStatus());
        assertEquals(String.valueOf(c1), added.getFormShowParameter().getCustomParam("currentcategoryid"));
        assertEquals(Boolean.FALSE, added.getVisible().get("download"));
        Host.close(added);

        // The number hyperlink of row 0 opens the stored S1, passing its id as csvinfoid. The
        // number is disabled and uploadfile is hidden.
        Host.hyperLink(list, 0, "number");
        FormView edit = child(list, "far_csv_info");
        assertEquals(s1, (long) edit.getFormShowParameter().getCustomParam("csvinfoid"));
        assertEquals("S1", edit.getModel().getValue("number"));
        assertEquals(Boolean.FALSE, edit.getEnabled().get("number"));
        assertEquals(Boolean.FALSE, edit.getVisible().get("uploadfile"));
    }

    @Test
    public void enablesDisablesAndDeletesSourcesWithTheirRows() {
        model();
        long s1 = source("S1", 0L, "0");
        long s2 = source("S2", 0L, "0");
        save("far_csv_entity", "csvinfo", s1, "textfield", "a");
        save("far_csv_entity", "csvinfo", s2, "textfield", "b");
        // This far_csv_entity row points at an id of no stored source. Delete must leave it alone
        // while it removes the rows of S1 and S2.
        save("far_csv_entity", "csvinfo", 999L, "textfield", "other");
        FormView list = openList();

        // Enable with nothing selected gives the select-data tip. With row 0 selected, only S1
        // turns to status "1".
        Host.itemClick(list, "enable");
        assertEquals("tip: 请选择要操作的数据。", last(list));
        Host.selectRows(list, 0);
        Host.itemClick(list, "enable");
        assertEquals("success: 启用成功。", last(list));
        assertEquals("1", Store.loadSingle("far_csv_baseinfo", s1).getString("status"));
        assertEquals("0", Store.loadSingle("far_csv_baseinfo", s2).getString("status"));

        Host.selectRows(list, 0, 1);
        // Deleting both selected rows removes the two sources and their entity rows "a" and "b",
        // which empties the list and leaves only "other".
        Host.itemClick(list, "delete");
        Host.confirm(list, true);
        assertEquals("success: 成功删除2条数据。", last(list));
        assertNull(Store.loadSingle("far_csv_baseinfo", s1));
        assertTrue(shown(list).isEmpty());
        assertEquals("[other]", Store.query("far_csv_entity", null).stream().map(r -> r.getString("textfield"))
                .collect(Collectors.toList()).toString());
    }
}
