/*
 * Tests the preview of stored datasets over the two facts the base class sets up, E01 100 and E02
 * 50. When a dataset's expression uses $Cur or $Curs for a dimension, the preview dialog asks for
 * members before it runs, and the result grid then shows the matching facts. Other tests cover
 * join and calculated columns saved with the dataset, and a joint search that opens at once with
 * the member from EVENT_DATA_JOINT_SEARCH. They also cover drilling from a joint-search amount
 * into the data trace and the value returned to the opener on close.
 */
package kd.epm.far.formplugin.common.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DataSetPreviewTest extends DatasetDesignerBase {

    @Test
    public void previewsAStoredDatasetForTheMemberPickedForItsCurrentPeriodDimension() {
        model();
        single("E.$Cur,A.A01,FY.FY2024,P.M12,AT.ATTotal,BP.Rpt");
        FormView list = openList();
        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_preview");
        FormView preview = child(list, "fidm_previewds_inh");

        // E is $Cur and no member is picked yet, so confirm only shows the tip and opens no
        // result.
        Host.click(preview, "btnok");
        assertEquals("tip: 请选择维度变量“E”的值。", last(preview));

        // The second offered member is picked; the asserted 50 is the fact stored for E02.
        Host.setValue(preview, "entity", Host.f7(preview, "entity").get(1).getPkValue());
        Host.click(preview, "btnok");
        FormView result = child(preview, "fidm_preview_multi_line");
        assertEquals("50", result.getModel().getValue("FMONEY", 0).toString());
    }

    @Test
    public void previewsAMultiRowDatasetForTheMembersTickedForItsCurrentMembersDimension() {
        model();
        multiRow();
        DynamicObject single = Store.loadSingle("fidm_dataset_single", id(Store.query("fidm_dataset_single", null).get(0)));
        single.set("expression", "E.$Curs,A.A01,FY.FY2024,P.M12,AT.ATTotal,BP.Rpt");
        SaveServiceHelper.save(new DynamicObject[]{single});
        FormView list = openList();
        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_preview");
        FormView preview = child(list, "fidm_previewds_inh");

        Host.click(preview, "entity");
        FormView picker = child(preview, "bcm_entitymembertree");
        // Rows 0 and 1 of the member tree are ticked before the picker closes; row 1 of the result
        // holds 50, the E02 amount.
        Host.selectRows(picker, 0, 1);
        Host.close(picker);
        Host.click(preview, "btnok");

        FormView rows = child(preview, "fidm_preview_multi_line");
        assertEquals("50", rows.getModel().getValue("FMONEY", 1).toString());
    }

    @Test
    public void previewsTheJoinAndCalculatedColumnsSavedWithAMultiRowDataset() {
        model();
        multiRow();
        // The first stored entity member is renamed, and the join on number is expected to show
        // that name in the bcm_entitymembertree%name column.
        DynamicObject e01 = Store.loadSingle("bcm_entitymembertree", id(Store.query("bcm_entitymembertree", null).get(0)));
        e01.set("name", "Head office");
        DynamicObject single = Store.loadSingle("fidm_dataset_single", id(Store.query("fidm_dataset_single", null).get(0)));
        DynamicObject join = single.getDynamicObjectCollection("joinentity").addNew();
        join.set("joinnumber", "Entity");
        join.set("joinsource", "bcm_entitymembertree");
        join.set("joinfield", "number");
        join.set("selectfields", "name");
        DynamicObject calculate = single.getDynamicObjectCollection("calculateentity").addNew();
        calculate.set("calnumber", "HALF");
        calculate.set("calname", "Half");
        // HALF is FMONEY/2, so E02's 50 gives 25 in result row 1.
        calculate.set("calexpression", "FMONEY/2");
        SaveServiceHelper.save(new DynamicObject[]{e01, single});
        FormView list = openList();
        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_preview");
        FormView preview = child(list, "fidm_previewds_inh");
        Host.click(preview, "btnok");

        FormView rows = child(preview, "fidm_preview_multi_line");
        assertEquals("Head office", rows.getModel().getValue("bcm_entitymembertree%name", 0));
        assertEquals("25", rows.getModel().getValue("HALF", 1).toString());
    }

    @Test
    public void drillsFromTheAmountOfAJointSearchRowOfAReportModel() {
        srcType = "RPT";
        model();
        long ds = multiRow();
        DynamicObject single = Store.loadSingle("fidm_dataset_single", id(Store.query("fidm_dataset_single", null).get(0)));
        // groupby is emptied before the preview opens with a joint-search parameter.
        single.set("groupby", "");
        SaveServiceHelper.save(new DynamicObject[]{single});
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fidm_previewds_inh");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("dmmodelid", String.valueOf(modelId));
        param.setCustomParam("dataset_id", ds);
        param.setCustomParam("EVENT_DATA_JOINT_SEARCH", JSON.parseObject("{\"dimMembers\":{\"E\":\"E02\"}}"));
        // The preview opens under a new app home and the joint-search grid is its child; with
        // dimMembers E set to E02, row 0 is expected to be E02.
        FormView rows = child(Host.open(param, Host.open("fidm_apphome", null)), "fidm_join_search");

        assertEquals("E02", rows.getModel().getValue("Entity", 0));
        // Clicking the FMONEY link in row 0 opens bcm_datatrace, which carries the selected cell
        // and the first stored period's id as custom parameters.
        Host.hyperLink(rows, "entryentity", 0, "FMONEY");
        FormView trace = child(rows, "bcm_datatrace");
        java.util.Map<?, ?> cell = (java.util.Map<?, ?>) ((java.util.List<?>) trace.getFormShowParameter().getCustomParam("selectDimCell")).get(0);
        assertEquals("E02=50", cell.get("Entity") + "=" + cell.get("cellValue"));
        assertEquals(id(Store.query("bcm_periodmembertree", null).get(0)), (long) (Long) trace.getFormShowParameter().getCustomParam("period"));
    }

    @Test
    public void showsAJointSearchAtOnceAndAsksItsOpenerToRefreshOnClose() {
        model();
        long ds = multiRow();
        FormView home = Host.open("fidm_apphome", null);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fidm_previewds_inh");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("dmmodelid", String.valueOf(modelId));
        param.setCustomParam("dataset_id", ds);
        param.setCustomParam("EVENT_DATA_JOINT_SEARCH", JSON.parseObject("{\"dimMembers\":{\"E\":\"E02\"}}"));
        // The close callback is set so that the data returned on close can be checked.
        param.setCloseCallBack(new CloseCallBack("x", "preview"));
        FormView preview = Host.open(param, home);

        // With a joint search the confirm button is hidden and the result grid is already open as
        // a child.
        assertTrue(!preview.getVisible().get("btnok"));
        FormView rows = child(preview, "fidm_preview_multi_line");
        assertEquals("E02", rows.getModel().getValue("Entity", 0));
        assertEquals("50", rows.getModel().getValue("fmoney", 0).toString());

        Host.close(preview);
        assertEquals("Refresh all table for auto scroll", preview.getReturnData());
    }
}
