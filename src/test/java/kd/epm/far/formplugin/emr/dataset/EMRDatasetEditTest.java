/*
 * Drives the EMR dataset editor embedded in the dataset designer. Checking nodes in the dimension
 * tree adds or removes range rows, and the member picker area and the text dialog fill those rows.
 * The range and the display options together build a display expression. Saving goes through a
 * base-info dialog that writes a fidm_dataset record, which the list can then copy or rename. Each
 * test calls emrModel before it opens an editor.
 */
package kd.epm.far.formplugin.emr.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.epm.far.formplugin.emr.EmrTestBase;

public class EMRDatasetEditTest extends EmrTestBase {

    /**
     * Flattens each range row into name:members:current-flag so a whole range compares as one
     * string; for example, a Unit row with no members and the flag off reads Unit::false.
     */
    private static List<String> rows(FormView editor) {
        return editor.getModel().getEntryEntity("datarangeentryentity").stream()
                .map(r -> r.getString("rangename") + ":" + r.getString("rangedimmembers") + ":" + r.getBoolean("rangedimcur"))
                .collect(Collectors.toList());
    }

    @Test
    public void definesTheRangeByFieldsMembersAndCurrentMember() {
        emrModel();
        FormView editor = child(newDataset(), "fidm_dataset_detail_emr");
        // The tree has three nodes before any of them is checked.
        assertEquals(3, ((kd.bos.form.control.TreeView) editor.getControl("dimtree")).getNodes().size());
        // the picker area holds a picker for each field of a dimension
        assertEquals("[Unit, Year]", child(editor, "emr_f7_area").getModel().getEntryEntity("items").stream()
                .map(r -> r.getString("fieldname")).collect(Collectors.toList()).toString());

        // Checking two nodes adds one row per node, in the checked order, with empty members and
        // the current flag off.
        Host.treeNodeCheck(editor, "dimtree", String.valueOf(unit), String.valueOf(year));
        assertEquals("[Unit::false, Year::false]", rows(editor).toString());

        // the members button opens the EMR picker on the clicked row's field
        Host.click(editor, "rangedimmembers");
        // With no row selected, the members button leaves the picker's field empty, so a row must
        // be clicked first.
        assertEquals("", child(editor, "emr_f7_area").getModel().getValue("field"));
        Host.cellClick(editor, "datarangeentryentity", 0, "rangedimmembers");
        Host.click(editor, "rangedimmembers");
        FormView area = child(editor, "emr_f7_area");
        assertEquals(String.valueOf(unit), area.getModel().getValue("field"));
        Host.setValue(area, "members", "BU1,BU2");
        Host.click(area, "btnok");

        Host.cellClick(editor, "datarangeentryentity", 1, "rangedimcur");
        Host.setValue(editor, "rangedimcur", true, 1);
        // Row 0 lists the picked members by name, joined with semicolons, while the display
        // expression keeps the member number BU2.
        assertEquals("[Unit:Unit 1;Unit 2:false, Year::true]", rows(editor).toString());
        assertEquals(true, editor.getModel().getValue("displayexpression").toString().contains("BU2"));

        // Checking Unit again removes its row, and Year's row keeps the current flag that was set
        // earlier.
        Host.treeNodeCheck(editor, "dimtree", String.valueOf(unit));
        assertEquals("[Year::true]", rows(editor).toString());
    }

    @Test
    public void editsTheRangeAsTextAndSetsTheDisplayOptions() {
        emrModel();
        FormView editor = child(newDataset(), "fidm_dataset_detail_emr");
        Host.treeNodeCheck(editor, "dimtree", String.valueOf(unit));
        Host.itemClick(editor, "btntext");
        FormView text = child(editor, "fidm_dataset_showtext_emr");
        // A field with no members shows as the field followed by empty braces.
        assertEquals("unit.{}", text.getModel().getValue("description"));
        Host.setValue(text, "description", "nofield.{X}");
        Host.click(text, "btnsave");
        // An unknown field is rejected with an error and the dialog stays open, so the text can be
        // corrected.
        assertEquals("error: 字段“nofield”不存在。", last(text));
        Host.setValue(text, "description", "year.{FY25}");
        Host.click(text, "btnsave");
        assertTrue(text.isClosed());
        // A valid text closes the dialog and replaces the whole range: the Unit row is gone and
        // Year holds the member numbered FY25, shown as 2025.
        assertEquals("[Year:2025:false]", rows(editor).toString());

        Host.setValue(editor, "displaytop", 5);
        // The expression joins the range text, the value field and the top count with " | ".
        assertEquals("year.{FY25} | VALUE=fmoney | TOP=5", editor.getModel().getValue("displayexpression"));
    }

    @Test
    public void savesOrCopiesTheDatasetWithItsCatalog() {
        emrModel();
        FormView designer = newDataset();
        FormView editor = child(designer, "fidm_dataset_detail_emr");
        Host.itemClick(designer, "savedataset");
        // Saving with an empty range stops with a tip on the editor.
        assertEquals("tip: 请选择数据范围。", last(editor));

        Host.treeNodeCheck(editor, "dimtree", String.valueOf(unit));
        Host.itemClick(designer, "savedataset");
        FormView info = child(editor, "fidm_dataset_info_emr");
        // The info dialog proposes the root catalog.
        assertEquals("root", info.getModel().getDataEntity().getDynamicObject("catelog").getString("name"));
        Host.setValue(info, "number", "DS1");
        Host.setValue(info, "name", "Units");
        Host.click(info, "btnok");
        assertTrue(info.isClosed());
        DynamicObject saved = Store.query("fidm_dataset", new QFilter[0]).get(0);
        // The saved record takes the typed number, the EMR data source and type 2.
        assertEquals("DS1:EMR:2", saved.getString("number") + ":" + saved.getString("datasrctype") + ":" + saved.getString("type"));

        Host.itemClick(list, "btn_refresh");
        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_copy");
        // The copy opens as a second designer with the same entity id, so it is told apart from
        // the first one by identity.
        FormView copy = list.getChildren().values().stream()
                .filter(c -> "far_dataset_display_new".equals(c.getEntityId()) && c != designer).findFirst().get();
        Host.itemClick(copy, "savedataset");
        // Saving the copy proposes the source number with _copy appended.
        assertEquals("DS1_copy", child(child(copy, "fidm_dataset_detail_emr"), "fidm_dataset_info_emr").getModel().getValue("number"));
    }

    @Test
    public void theEditorReplacedUnderItsPageIdShowsTheChosenBusinessModelsFields() {
        emrModel();
        long cost = id(save("emr_bizmodel", "model", model, "number", "BM2", "name", "Cost facts"));
        save("emr_field", "bizmodel", cost, "number", "cost", "name", "Cost", "dimension", 0L, "seq", 1);
        // Choosing BM2 on the designer replaces the embedded editor with one built on BM2's
        // fields.
        Host.setValue(newDataset(), "emrbizmodel", "BM2");
        // the embedded editor is found among the open forms, as the console's "switch" finds it
        FormView editor = Host.views().values().stream().filter(v -> "fidm_dataset_detail_emr".equals(v.getEntityId())).findFirst().get();
        // BM2 has the single field Cost, which becomes the tree's first node.
        assertEquals("Cost", ((kd.bos.form.control.TreeView) editor.getControl("dimtree")).getNodes().get(0).getText());
        // and so is its member area, not the one of the editor it replaced
        assertEquals(editor, Host.views().values().stream().filter(v -> "emr_f7_area".equals(v.getEntityId())).findFirst().get().getParentView());
    }

    @Test
    public void theListsBaseInfoDialogRenamesASavedDatasetWhichStaysInItsModel() {
        emrModel();
        saveDataset();
        Host.itemClick(list, "btn_refresh");
        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_info");
        FormView info = child(list, "fidm_dataset_info_emr");
        Host.setValue(info, "name", "Units 2");
        Host.click(info, "btnok");
        DynamicObject saved = Store.query("fidm_dataset", new QFilter[0]).get(0);
        // The rename changes only the name; the record's discmodel still points at the test model.
        assertEquals("Units 2:" + model, saved.getString("name") + ":" + saved.getLong("discmodel"));
    }
}
