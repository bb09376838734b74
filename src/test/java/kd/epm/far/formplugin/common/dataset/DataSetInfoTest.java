/*
 * Tests the base-info dialog that saves a dataset from the query designer or from the list. The
 * info helper opens it through the designer's save item and the cascader event carrying E01, and
 * row finds a dimension's grid row by its dimnumber value. The tests check the stored expression
 * built from the cur, curs and offset settings, the refusal of a missing number, and that the
 * category picker offers only the working model's categories.
 */
package kd.epm.far.formplugin.common.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class DataSetInfoTest extends DatasetDesignerBase {

    /** The base info dialog of a new single-valued dataset; its rows: P, A, AT, E, Y, BP. */
    private FormView info(FormView designer) {
        Host.itemClick(designer, "savedataset");
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_SAVEDATASET", dims("E01"));
        return child(designer, "far_dataset_info");
    }

    /**
     * The loop has no upper bound and returns only when a row's dimnumber matches, so it relies on
     * the caller naming a dimension the grid holds.
     */
    private static int row(FormView info, String dim) {
        for (int i = 0; ; i++) {
            if (dim.equals(info.getModel().getValue("dimnumber", i))) {
                return i;
            }
        }
    }

    @Test
    public void savesTheDatasetWithCurrentAndDynamicPeriodsAndOffsets() {
        model();
        FormView designer = newQuery(openList(), "1");
        FormView info = info(designer);

        // P gets cur plus offsets 1,2 and is expected as P.{1;2}; FY gets curs and becomes $Curs;
        // E gets both cur and curs and is also expected as $Curs.
        Host.setValue(info, "cur", true, row(info, "P"));
        Host.setValue(info, "offset", "1,2", row(info, "P"));
        Host.setValue(info, "curs", true, row(info, "FY"));
        Host.setValue(info, "cur", true, row(info, "E"));
        Host.setValue(info, "curs", true, row(info, "E"));
        Host.setValue(info, "name", "Cash");
        // The first confirm has no number, so the dialog reports the error and stays open; the
        // second confirm, with DS1 set, saves and closes it.
        Host.click(info, "btnok");
        assertEquals("error: 编码不能为空。", last(info));
        Host.setValue(info, "number", "DS1");
        Host.click(info, "btnok");

        assertTrue(info.isClosed());
        assertEquals("success: 保存成功。", last(designer));
        DynamicObject single = Store.query("fidm_dataset_single", null).get(0);
        assertEquals("P.{1;2},A.A01,AT.ATTotal,FY.$Curs,E.$Curs,BP.Rpt", single.getString("expression"));
        assertEquals("DS1", Store.loadSingle("fidm_dataset", single.get("dataset_id")).getString("number"));
    }

    @Test
    public void savesAStoredDatasetFromTheListWithEachDimensionOnceAndAClearedOffsetAsCurrent() {
        model();
        // The stored dataset gets currentstyle 2 and its single row an empty extendsmodelnumber
        // before the list opens it, so the dialog loads from those values.
        DynamicObject dataset = Store.loadSingle("fidm_dataset", single("P.$Cur,A.A01,AT.ATTotal,FY.$Curs,E.$Cur,BP.Rpt"));
        dataset.set("currentstyle", "2");
        Store.save(dataset);
        DynamicObject single = Store.query("fidm_dataset_single", null).get(0);
        single.set("extendsmodelnumber", "");
        Store.save(single);
        FormView list = openList();
        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_info");
        FormView info = child(list, "far_dataset_info");

        // Setting and then clearing the Period offset must leave P as $Cur; the expected
        // expression equals the stored one, with each dimension once.
        Host.setValue(info, "offset", "1", row(info, "Period"));
        Host.setValue(info, "offset", "", row(info, "Period"));
        Host.click(info, "btnok");

        assertEquals("P.$Cur,A.A01,AT.ATTotal,FY.$Curs,E.$Cur,BP.Rpt", Store.query("fidm_dataset_single", null).get(0).getString("expression"));
    }

    @Test
    public void offersTheCategoriesOfTheWorkingModelOnly() {
        model();
        // X1 belongs to modelId + 1, so only root, saved by model(), and C1 are expected in the
        // picker.
        save("far_datasetcategory", "number", "C1", "name", "C1", "model", modelId, "longnumber", "root!C1", "sequence", 1);
        save("far_datasetcategory", "number", "X1", "name", "X1", "model", modelId + 1, "longnumber", "X1", "sequence", 1);
        FormView info = info(newQuery(openList(), "1"));

        String offered = Host.f7(info, "category").stream().map(r -> r.getString("number")).collect(Collectors.joining(","));
        assertEquals("root,C1", offered);
    }
}
