package kd.epm.far.formplugin.common.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

public class DataSetPreviewTest extends DatasetDesignerBase {

    @Test
    public void previewsAStoredDatasetForTheMemberPickedForItsCurrentPeriodDimension() {
        model();
        single("E.$Cur,A.A01,Y.FY2024,P.M12,AT.ATTotal,BP.Rpt");
        FormView list = openList();
        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_preview");
        FormView preview = child(list, "fidm_previewds_inh");

        Host.click(preview, "btnok");
        assertEquals("tip: 请选择维度变量“E”的值。", last(preview));

        Host.setValue(preview, "entity", Host.f7(preview, "entity").get(1).getPkValue());
        Host.click(preview, "btnok");
        FormView result = child(preview, "fidm_preview_multi_line");
        assertEquals("50", result.getModel().getValue("FMONEY", 0).toString());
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
        param.setCloseCallBack(new CloseCallBack("x", "preview"));
        FormView preview = Host.open(param, home);

        assertTrue(!preview.getVisible().get("btnok"));
        FormView rows = child(preview, "fidm_preview_multi_line");
        assertEquals("E02", rows.getModel().getValue("e", 0));
        assertEquals("50", rows.getModel().getValue("fmoney", 0).toString());

        Host.close(preview);
        assertEquals("Refresh all table for auto scroll", preview.getReturnData());
    }
}
