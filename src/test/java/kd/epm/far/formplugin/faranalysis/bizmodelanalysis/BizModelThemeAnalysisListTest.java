/*
 * Checks the theme-analysis list opened inside the EMR theme page. It checks that the list shows
 * the model's themes, that copy and delete go through once the parent page answers, and that
 * preview and layout open their pages with the expected data. The far_usermemory row points at
 * model 100, whose only theme T0 is what the list must show. The helpers opened and sent find an
 * open view by entity id and read what its custom control was given.
 */
package kd.epm.far.formplugin.faranalysis.bizmodelanalysis;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

/**
 * The EMR theme list, embedded in the EMR page emr_themeanalysis_list, whose plug-in (the EMR app's,
 * a stand-in here) approves each action: the list runs the action the page answers with.
 */
public class BizModelThemeAnalysisListTest extends HostTestBase {

    @Test
    public void listsTheThemesAndLeavesEachActionToTheEmrPage() {
        save("fidm_model", "id", 100L, "number", "M1", "name", "Model 1", "modeltype", DisModelTypeEnum.EMR.getType(), "status", "1");
        save("far_usermemory", "modifier", 1L, "appsign", "1", "modelid", 100L);
        save("far_themeanalysis", "number", "T0", "name", "T0", "model", 100L);
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("far_themeanalysis");
        param.setFormId("far_modeltheanalysislist");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("_submaintab_");
        // The list opens with emr_themeanalysis_list as its parent, so each button's action is
        // approved by that page's plug-in before the list runs it.
        FormView list = Host.open(param, Host.open("emr_themeanalysis_list", "epm"));
        assertEquals("[T0]", ((BillList) list.getControl("billlistap")).getPageData().stream().map(r -> r.getString("number"))
                .collect(Collectors.toList()).toString());

        Host.selectRows(list, 0);
        Host.click(list, "btn_copy");
        // One row was saved and the copy adds one, giving 2.
        assertEquals(2, Store.query("far_themeanalysis", null).size());
        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_delete");
        // Delete only runs after the confirmation is answered yes, so the count falls from 2 back
        // to 1.
        Host.confirm(list, true);
        assertEquals(1, Store.query("far_themeanalysis", null).size());

        // the theme's view and layout pages
        Host.selectRows(list, 0);
        Host.click(list, "btn_preview");
        // The preview page's custom control is handed data whose dataType marks a theme
        // initialisation.
        assertEquals("DATA_THEME_INIT", sent(opened("far_modeltheanalysisview")).getString("dataType"));
        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_edit_item");
        assertTrue(sent(opened("far_modeltheanalylayout")).getBoolean("designMode"));
    }

    private static FormView opened(String formId) {
        // findFirst().get() throws NoSuchElementException when no open view has that entity,
        // failing the test at this point.
        return Host.views().values().stream().filter(v -> formId.equals(v.getEntityId())).findFirst().get();
    }

    private static com.alibaba.fastjson.JSONObject sent(FormView view) {
        // Converts the control's data with fastjson and casts it to JSONObject, so the cast fails
        // if the data is not object-shaped.
        return (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSON.toJSON(((kd.bos.ext.form.control.CustomControl) view.getControl("customcontrolap")).getData());
    }
}
