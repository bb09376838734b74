/*
 * Opens home-page cards of far_cardapphome under a disclosure home page and reads what each card
 * pushes to its custom control. A card's content comes from its far_moduleandcard row: a linked
 * thematic analysis is rendered unless a permission class hides it from the user, and a chart
 * module is rendered as the matching analysis chart. A card with no row opens a configuration
 * dialog in design mode. Saving that dialog links the card, and later openings render the linked
 * theme.
 */
package kd.epm.far.formplugin.faranalysis.apphome;

import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.ModuleEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

public class FarCardApphomeTest extends HostTestBase {

    /**
     * Parent of every card; each test opens it before calling card().
     */
    private FormView home;

    /** A card of the home page, as "open far_cardapphome app=epm style.cardId=ID" opens it. */
    private FormView card(String cardId, boolean designMode) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("far_cardapphome");
        param.setAppId("epm");
        param.getOpenStyle().getCustParam().put("cardId", cardId);
        if (designMode) {
            // Only design mode adds ifDesignMode; without it an unlinked card does not open the
            // configuration dialog.
            param.getOpenStyle().getCustParam().put("ifDesignMode", "1");
        }
        return Host.open(param, home);
    }

    private static JSONObject sent(FormView view) {
        // Converts whatever the card last sent to a JSONObject, so dataType and nested fields can
        // be read.
        return (JSONObject) JSON.toJSON(((CustomControl) view.getControl("customcontrolap")).getData());
    }

    @Test
    public void rendersTheLinkedThemeUnlessTheUserMayNotSeeItAndLinksAnEmptyCardInDesignMode() {
        save("fidm_model", "id", 100L, "number", "M1", "name", "Model 1", "modeltype", DisModelTypeEnum.CM.getType(), "status", "1");
        save("far_themeanalysis", "id", 400L, "number", "T0", "name", "Theme 0", "model", 100L);
        save("far_themeanalysis", "id", 401L, "number", "T1", "name", "Theme 1", "model", 100L);
        // Theme 409 belongs to model 109, so the theme picker for model 100 offers only 400 and
        // 401, hence the expected size 2.
        save("far_themeanalysis", "id", 409L, "number", "T9", "name", "Theme of another model", "model", 109L);
        save("far_themeanalysisboard", "name", "Board", "model", 100L, "themeanalysis", 400L, "sequence", 1,
                "viewdata", "{\"queryConfig\":{\"dimList\":[]},\"itemList\":[]}");
        save("far_moduleandcard", "card", 700L, "cardtype", "thematicanalysis", "thematicanalysis", 400L);
        save("far_moduleandcard", "card", 701L, "cardtype", "thematicanalysis", "thematicanalysis", 401L);
        // Theme 401 is assigned to permission class PC, which user 1 does not hold, so card 701,
        // which links 401, shows the no-permission error while card 700 shows Board.
        DynamicObject nobody = save("fidm_permclass", "number", "PC", "fidmmodel", 100L, "app", "far");
        save("bcm_permclass_entity", "entityname", "far_themeanalysis", "entityid", 401L, "fidmmodel", 100L, "app", "far",
                "permclass", nobody.getPkValue());
        home = Host.open("fidm_apphome", null);

        FormView shown = card("700", false);
        assertEquals("DATA_THEME_INIT", sent(shown).getString("dataType"));
        assertTrue(sent(shown).toJSONString().contains("Board"));
        FormView hidden = card("701", false);
        assertEquals("您无权查看当前卡片。", sent(hidden).getJSONObject("data").getJSONObject("error").getString("msg"));

        // Card 702 has no far_moduleandcard row, so in design mode it opens far_publishcardcontent
        // as a child.
        FormView empty = card("702", true);
        FormView config = empty.getChildren().values().stream().filter(c -> "far_publishcardcontent".equals(c.getEntityId()))
                .findFirst().orElse(null);
        Host.setValue(config, "cardtype", "thematicanalysis");
        Host.click(config, "btnok");
        // With only the card type chosen, OK is refused with a tip and the dialog stays open.
        assertEquals("tip: 请选择体系和卡片内容。", config.getMessages().get(config.getMessages().size() - 1));
        Host.setValue(config, "model", 100L);
        assertEquals(2, Host.f7(config, "thematicanalysis").size());
        Host.setValue(config, "thematicanalysis", 400L);
        Host.click(config, "btnok");
        assertTrue(config.isClosed());
        // After saving, the design-mode card shows DATA_HOME_INIT, while a fresh non-design
        // opening of 702 gets DATA_THEME_INIT, proving the link was stored.
        assertEquals("DATA_HOME_INIT", sent(empty).getString("dataType"));
        assertTrue(sent(empty).toJSONString().contains("Board"));
        assertEquals("DATA_THEME_INIT", sent(card("702", false)).getString("dataType"));
    }

    @Test
    public void rendersADisclosureChartComponentAsAChartOfTheSameKind() {
        save("fidm_model", "id", 100L, "number", "M1", "name", "Model 1", "modeltype", DisModelTypeEnum.CM.getType(), "status", "1");
        save("fidm_modulerepository", "id", 600L, "model", 100L, "number", "P1", "name", "Pie", "type", ModuleEnum.PIE.getType(),
                "properties", "{\"dataset\":{\"id\":\"1\"}}");
        save("far_moduleandcard", "card", 700L, "cardtype", "module", "modulerepository", 600L);
        home = Host.open("fidm_apphome", null);
        // A module of PIE type maps to analysis_chart_pie, the first item of the chart's itemList.
        assertEquals("analysis_chart_pie", sent(card("700", false)).getJSONArray("itemList").getJSONObject(0).getString("type"));
    }
}
