/*
 * Opens the EMR board list inside the emr_modelanalysis_list page and checks that it shows the EMR
 * catalog root and only EMR boards of the remembered model. It then runs the base-info edit and
 * the delete on a selected row, checking that each reaches the stored row. With no row selected,
 * delete only shows a tip.
 */
package kd.epm.far.formplugin.faranalysis.bizmodelanalysis;

import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.epm.far.formplugin.HostTestBase;

/**
 * The EMR board list, embedded in the EMR page emr_modelanalysis_list, whose plug-in (the EMR app's,
 * a stand-in here) approves each action: the list runs the action the page answers with.
 */
public class BizModelAnalysisListTest extends HostTestBase {

    @Test
    public void listsTheEmrBoardsAndLeavesEachActionToTheEmrPage() {
        save("fidm_model", "id", 100L, "number", "M1", "name", "Model 1", "modeltype", DisModelTypeEnum.EMR.getType(), "status", "1");
        save("far_usermemory", "modifier", 1L, "appsign", "1", "modelid", 100L);
        // Catalog type "4" is the EMR root, which the tree shows under the expected title for node
        // 200.
        save("fidm_tmplcatalog", "id", 200L, "number", "root", "name", "root", "model", 100L, "catalogtype", "4");
        save("fidm_template_emr", "number", "E0", "name", "E0", "model", 100L, "templatecatalog", 200L);
        // a board of the analysis design, kept in the same table, under its own catalog
        save("fidm_tmplcatalog", "id", 201L, "number", "root", "name", "root", "model", 100L, "catalogtype", DiscTemplateCatalogTypeEnum.FAR_CATALOG.getType());
        save("fidm_template", "number", "B0", "name", "B0", "model", 100L, "templatecatalog", 201L);
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("fidm_template_emr");
        param.setFormId("far_modelanalysislist");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("_submaintab_");
        // The list is opened into _submaintab_ of the EMR page, which is the parent that receives
        // the list's actions.
        FormView list = Host.open(param, Host.open("emr_modelanalysis_list", "epm"));
        assertEquals("业务模型分析", ((TreeView) list.getControl("templatecatalog")).getNode("200").getText());
        assertEquals("[E0]", ((BillList) list.getControl("billlistap")).getPageData().stream().map(r -> r.getString("number"))
                .collect(Collectors.toList()).toString());

        Host.selectRows(list, 0);
        Host.itemClick(list, "bar_baseinfo");
        FormView info = list.getChildren().values().stream().filter(v -> "far_analysis_baseinfo_emr".equals(v.getEntityId())).findFirst().get();
        Host.setValue(info, "name", "Sales board");
        // OK in the base-info dialog writes the new name to the stored E0 row, read back by its
        // number.
        Host.click(info, "btnok");
        assertEquals("Sales board", Store.query("fidm_template_emr", new QFilter[]{new QFilter("number", "=", "E0")}).get(0).getString("name"));

        // No indexes clears the selection, so delete refuses with a tip instead of deleting.
        Host.selectRows(list);
        Host.itemClick(list, "bar_delete");
        assertEquals("tip: 请选择具体行。", list.getMessages().get(list.getMessages().size() - 1));
        Host.selectRows(list, 0);
        Host.itemClick(list, "bar_delete");
        // Delete asks for confirmation first; answering yes removes E0 from the store.
        Host.confirm(list, true);
        assertTrue(Store.query("fidm_template_emr", new QFilter[]{new QFilter("number", "=", "E0")}).isEmpty());
    }
}
