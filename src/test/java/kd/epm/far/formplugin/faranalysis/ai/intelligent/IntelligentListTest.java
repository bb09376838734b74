/*
 * Checks that opening the intelligent-analysis list over fidm_template for the remembered model
 * creates a root catalog of type "3". The list shows none of the model's other boards, picks up a
 * board once one is saved under that root and the list is refreshed, and hands the catalog type to
 * the add form. The far_usermemory row points user 1 at model 100, which the list opens on.
 */
package kd.epm.far.formplugin.faranalysis.ai.intelligent;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import static org.junit.Assert.assertEquals;

import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

public class IntelligentListTest extends HostTestBase {

    @Test
    public void listsTheAiDashboardsUnderARootOfTheirOwnCatalogType() {
        save("fidm_model", "id", 100L, "number", "M1", "name", "Model 1", "modeltype", DisModelTypeEnum.CM.getType(), "status", "1");
        save("far_usermemory", "modifier", 1L, "appsign", "1", "modelid", 100L);
        // The type-"1" catalog and its board B0 test the filter: B0 shares the model but must
        // never appear, so the page starts empty.
        save("fidm_tmplcatalog", "id", 200L, "number", "root", "name", "root", "model", 100L, "catalogtype", "1");
        save("fidm_template", "number", "B0", "name", "B0", "model", 100L, "templatecatalog", 200L, "status", "0");
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("fidm_template");
        param.setFormId("far_intelligentlist");
        param.setAppId("epm");
        FormView list = Host.open(param, Host.open("fidm_apphome", null));

        // The root is looked up by catalog type rather than by id because the list creates it on
        // opening; get() fails the test if no such catalog was created.
        DynamicObject root = Store.query("fidm_tmplcatalog", null).stream().filter(c -> "3".equals(c.getString("catalogtype")))
                .findFirst().get();
        assertEquals("智能分析", ((TreeView) list.getControl("templatecatalog")).getNode(root.getPkValue().toString()).getText());
        assertEquals(0, ((BillList) list.getControl("billlistap")).getPageData().size());

        save("fidm_template", "number", "AI1", "name", "AI1", "model", 100L, "templatecatalog", root.getPkValue(), "status", "0");
        // Saving the row directly does not touch the open grid, so the refresh is what makes AI1
        // show up.
        Host.itemClick(list, "bar_refresh");
        assertEquals("[AI1]", ((BillList) list.getControl("billlistap")).getPageData().stream().map(r -> r.getString("number"))
                .collect(Collectors.toList()).toString());
        Host.itemClick(list, "bar_add");
        // Taking the first child is enough because the add button is the only action that has
        // opened a child of this list.
        FormView add = list.getChildren().values().iterator().next();
        assertEquals("3", add.getFormShowParameter().getCustomParam("ctg_type"));
    }
}
