/*
 * Checks the EMR preview opened from the dataset list. A dataset and two facts, for BU1 and BU2,
 * are stored first. Querying without a current member fails with an error, and picking BU2 returns
 * only BU2's row.
 */
package kd.epm.far.formplugin.emr.dataset;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.emr.EmrTestBase;

public class EMRDatasetPreviewTest extends EmrTestBase {

    @Test
    public void previewsTheDatasetForTheChosenCurrentMembers() {
        emrModel();
        saveDataset();
        save("emr_fact", "bizmodel", biz, "unit", "BU1", "year", "FY25", "fmoney", 100);
        save("emr_fact", "bizmodel", biz, "unit", "BU2", "year", "FY25", "fmoney", 40);
        // the dataset list's preview opens the EMR preview of an EMR dataset
        Host.itemClick(list, "btn_refresh");
        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_preview");
        FormView preview = child(list, "fidm_dataset_preview_emr");
        // Querying before any member is picked only reports an error.
        Host.click(preview, "btnquery");
        assertEquals("error: 请选择查询过滤参数成员。", last(preview));
        pick(preview, "emr_f7_area", unit, "BU2");
        Host.click(preview, "btnquery");
        DynamicObject row = preview.getModel().getEntryEntity("entryentity").get(0);
        assertEquals(1, preview.getModel().getEntryEntity("entryentity").size());
        // A dimension column is named col_ plus the field id, and the amount column is named
        // col_fmoney; BU2's fact of 40 is the only row.
        assertEquals("BU2:40", row.getString("col_" + unit) + ":" + row.getBigDecimal("col_fmoney").intValue());
    }
}
