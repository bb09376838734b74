/*
 * Tests the consolidation pivot page opened in a main tab. It covers catalog ordering, moving,
 * deleting and editing; a pop-up dataset made in the guide editor; switching schemes and models;
 * conditional-format events; and saving the table layout. Each test starts with pivot(), which
 * saves a model, two top catalogs and one scheme under the second, then keeps their ids in fields
 * for the asserts. The tree is read back as a flat depth-first list of texts. last and sent read
 * the page's latest message and the data handed to the table control. Tests that record the
 * platform version rely on dropVersion to clear it after each test.
 */
package kd.epm.far.formplugin.faranalysis.pivot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.formplugin.HostTestBase;

/** The consolidation pivot page (bcm_far_pivot under the consolidation app): catalogs, schemes and conditional formats. */
public class PivotViewCmPluginTest extends HostTestBase {

    private static final String TABLE = "customcontrolap";

    /**
     * The ids in these fields are set only by pivot() and stay 0 until it runs.
     */
    private long model;

    private long c1;

    private long c2;

    private long scheme;

    private FormView pivot() {
        model = id(save("bcm_model", "number", "M1", "name", "Model 1", "shownumber", "M1"));
        // Sequences 1 and 2 put Cat 1 before Cat 2 in the tree.
        c1 = id(save("far_pivotcatalog", "number", "C1", "name", "Cat 1", "model", model, "model_type", "bcm_model", "parent", 0L, "sequence", 1));
        c2 = id(save("far_pivotcatalog", "number", "C2", "name", "Cat 2", "model", model, "model_type", "bcm_model", "parent", 0L, "sequence", 2));
        // The scheme sits under c2, so it is listed right after Cat 2 in the depth-first texts.
        scheme = id(save("far_pivot_scheme", "number", "S1", "name", "Scheme 1", "model", model, "model_type", "bcm_model", "catalog", c2));
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_far_pivot");
        param.setAppId("bcm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return Host.open(param, Host.open("fidm_apphome", null));
    }

    private static long id(DynamicObject row) {
        return DynamicObject.toLong(row.getPkValue());
    }

    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    /** The texts of the tree's nodes under the root, depth first. */
    private static List<String> nodes(FormView pivot) {
        List<String> texts = new ArrayList<>();
        ((TreeView) pivot.getControl("catalog")).getNodes().forEach(root -> texts(root, texts));
        // Drops the first text collected, the tree's outermost node, so the list starts at its
        // first child. An empty tree makes remove throw IndexOutOfBoundsException.
        texts.remove(0);
        return texts;
    }

    private static void texts(TreeNode node, List<String> texts) {
        texts.add(node.getText());
        // Leaf nodes have null children, so recursion stops there.
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> texts(c, texts));
        }
    }

    private static JSONObject sent(FormView pivot) {
        // Serialising and reparsing turns whatever object the control holds into a JSONObject.
        return JSON.parseObject(JSON.toJSONString(((CustomControl) pivot.getControl(TABLE)).getData()));
    }

    @Test
    public void managesTheCatalogsOfSchemes() throws Exception {
        FormView pivot = pivot();
        Host.setValue(pivot, "model", model);
        assertEquals("[默认分析分类, Cat 1, Cat 2, Scheme 1]", nodes(pivot).toString());

        Host.treeNodeClick(pivot, "catalog", "0");
        // Node 0 is the tree's root catalog, and moving it up is refused with a tip.
        Host.click(pivot, "btn_up");
        assertEquals("tip: 根节点不允许移动。", last(pivot));
        Host.treeNodeClick(pivot, "catalog", String.valueOf(c2));
        Host.click(pivot, "btn_up");
        // Moving Cat 2 up swaps it with Cat 1, and Scheme 1 moves along as its child.
        assertEquals("[默认分析分类, Cat 2, Scheme 1, Cat 1]", nodes(pivot).toString());
        // The stored sequence follows the move, from 2 to 1.
        assertEquals(1, Store.loadSingle("far_pivotcatalog", c2).getInt("sequence"));

        Host.click(pivot, "btn_delete");
        Host.confirm(pivot, true);
        // Cat 2 is still focused and holds Scheme 1, so deleting it is refused even after
        // confirming.
        assertEquals("tip: 当前分类下存在方案，无法删除当前分类节点。", last(pivot));
        Host.treeNodeClick(pivot, "catalog", String.valueOf(c1));
        Host.click(pivot, "btn_delete");
        Host.confirm(pivot, true);
        assertEquals("success: 删除成功。", last(pivot));
        assertFalse(nodes(pivot).contains("Cat 1"));

        // the catalog editor (far_pivotcatalog) opens behind the version gate: this test records the version
        PivotViewPluginTest.version("insert into t_bas_industry_version values ('1', 'cosmic_bos', '5.0.011.0', null)");
        // The catalog editor only opens because the version row was just recorded.
        Host.click(pivot, "btn_addnew");
        FormView catalog = catalog(pivot);
        Host.setValue(catalog, "number", "C3");
        Host.setValue(catalog, "name", "Cat 3");
        Host.invokeOperation(catalog, "save");
        assertEquals("success: 保存成功。", last(pivot));
        assertEquals("[默认分析分类, Cat 2, Scheme 1, Cat 3]", nodes(pivot).toString());

        // moved under Cat 2 in its editor
        long c3 = id(Store.query("far_pivotcatalog", new QFilter[]{new QFilter("number", "=", "C3")}).get(0));
        Host.treeNodeClick(pivot, "catalog", String.valueOf(c3));
        Host.click(pivot, "btn_modify");
        catalog = catalog(pivot);
        Host.setValue(catalog, "parent", c2);
        Host.invokeOperation(catalog, "save");
        // After the editor saves parent c2, the tree node of C3 reports c2 as its parent id.
        assertEquals(String.valueOf(c2), ((TreeView) pivot.getControl("catalog")).getNode(String.valueOf(c3)).getParentid());
    }

    /** A scheme without a dataset gets a new pop-up dataset from the guide editor (behind the version gate). */
    @Test
    public void keepsThePopUpDatasetMadeInTheGuideEditorInTheScheme() throws Exception {
        FormView pivot = pivot();
        // A fidm_model row with the same id as the bcm_model, typed CM, plus one Entity dimension
        // with short number E, is what the guide editor lists.
        save("fidm_model", "id", model, "number", "M1", "name", "Model 1", "modeltype", DisModelTypeEnum.CM.getType());
        save("bcm_dimension", "model", model, "number", "Entity", "name", "Entity", "shortnumber", "E", "membermodel", "bcm_userdefinedmembertree", "dseq", 1);
        Host.setValue(pivot, "model", model);
        Host.treeNodeClick(pivot, "catalog", String.valueOf(scheme));
        PivotViewPluginTest.version("insert into t_bas_industry_version values ('1', 'cosmic_bos', '5.0.011.0', null)");
        Host.click(pivot, "btn_newpop");
        // The confirmation must be answered before the fidm_dataset_single_edit child opens.
        Host.confirm(pivot, true);
        FormView pop = pivot.getChildren().values().stream().filter(c -> "fidm_dataset_single_edit".equals(c.getEntityId())).findFirst().get();
        Host.treeNodeClick(pop, "treeviewap", "Entity");
        Host.treeNodeClick(pop, "treeviewap", "fmoney");
        Host.setValue(pop, "cur", true, 0);
        Host.click(pop, "btnok");
        // Picking Entity and fmoney and ticking cur on row 0 yields the expression E.$Cur, stored
        // in the scheme's dataparams under datasetDto.
        assertEquals("E.$Cur", JSON.parseObject(Store.loadSingle("far_pivot_scheme", scheme).getString("dataparams")).getJSONObject("datasetDto").getString("expression"));
    }

    @After
    public void dropVersion() throws Exception {
        // Runs after every test, including those that never inserted a version row.
        PivotViewPluginTest.version("delete from t_bas_industry_version");
    }

    private static FormView catalog(FormView pivot) {
        // Closed editors are skipped, so a second open after an earlier save finds the new editor;
        // get throws if none is open.
        return pivot.getChildren().values().stream().filter(c -> "far_pivotcatalog".equals(c.getEntityId()) && !c.isClosed()).findFirst().get();
    }

    @Test
    public void opensASchemeFromTheTreeAndStartsAfreshOnAnotherModel() {
        FormView pivot = pivot();
        // With no model chosen, the page's last message asks for one.
        assertEquals("tip: 请先选择体系", last(pivot));
        Host.setValue(pivot, "model", model);
        Host.treeNodeClick(pivot, "catalog", String.valueOf(scheme));
        assertEquals(scheme, ((DynamicObject) pivot.getModel().getValue("scheme")).getLong("id"));
        // btn_delete is disabled while a scheme is open.
        assertFalse(pivot.getEnabled().get("btn_delete"));

        long other = id(save("bcm_model", "number", "M2", "name", "Model 2", "shownumber", "M2"));
        Host.setValue(pivot, "model", other);
        assertNull(pivot.getModel().getValue("scheme"));
        // The other model has no catalogs, so only the default catalog node remains; the scheme is
        // cleared and the page init is sent again.
        assertEquals("[默认分析分类]", nodes(pivot).toString());
        assertEquals("PIVOT_PAGE_INIT", sent(pivot).getString("dataType"));
    }

    @Test
    public void keepsTheConditionalFormatsOfTheOpenScheme() {
        FormView pivot = pivot();
        Host.setValue(pivot, "model", model);
        Host.treeNodeClick(pivot, "catalog", String.valueOf(scheme));
        // openTarget add creates a condition for the open scheme; the reply carries the new id and
        // the scheme id.
        Host.customEvent(pivot, TABLE, "EVENT_PIVOT_STYLE_CONDI_SAVE", "{\"openTarget\":\"add\",\"data\":{\"name\":\"Red\",\"scopes\":\"[]\","
                + "\"styles\":\"{}\",\"headers\":\"[]\",\"typeCell\":\"1\",\"typeHeader\":\"1\",\"index\":\"1\",\"enabled\":\"true\"}}");
        String style = sent(pivot).getJSONObject("PivotStyleCondi").getString("id");
        assertEquals(String.valueOf(scheme), sent(pivot).getJSONObject("PivotStyleCondi").getString("pivotSchemeId"));

        long foreign = id(save("far_pivotstylecondi", "name", "Other", "pivotschemeid", 9L));
        // Edits a condition that belongs to scheme 9, not the open scheme: nothing is sent back
        // and the stored name stays Other.
        Host.customEvent(pivot, TABLE, "EVENT_PIVOT_STYLE_CONDI_SAVE", "{\"openTarget\":\"edit\",\"data\":{\"id\":\"" + foreign + "\",\"name\":\"X\"}}");
        assertNull(sent(pivot).get("PivotStyleCondi"));
        assertEquals("Other", Store.loadSingle("far_pivotstylecondi", foreign).getString("name"));

        // Sets index to 5 as an Int through a modify event, and the query-all reply then shows
        // "5".
        Host.customEvent(pivot, TABLE, "EVENT_PIVOT_STYLE_CONDI_MODIFY", "{\"ids\":[\"" + style + "\"],\"data\":[{\"id\":\"" + style
                + "\",\"propName\":\"index\",\"propValue\":\"5\",\"propType\":\"Int\"}]}");
        assertTrue(sent(pivot).getBoolean("isSuccess"));
        Host.customEvent(pivot, TABLE, "EVENT_PIVOT_STYLE_CONDI_QUERY_ALL", null);
        assertEquals("5", sent(pivot).getJSONArray("pivotStyleCondiList").getJSONObject(0).getString("index"));

        Host.customEvent(pivot, TABLE, "EVENT_PIVOT_STYLE_CONDI_DELETE", "{\"data\":[\"" + style + "\",\"" + foreign + "\"]}");
        assertTrue(sent(pivot).getBoolean("isSuccess"));
        // Of the two ids sent for deletion, one row remains.
        assertEquals(1, Store.query("far_pivotstylecondi", new QFilter[0]).size());
    }

    @Test
    public void savesTheTableLayoutIntoAnExistingSchemeOnly() {
        FormView pivot = pivot();
        Host.setValue(pivot, "model", model);
        Host.treeNodeClick(pivot, "catalog", String.valueOf(scheme));
        Host.customEvent(pivot, TABLE, "EVENT_PIVOT_SAVE", "{\"PivotModel\":{\"id\":\"" + scheme + "\",\"fields\":{\"rows\":[\"E\"]},\"config\":{}}}");
        assertEquals("success: 方案保存成功。", last(pivot));
        // The fields object of PivotModel is stored verbatim as pivotfields.
        assertEquals("{\"rows\":[\"E\"]}", Store.loadSingle("far_pivot_scheme", scheme).getString("pivotfields"));

        Host.customEvent(pivot, TABLE, "EVENT_PIVOT_SAVE", "{\"PivotModel\":{\"id\":\"999\",\"fields\":{}}}");
        // Id 999 matches no scheme, so the save is refused with a tip.
        assertEquals("tip: 透视方案不存在或已被删除。", last(pivot));
    }
}
