/*
 * Drives the dataset list of model M1 through the host harness by clicking its buttons and tree.
 * It covers browsing by category, import and export, enabling, disabling and deleting datasets,
 * category maintenance, moving datasets, and the editors that the new, info, copy, preview and
 * query buttons open. Every test calls model() before openList(), because the helpers read modelId
 * and root and the user-memory row selects M1. Fixtures are written straight to the store, and
 * outcomes are read back from the store, the list's page data, its child views and its last
 * message.
 */
package kd.epm.far.formplugin.common.dataset;

import kd.epm.far.business.common.enums.DataSrcTypeEnum;

import kd.epm.far.common.common.enums.ApplicationTypeEnum;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.formplugin.HostTestBase;

public class DatasetListTest extends HostTestBase {

    /**
     * Holds import files and downloaded exports, and is emptied after every test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by model(), and stays 0 until model() runs; category(), dataset() and sourced() all
     * write it into their rows.
     */
    private long modelId;

    /**
     * Id of the "root" category that model() saves. Other categories hang below it, and new or
     * imported datasets land in it.
     */
    private long root;

    /** The dataset list of model M1 (the user's working model), with its root category. */
    private FormView openList() {
        // The list is opened as a main-tab page inside an app home view, so it has a parent like
        // in normal use. Its own dialogs become its children, which is where child() looks for
        // them.
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("fidm_dataset");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        return Host.open(param, Host.open("fidm_apphome", null));
    }

    private void model() {
        modelId = id(save("fidm_model", "number", "M1", "name", "Model 1", "modeltype", DisModelTypeEnum.CM.getType(), "status", "1"));
        // The user-memory row for modifier 1 and appsign "1" points at modelId, which is what
        // makes M1 the working model the list opens on.
        save("far_usermemory", "modifier", 1L, "appsign", "1", "modelid", modelId);
        // The root has longnumber "root" and sequence 0. Subcategories extend the path with "!",
        // for example "root!C1!C11", and category() expects that form.
        root = id(save("far_datasetcategory", "number", "root", "name", "root", "model", modelId, "longnumber", "root", "sequence", 0));
    }

    private static long id(DynamicObject row) {
        return DynamicObject.toLong(row.getPkValue());
    }

    /**
     * The helper does not derive longNumber from the parent, so the caller must pass a path that
     * matches it. Sequence orders siblings, and the up button swaps these values.
     */
    private long category(String number, long parent, String longNumber, int sequence) {
        return id(save("far_datasetcategory", "number", number, "name", number, "model", modelId, "parent", parent,
                "longnumber", longNumber, "sequence", sequence));
    }

    /**
     * Saves an enabled or disabled plain dataset of type "1" in M1. A category of 0L leaves it
     * with no category, which the root view still lists (D0 below).
     */
    private long dataset(String number, long category, String status) {
        return id(save("fidm_dataset", "number", number, "name", number, "discmodel", modelId, "type", "1", "scope", "1",
                "status", status, "category", category));
    }

    /**
     * Returns only the numbers of the current page, in list order. Tests that depend on a row
     * index look it up here first.
     */
    private static List<String> shown(FormView list) {
        return ((BillList) list.getControl("billlistap")).getPageData().stream()
                .map(r -> r.getString("number")).collect(Collectors.toList());
    }

    /**
     * Fails with an index error if the view has no messages, so it is only called after an action
     * that reports.
     */
    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    /**
     * Closed children are skipped, so a dialog opened again after closing is found instead of the
     * old one. Returns null when no open child of that form exists.
     */
    private static FormView child(FormView view, String formId) {
        return view.getChildren().values().stream().filter(c -> formId.equals(c.getEntityId()) && !c.isClosed())
                .findFirst().orElse(null);
    }

    @Test
    public void browsesTheModelsDatasetsByCategoryWithOrWithoutSubCategories() {
        model();
        long c1 = category("C1", root, "root!C1", 1);
        long c11 = category("C11", c1, "root!C1!C11", 1);
        // D0 has no category yet appears in the root view. DX belongs to another model (modelId +
        // 100) and must never be listed.
        dataset("D0", 0L, "1");
        dataset("DR", root, "1");
        dataset("D1", c1, "1");
        dataset("D11", c11, "1");
        save("fidm_dataset", "number", "DX", "discmodel", modelId + 100, "type", "1", "scope", "1", "category", 0L);

        FormView list = openList();
        // With nothing clicked the list shows the root category without subcategories, which gives
        // only D0 and DR.
        assertEquals("[D0, DR]", shown(list).toString());

        // Clicking C1 with subcategories off lists only C1's own dataset.
        Host.treeNodeClick(list, "treeview_group", String.valueOf(c1));
        assertEquals("[D1]", shown(list).toString());

        // Turning on the subcategory checkbox only takes effect on the next node click, which here
        // adds D11 from C11.
        Host.setValue(list, "treecheckbox", "true");
        Host.treeNodeClick(list, "treeview_group", String.valueOf(c1));
        assertEquals("[D1, D11]", shown(list).toString());

        // a component dataset reads by the dimensions of its source model: all of them are its index
        sourced("DC", "2", "1", "COMPONENT", 0L);
        // Clicking root again reloads the page so that DC appears. Its creator.number column
        // carries "Entity", the only dimension sourced() saves for its source model.
        Host.treeNodeClick(list, "treeview_group", String.valueOf(root));
        assertEquals("Entity", ((BillList) list.getControl("billlistap")).getPageData().stream()
                .filter(r -> "DC".equals(r.getString("number"))).findFirst().get().getString("creator.number"));
    }

    @Test
    public void importsMultiValuedDatasetsFromTheListAndShowsThemAfterwards() throws IOException {
        model();
        FormView list = openList();

        Host.itemClick(list, "btn_import");
        FormView type = child(list, "far_dataset_import");
        // Import type "2" leads on to the multi-valued import start form, which reads a JSON file
        // here.
        Host.setValue(type, "type", "2");
        Host.click(type, "btnok");
        FormView start = child(list, "fidm_importstart");
        File file = folder.newFile();
        // Two records: M01 has one formula and is imported; M02 has an empty formula list and is
        // reported as a failure on row 2.
        Files.write(file.toPath(), ("[{\"number\":\"M01\",\"name\":\"Ratio\",\"entryentity\":[{\"formulanumber\":\"F1\","
                + "\"formulaname\":\"F1\",\"formulatext\":\"[D1]/[D2]\",\"formulatype\":\"1\"}]},"
                + "{\"number\":\"M02\",\"name\":\"Empty\",\"entryentity\":[]}]").getBytes(StandardCharsets.UTF_8));
        Host.setValue(start, "file", file.getPath());
        Host.click(start, "btnok");
        Host.close(start);

        // Messages are read from the start form after it closes; the summary counts one import and
        // one failure and names the failing row.
        assertEquals("[message: imported 1, failed 1, error: row 2: 公式不能为空。]", start.getMessages().toString());
        assertEquals("[M01]", shown(list).toString());
        // The file gives no category, so the import places the dataset in the root category.
        assertEquals(root, Store.query("fidm_dataset", null).get(0).getLong("category"));
        DynamicObject formula = Store.query("fidm_dataset_multivalue", null).get(0);
        assertEquals("[D1]/[D2]", formula.getString("formulatext"));
        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_preview");
        // Preview passes the id of the selected dataset, which equals the dataset that owns the
        // imported formula.
        assertEquals((Object) formula.getLong("dataset"), child(list, "fidm_previewds_inh").getFormShowParameter().getCustomParam("dataset_id"));
    }

    @Test
    public void enablesAndDisablesTheSelectedDatasets() {
        model();
        dataset("D1", 0L, "1");
        dataset("D2", 0L, "1");
        FormView list = openList();

        // With no row selected, disabling only shows a tip and changes no status.
        Host.itemClick(list, "btn_disable");
        assertEquals("tip: 请选择具体行。", last(list));

        // Row index 1 is D2, so only D2 turns to status "0" and exactly one operation-log record
        // is written.
        Host.selectRows(list, 1);
        Host.itemClick(list, "btn_disable");

        assertEquals("success: 禁用成功。", last(list));
        List<String> status = Store.query("fidm_dataset", null).stream().map(r -> r.getString("number") + "=" + r.getString("status"))
                .collect(Collectors.toList());
        assertEquals("[D1=1, D2=0]", status.toString());
        assertEquals(1, Store.query("bos_operationlog", null).size());
    }

    @Test
    public void deletesOnlyDisabledDatasetsThatNothingUsesAfterTheConfirm() {
        model();
        dataset("D1", 0L, "1");
        long d2 = dataset("D2", 0L, "0");
        long d3 = dataset("D3", 0L, "0");
        // MV (type "3") points through its formula row at D3's source record, which makes D3
        // "used".
        long multi = id(save("fidm_dataset", "number", "MV", "name", "MV", "discmodel", modelId, "type", "3", "scope", "1",
                "status", "1", "category", 0L));
        long single = id(save("fidm_dataset_single", "dataset", d3, "datasrctype", "CSV"));
        save("fidm_dataset_multivalue", "dataset", multi, "number", "F1", "single", single);
        FormView list = openList();

        // Rows 0 to 2 are D1, D2 and D3. D1 is refused because it is enabled, D3 is refused
        // because MV references it, and only the disabled, unreferenced D2 is deleted.
        Host.selectRows(list, 0, 1, 2);
        Host.itemClick(list, "btn_del");
        // The delete runs only after the confirmation is answered yes.
        Host.confirm(list, true);

        assertTrue(list.getMessages().contains("tip: 数据集“D1”已启用，不可删除。"));
        assertTrue(list.getMessages().contains("tip: 数据集”D3”被多值数据集”MV”引用，无法删除。"));
        assertEquals("success: 成功删除1条数据。", last(list));
        assertNull(Store.loadSingle("fidm_dataset", d2));
        // MV was not selected, so it stays along with the two refused datasets.
        assertEquals("[D1, D3, MV]", shown(list).toString());
    }

    @Test
    public void movesCategoriesAmongTheirSiblingsAndDeletesThemWithTheirSubCategories() {
        model();
        long c1 = category("C1", root, "root!C1", 1);
        long c2 = category("C2", root, "root!C2", 2);
        category("C11", c1, "root!C1!C11", 1);
        FormView list = openList();

        // With no node clicked the focus is on the root, which cannot be deleted.
        Host.click(list, "category_delete");
        assertEquals("tip: 根节点不允许删除。", last(list));

        Host.treeNodeClick(list, "treeview_group", String.valueOf(c2));
        // Moving C2 up swaps its sequence with C1's: C2 goes from 2 to 1 and C1 from 1 to 2.
        Host.click(list, "category_up");
        assertEquals(1, Store.loadSingle("far_datasetcategory", c2).getInt("sequence"));
        assertEquals(2, Store.loadSingle("far_datasetcategory", c1).getInt("sequence"));
        // C2 now has sequence 1, the first among root's children, so a second move is refused with
        // a tip.
        Host.click(list, "category_up");
        assertEquals("tip: 该分类已是当前父节点的最顶层，不能上移。", last(list));

        Host.treeNodeClick(list, "treeview_group", String.valueOf(c1));
        // Deleting C1 after the confirm also removes its subcategory C11, so only root and C2
        // remain.
        Host.click(list, "category_delete");
        Host.confirm(list, true);
        List<String> left = Store.query("far_datasetcategory", null).stream().map(r -> r.getString("number")).collect(Collectors.toList());
        assertEquals("[root, C2]", left.toString());
    }

    @Test
    public void deletesACategoryButNotTheSiblingWhoseNumberStartsWithItsNumber() {
        model();
        // The string "root!C10" begins with "root!C1", so deleting by plain string prefix would
        // also remove C10. The subcategories must be matched as whole path segments, and C10 must
        // survive.
        long c1 = category("C1", root, "root!C1", 1);
        category("C11", c1, "root!C1!C11", 1);
        category("C10", root, "root!C10", 2);
        FormView list = openList();

        Host.treeNodeClick(list, "treeview_group", String.valueOf(c1));
        Host.click(list, "category_delete");
        Host.confirm(list, true);
        List<String> left = Store.query("far_datasetcategory", null).stream().map(r -> r.getString("number")).collect(Collectors.toList());
        assertEquals("[root, C10]", left.toString());
    }

    @Test
    public void addsAndRenamesCategoriesUnderTheFocusedOne() {
        model();
        long c1 = category("C1", root, "root!C1", 1);
        FormView list = openList();

        Host.treeNodeClick(list, "treeview_group", String.valueOf(c1));
        // The new category goes under the focused C1. The first save with number C1 is refused
        // because that number exists, and the second save with C12 succeeds.
        Host.click(list, "category_addnew");
        FormView edit = child(list, "far_datasetcategory");
        Host.setValue(edit, "number", "C1");
        Host.setValue(edit, "name", "Again");
        Host.invokeOperation(edit, "save");
        assertEquals("tip: 编码已存在。", last(edit));
        Host.setValue(edit, "number", "C12");
        Host.invokeOperation(edit, "save");

        DynamicObject added = Store.query("far_datasetcategory", null).stream().filter(r -> "C12".equals(r.getString("number"))).findFirst().get();
        // The saved category gets its path from the parent's longnumber plus its own number, and
        // the editor closes after a successful save.
        assertEquals("root!C1!C12", added.getString("longnumber"));
        assertEquals(c1, DynamicObject.toLong(added.get("parent")));
        assertTrue(edit.isClosed());
    }

    @Test
    public void renamesTheFocusedCategoryButNotTheRoot() {
        model();
        long c1 = category("C1", root, "root!C1", 1);
        FormView list = openList();

        // With no node clicked the focus is the root, which cannot be edited.
        Host.click(list, "category_modify");
        assertEquals("tip: 根节点不允许编辑。", last(list));

        Host.treeNodeClick(list, "treeview_group", String.valueOf(c1));
        Host.click(list, "category_modify");
        FormView edit = child(list, "far_datasetcategory");
        Host.setValue(edit, "name", "Renamed");
        Host.invokeOperation(edit, "save");

        assertEquals("Renamed", Store.loadSingle("far_datasetcategory", c1).getString("name"));
        // The new name reaches the tree node directly, without reopening the list.
        assertEquals("Renamed", ((TreeView) list.getControl("treeview_group")).getNode(String.valueOf(c1)).getText());
    }

    @Test
    public void movesTheSelectedDatasetsToTheCategoryChosen() {
        model();
        long c1 = category("C1", root, "root!C1", 1);
        long d1 = dataset("D1", root, "1");
        dataset("D2", root, "1");
        FormView list = openList();

        // Moving with no selection only shows a tip.
        Host.itemClick(list, "btn_move");
        assertEquals("tip: 请选择要移动的数据。", last(list));

        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_move");
        FormView move = child(list, "far_move_datasetcategory");
        // The category is set to C1's id in the move dialog. After OK, D1 leaves the root view and
        // shows up under C1.
        Host.setValue(move, "category", c1);
        Host.click(move, "btnok");

        assertEquals(c1, Store.loadSingle("fidm_dataset", d1).getLong("category.id"));
        assertEquals("[D2]", shown(list).toString());
        Host.treeNodeClick(list, "treeview_group", String.valueOf(c1));
        assertEquals("[D1]", shown(list).toString());
    }

    @Test
    public void newQueryDatasetsAskTheTypeThenOpenItsEditor() {
        model();
        FormView list = openList();

        // The new-query button opens the type chooser with datasetshowtype "query". Closing it
        // without OK opens nothing and leaves the list with no children.
        Host.itemClick(list, "btn_newquery");
        FormView chooser = child(list, "fidm_selectaddchaptertype");
        assertEquals("query", chooser.getFormShowParameter().getCustomParam("datasetshowtype"));
        Host.close(chooser);
        assertEquals(0, list.getChildren().size());

        Host.itemClick(list, "btn_newquery");
        chooser = child(list, "fidm_selectaddchaptertype");
        // Chooser type "3" opens the multi-valued editor.
        Host.setValue(chooser, "type", "3");
        Host.click(chooser, "btnok");
        FormView editor = child(list, "fidm_dataset_multivalue_n");
        // D1 and its source record are saved after the editor opens but before the formula row
        // refers to D1.
        long d1 = dataset("D1", root, "1");
        long single = id(save("fidm_dataset_single", "dataset", d1, "datasrctype", DataSrcTypeEnum.MERGE_MODEL.getType(), "expression", "ENT.E1"));
        Host.setValue(editor, "number", "MV");
        Host.setValue(editor, "name", "Values");
        Host.addEntryRow(editor, "entryentity");
        Host.setValue(editor, "formulanumber", "F1", 0);
        Host.setValue(editor, "dataset", d1, 0);
        // The first save is refused because the formula row has a number but no text.
        Host.click(editor, "btnok");
        assertEquals("tip: 第1条公式的编码或公式不能为空。", last(editor));
        Host.setValue(editor, "formulatext", "[D1]", 0);
        Host.click(editor, "btnok");

        assertTrue(editor.isClosed());
        assertEquals("[D1, MV]", shown(list).stream().sorted().collect(Collectors.toList()).toString());
        // The new dataset is found by number, because D1 is also in the table.
        DynamicObject multi = Store.query("fidm_dataset", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", "MV")}).get(0);
        // The new dataset is stored with type "3" in the root category.
        assertEquals("3/" + root, multi.getString("type") + "/" + multi.getLong("category.id"));
        DynamicObject formula = Store.query("fidm_dataset_multivalue", null).get(0);
        // The formula row gets sequence 1 and links to D1's source record, although only the
        // dataset was picked in the editor.
        assertEquals("F1 [D1] 1 " + single, formula.getString("number") + " " + formula.getString("formulatext") + " "
                + formula.getInt("desq") + " " + formula.getLong("single.id"));
        // the new dataset previews like the others (a dataset of no chapter)
        Host.selectRows(list, shown(list).indexOf("MV"));
        Host.itemClick(list, "btn_preview");
        assertEquals(multi.getPkValue(), child(list, "fidm_previewds_inh").getFormShowParameter().getCustomParam("dataset_id"));
    }

    @Test
    public void newGuideDatasetsOpenTheEditorOfTheTypeChosen() {
        model();
        FormView list = openList();

        // The source model shares modelId and has a dimension Entity with short number "E"; the
        // guide editor reads this model.
        save("bcm_model", "id", modelId, "number", "M1", "shownumber", "M1", "name", "Model 1", "reporttype", ApplicationTypeEnum.CM.getOIndex());
        save("bcm_dimension", "model", modelId, "number", "Entity", "name", "Entity", "shortnumber", "E", "membermodel", "bcm_userdefinedmembertree", "dseq", 1);
        Host.itemClick(list, "btn_newguide");
        FormView chooser = child(list, "fidm_selectaddchaptertype");
        assertEquals("guide", chooser.getFormShowParameter().getCustomParam("datasetshowtype"));
        // Chooser type "2" opens the single-source editor preset to MERGE_MODEL.
        Host.setValue(chooser, "type", "2");
        Host.click(chooser, "btnok");

        FormView editor = child(list, "fidm_dataset_single_edit");
        assertEquals(DataSrcTypeEnum.MERGE_MODEL.getType(), editor.getModel().getValue("sourcefrom"));
        // Picking the Entity dimension without a condition makes the first save fail with an error
        // naming Entity.
        Host.treeNodeClick(editor, "treeviewap", "Entity");
        Host.treeNodeClick(editor, "treeviewap", "fmoney");
        Host.setValue(editor, "number", "DS9");
        Host.setValue(editor, "name", "Rows");
        Host.click(editor, "btnok");
        assertEquals("error: ”Entity”字段请设置过滤条件（包含参数）或移除。", last(editor));
        // Condition E1 on row 0 gives the expression "E.{E1}": the short number, a dot, then the
        // value in braces.
        Host.setValue(editor, "conditionfield", "E1", 0);
        Host.click(editor, "btnok");

        assertTrue(editor.isClosed());
        assertEquals("[DS9]", shown(list).toString());
        DynamicObject dataset = Store.query("fidm_dataset", null).get(0);
        // The saved dataset has type "2", currentstyle "1" and is placed in the root category.
        assertEquals("2/1/" + root, dataset.getString("type") + "/" + dataset.getString("currentstyle") + "/" + dataset.getLong("category.id"));
        assertEquals("E.{E1}", Store.query("fidm_dataset_single", null).get(0).getString("expression"));
    }

    @Test
    public void newTemplateDatasetsOpenTheTemplateEditorForTheModel() {
        model();
        FormView list = openList();

        Host.itemClick(list, "btn_newtemplate");

        FormView editor = child(list, "far_dataset_template");
        // The template editor receives the working model's id as dmmodel_id.
        assertEquals((Object) modelId, editor.getFormShowParameter().getCustomParam("dmmodel_id"));
    }

    @Test
    public void exportsTheModelsDatasetsWithTheirSourceNumbersAndTheMultiValuedOnesApart() throws Exception {
        model();
        // B1 is displayed as BM1, and the export writes this display number as the source number.
        long bcm = id(save("bcm_model", "number", "B1", "shownumber", "BM1"));
        long d1 = dataset("D1", root, "1");
        save("fidm_dataset_single", "dataset", d1, "datasrctype", DataSrcTypeEnum.MERGE_MODEL.getType(), "datasrcid", bcm, "expression", "ENT.E1", "defvalue", "0");
        long d3 = id(save("fidm_dataset", "number", "D3", "name", "D3", "discmodel", modelId, "type", "2", "scope", "1", "status", "1",
                "category", root));
        // D3 points at a source model id that was never saved, so the export leaves it out.
        save("fidm_dataset_single", "dataset", d3, "datasrctype", DataSrcTypeEnum.MERGE_MODEL.getType(), "datasrcid", bcm + 100, "expression", "ENT.E1");
        long multi = id(save("fidm_dataset", "number", "MV", "name", "MV", "discmodel", modelId, "type", "3", "scope", "1",
                "status", "1", "category", root));
        save("fidm_dataset_multivalue", "dataset", multi, "number", "F1", "name", "F1", "formulatext", "[D1]", "desq", 1);
        // The export of multi-valued datasets uses this import template and its field list.
        save("bos_importtemplate", "number", "fidm_dataset_multi_IMPT_S", "templatetype", "IMPT", "fields", "number,name");
        FormView list = openList();

        Host.itemClick(list, "btn_export");

        // One click yields two downloads. The first starts with "PK", the zip signature of a
        // spreadsheet, and holds the multi-valued datasets. The second is the serialized
        // single-dataset export, which contains only D1 with BM1 and omits D3 and MV.
        assertEquals(2, list.getActions().size());
        assertTrue(read(list.getActions().get(0)).startsWith("PK"));
        DataSetSingleImportDto exported = (DataSetSingleImportDto) ObjectSerialUtil.deSerializedBytes(read(list.getActions().get(1)));
        assertEquals("2024/11/28.V1 " + DisModelTypeEnum.CM.getType(), exported.getVer() + " " + exported.getModelType());
        List<String> rows = exported.getDatasetSingleTmpModels().stream().map(r -> r.getDatasetNumber() + " " + r.getDataSrcNumber())
                .collect(Collectors.toList());
        assertEquals("[D1 BM1]", rows.toString());

        // Exporting only D3 has nothing to write, so it ends in a tip.
        Host.selectRows(list, shown(list).indexOf("D3"));
        Host.itemClick(list, "btn_export");
        assertEquals("tip: 导出失败：\"暂无数据可以导出\"", last(list));
    }

    @Test
    public void exportsMultiValuedDatasetsAsASpreadsheetThatTheImportReadsBack() throws Exception {
        model();
        long multi = id(save("fidm_dataset", "number", "MV", "name", "Ratios", "discmodel", modelId, "type", "3", "scope", "1",
                "status", "1", "category", root));
        long f1 = id(save("fidm_dataset_multivalue", "dataset", multi, "number", "F1", "name", "F1", "formulatext", "[D1]", "desq", 1));
        long f2 = id(save("fidm_dataset_multivalue", "dataset", multi, "number", "F2", "name", "F2", "formulatext", "[D2]", "desq", 2));
        save("bos_importtemplate", "number", "fidm_dataset_multi_IMPT_S", "templatetype", "IMPT", "fields",
                "number,name,entryentity.formulanumber,entryentity.formulaname,entryentity.formulatext");
        FormView list = openList();
        Host.itemClick(list, "btn_export");
        // A download action reads "download <key>", and the key names a temp-cache file ending in
        // ".xlsx".
        String url = list.getActions().get(0).substring("download ".length());
        assertTrue(url.endsWith(".xlsx"));
        File file = new File(folder.getRoot(), "export.xlsx");
        try (java.io.InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            Files.copy(in, file.toPath());
        }
        // Removing the dataset and both formulas makes the import recreate them from the
        // spreadsheet alone.
        Store.delete("fidm_dataset", multi);
        Store.delete("fidm_dataset_multivalue", f1);
        Store.delete("fidm_dataset_multivalue", f2);

        Host.itemClick(list, "btn_import");
        FormView type = child(list, "far_dataset_import");
        Host.setValue(type, "type", "2");
        Host.click(type, "btnok");
        FormView start = child(list, "fidm_importstart");
        Host.setValue(start, "file", file.getPath());
        Host.click(start, "btnok");
        assertEquals("[message: imported 1, failed 0]", start.getMessages().toString());
        assertEquals("Ratios", Store.query("fidm_dataset", null).get(0).getString("name"));
        // Both formulas come back in their original order with their text.
        assertEquals("[F1 [D1], F2 [D2]]", Store.query("fidm_dataset_multivalue", null).stream()
                .map(f -> f.getString("number") + " " + f.getString("formulatext")).collect(Collectors.toList()).toString());
    }

    /** The content of a file the user downloaded. */
    private static String read(String action) throws IOException {
        // Reads the whole temp file as UTF-8 text; for the binary spreadsheet only the leading
        // "PK" is checked.
        String url = action.substring("download ".length());
        try (java.io.InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /** A dataset of the root category with its source record, edited the given way ("1" guide, "2" query). */
    private long sourced(String number, String type, String style, String srcType, long srcId) {
        // When srcId is 0, a source model with dimension Entity (short number "ENT") is created to
        // match the expression "ENT.E1". Any other srcId is stored as given, even if no such model
        // exists, for example 777.
        if (srcId == 0L) {
            srcId = id(save("bcm_model", "number", "B1", "shownumber", "BM1", "reporttype", ApplicationTypeEnum.CM.getOIndex()));
            save("bcm_dimension", "model", srcId, "number", "Entity", "name", "Entity", "shortnumber", "ENT", "membermodel", "bcm_userdefinedmembertree", "dseq", 1);
        }
        long id = id(save("fidm_dataset", "number", number, "name", number, "discmodel", modelId, "type", type, "scope", "1",
                "status", "1", "category", root, "datasrctype", srcType, "currentstyle", style, "chapterid", 0L));
        save("fidm_dataset_single", "dataset", id, "datasrctype", srcType, "datasrcid", srcId, "expression", "ENT.E1");
        return id;
    }

    @Test
    public void opensAQueryDatasetInTheDisplayPageOnceAndChecksTheTemplatesSourceModel() {
        model();
        long d1 = sourced("D1", "1", "2", DataSrcTypeEnum.MERGE_MODEL.getType(), 0L);
        sourced("D2", "2", "2", "CM_TEMPLATE", 777L);
        FormView list = openList();

        // Clicking D1's number twice still opens a single display page.
        Host.hyperLink(list, shown(list).indexOf("D1"), "number");
        Host.hyperLink(list, shown(list).indexOf("D1"), "number");

        assertEquals(1, list.getChildren().size());
        FormView page = list.getChildren().values().iterator().next();
        assertTrue(page.getEntityId().startsWith("far_dataset_display"));
        // The display page gets D1's id as dataset_id.
        assertEquals((Object) d1, page.getFormShowParameter().getCustomParam("dataset_id"));

        Host.selectRows(list, shown(list).indexOf("D2"));
        // D2's template source 777 has no model the user can use, so the query is refused with an
        // error.
        Host.itemClick(list, "btn_query");
        assertEquals("error: 没有该数据来源体系使用权限，无法操作该数据集。", last(list));
    }

    @Test
    public void showsTheInfoOfAGuideDatasetInItsEditor() {
        model();
        long d1 = sourced("D1", "1", "1", DataSrcTypeEnum.MERGE_MODEL.getType(), 0L);
        FormView list = openList();

        // Info with no row selected only shows a tip.
        Host.itemClick(list, "btn_info");
        assertEquals("tip: 请选择一行数据。", last(list));

        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_info");
        FormView editor = child(list, "fidm_dataset_single_edit");
        // Info opens D1's editor with the id passed as a string and isCopy false.
        assertEquals(d1 + "", editor.getFormShowParameter().getCustomParam("dataset_id"));
        assertEquals(false, editor.getFormShowParameter().getCustomParam("isCopy"));
    }

    @Test
    public void editsAMultiValuedDatasetWithItsFormulas() {
        model();
        long multi = id(save("fidm_dataset", "number", "MV", "name", "MV", "discmodel", modelId, "type", "3", "scope", "1",
                "status", "1", "category", root));
        save("fidm_dataset_multivalue", "dataset", multi, "number", "F1", "name", "F1", "formulatext", "[D1]", "desq", 1);
        FormView list = openList();

        Host.selectRows(list, 0);
        // For a type "3" dataset, info opens the multi-valued editor loaded with its formulas.
        Host.itemClick(list, "btn_info");
        FormView editor = child(list, "fidm_dataset_multivalue_n");
        assertEquals("MV [D1]", editor.getModel().getValue("number") + " " + editor.getModel().getValue("formulatext", 0));
        Host.setValue(editor, "formulatext", "[D2]", 0);
        Host.click(editor, "btnok");

        assertTrue(editor.isClosed());
        // The edited formula replaces the stored one, so there is still one row.
        assertEquals("[[D2]]", Store.query("fidm_dataset_multivalue", null).stream().map(r -> r.getString("formulatext"))
                .collect(Collectors.toList()).toString());
    }

    @Test
    public void copiesAGuideDatasetInItsEditor() {
        model();
        long d1 = sourced("D1", "1", "1", DataSrcTypeEnum.MERGE_MODEL.getType(), 0L);
        FormView list = openList();

        // Copy with no row selected only shows a tip.
        Host.itemClick(list, "btn_copy");
        assertEquals("tip: 请选择一行数据。", last(list));

        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_copy");
        FormView editor = child(list, "fidm_dataset_single_edit");
        assertEquals(d1 + "/true", editor.getFormShowParameter().getCustomParam("dataset_id") + "/"
                + editor.getFormShowParameter().getCustomParam("isCopy"));
        // Saving a copy under the original number is refused. After renaming it to D2, both
        // datasets exist.
        Host.click(editor, "btnok");
        assertEquals("error: 编码“D1”已存在。", last(editor));
        Host.setValue(editor, "number", "D2");
        Host.click(editor, "btnok");

        assertEquals("[D1, D2]", shown(list).stream().sorted().collect(Collectors.toList()).toString());
        // The copy's expression is stored as "ENT.{E1}", while the original keeps "ENT.E1".
        assertEquals("[ENT.E1, ENT.{E1}]", Store.query("fidm_dataset_single", null).stream().map(r -> r.getString("expression")).sorted()
                .collect(Collectors.toList()).toString());
    }

    @Test
    public void previewsTheSelectedDataset() {
        model();
        long d1 = sourced("D1", "1", "2", DataSrcTypeEnum.MERGE_MODEL.getType(), 0L);
        FormView list = openList();

        // Preview with no row selected only shows a tip.
        Host.itemClick(list, "btn_preview");
        assertEquals("tip: 请选择一行数据。", last(list));

        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_preview");
        FormView preview = child(list, "fidm_previewds_inh");
        assertEquals((Object) d1, preview.getFormShowParameter().getCustomParam("dataset_id"));
    }

    @Test
    public void aReadOnlyDatasetCannotBeChangedUntilTheListIsRefreshed() {
        model();
        long d1 = sourced("D1", "1", "1", DataSrcTypeEnum.MERGE_MODEL.getType(), 0L);
        // The permission class gives user 1 permission "2" on D1 through bcm_permclass_entity. The
        // entry row is added after the first save, so the class is saved a second time.
        DynamicObject permClass = save("fidm_permclass", "number", "RO", "name", "RO", "fidmmodel", modelId, "app", "epm");
        DynamicObject entry = permClass.getDynamicObjectCollection("entryentity").addNew();
        entry.set("user", 1L);
        entry.set("permission", "2");
        Store.save(permClass);
        save("bcm_permclass_entity", "entityname", "fidm_dataset", "entityid", d1, "permclass", permClass.getPkValue(),
                "fidmmodel", modelId, "app", "epm");
        FormView list = openList();

        // After focusing the read-only row, disable leaves D1's status at "1", and info opens the
        // editor with the custom parameter dataset set to "true".
        Host.rowClick(list, "billlistap", 0);
        Host.itemClick(list, "btn_disable");
        assertEquals("1", Store.loadSingle("fidm_dataset", d1).getString("status"));
        Host.itemClick(list, "btn_info");
        assertEquals("true", child(list, "fidm_dataset_single_edit").getFormShowParameter().getCustomParam("dataset"));

        // After refresh, the disable button is enabled again.
        Host.itemClick(list, "btn_refresh");
        assertEquals(true, list.getEnabled().get("btn_disable"));
    }
}
