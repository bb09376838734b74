/*
 * Opens the move dialog with a model, a scheme and the two-catalog tree list the pivot page would
 * pass. It then checks that adding without a selection gives a tip, and that search and next find
 * Costs. Adding with Costs selected closes the dialog, returns the catalog's id, and stores it as
 * the scheme's catalog.
 */
package kd.epm.far.formplugin.faranalysis.pivot.uitls;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

/** Moving a pivot scheme to another catalog (far_template_move, as the pivot page opens it). */
public class PivotMovePluginTest extends HostTestBase {

    private static long id(DynamicObject row) {
        return DynamicObject.toLong(row.getPkValue());
    }

    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    @Test
    public void movesTheSchemeToTheCatalogFoundAndPicked() {
        long model = id(save("fidm_model", "number", "M1", "name", "Model 1", "modeltype", DisModelTypeEnum.CM.getType(), "status", "1"));
        long c1 = id(save("far_pivotcatalog", "number", "C1", "name", "Sales", "model", model, "parent", 0L));
        long c2 = id(save("far_pivotcatalog", "number", "C2", "name", "Costs", "model", model, "parent", 0L));
        long scheme = id(save("far_pivot_scheme", "number", "S1", "name", "Scheme 1", "model", model, "catalog", c1));
        FormShowParameter param = new FormShowParameter();
        param.setFormId("far_template_move");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("modelId", model);
        param.setCustomParam("schemeId", scheme);
        // Both catalogs are top level, with parentid "0" and type catalog, and they match the rows
        // saved above.
        param.setCustomParam("treelist", JSON.parseArray("[{\"id\":\"" + c1 + "\",\"parentid\":\"0\",\"name\":\"Sales\",\"type\":\"catalog\"},"
                + "{\"id\":\"" + c2 + "\",\"parentid\":\"0\",\"name\":\"Costs\",\"type\":\"catalog\"}]"));
        FormView move = Host.open(param, Host.open("fidm_apphome", null));

        Host.click(move, "bar_add");
        // Nothing is selected yet, so add only gives a tip.
        assertEquals("tip: 请先选择分析分类。", last(move));
        // "cos" matches only Costs, which becomes the selection; searchnext then reports it is the
        // last match.
        Host.search(move, "searchap", "cos");
        Host.click(move, "searchnext");
        assertEquals("tip: 当前选中的是最后一条内容。", last(move));
        Host.click(move, "bar_add");
        assertTrue(move.isClosed());
        // The dialog returns the picked catalog's id as a string.
        assertEquals(String.valueOf(c2), move.getReturnData());
        // The move is stored: the scheme's catalog changes from c1 to c2.
        assertEquals(c2, Store.loadSingle("far_pivot_scheme", scheme).getLong("catalog"));
    }
}
