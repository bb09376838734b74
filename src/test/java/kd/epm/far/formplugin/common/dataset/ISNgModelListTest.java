/*
 * Checks the integration-source list (bcm_isngmodel) opened from the app home. It shows only the
 * sources of the model stored in far_usermemory, sorted by number, and a refresh picks up a newly
 * saved row. A row's number hyperlink opens an edit form carrying that row's id. Switching the
 * model filter to a disabled model shows a tip and lists that model's sources.
 */
package kd.epm.far.formplugin.common.dataset;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

public class ISNgModelListTest extends HostTestBase {

    /**
     * Numbers of the rows on the list's current page, in the order shown.
     */
    private static List<String> shown(FormView list) {
        return ((BillList) list.getControl("billlistap")).getPageData().stream()
                .map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    public void listsTheWorkingModelsIntegrationSourcesAndOpensOneToEdit() {
        long m1 = DynamicObject.toLong(save("fidm_model", "number", "M1", "name", "Model 1", "modeltype", DisModelTypeEnum.CM.getType(), "status", "1")
                .getPkValue());
        long m2 = DynamicObject.toLong(save("fidm_model", "number", "M2", "name", "Model 2", "modeltype", DisModelTypeEnum.CM.getType(), "status", "0")
                .getPkValue());
        // The memory row points at M1, and the first assertion shows only M1's sources, so M2's S3
        // is hidden at first.
        save("far_usermemory", "modifier", 1L, "appsign", "1", "modelid", m1);
        // S2 is saved before S1, so the expected [S1, S2] shows the list orders by number, not by
        // insertion.
        save("bcm_isngmodel", "number", "S2", "name", "S2", "model", m1);
        long s1 = DynamicObject.toLong(save("bcm_isngmodel", "number", "S1", "name", "S1", "model", m1).getPkValue());
        save("bcm_isngmodel", "number", "S3", "name", "S3", "model", m2);
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("bcm_isngmodel");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        FormView list = Host.open(param, Host.open("fidm_apphome", null));

        assertEquals("[S1, S2]", shown(list).toString());
        save("bcm_isngmodel", "number", "S4", "name", "S4", "model", m1);
        Host.itemClick(list, "btn_refresh");
        assertEquals("[S1, S2, S4]", shown(list).toString());

        Host.hyperLink(list, 0, "number");
        // Takes the first child form opened by the hyperlink; it must be a bcm_isngmodel form
        // whose custom id parameter is S1's id.
        FormView source = list.getChildren().values().iterator().next();
        assertEquals("bcm_isngmodel/" + s1, source.getEntityId() + "/" + source.getFormShowParameter().getCustomParam("id"));

        Host.setValue(list, "dmmodel", m2);
        // M2 has status 0: choosing it gives a disabled-model tip but still lists its source S3.
        assertEquals("[tip: 体系“Model 2”已禁用。]", list.getMessages().toString());
        assertEquals("[S3]", shown(list).toString());
    }
}
