/*
 * Tests the disclosure pivot page, which only opens once a platform version row is recorded
 * directly in the in-memory meta database. The helpers chain as follows: scheme names and saves a
 * scheme in the dialog; refresh picks a member in the parameter panel and updates; rows reads the
 * table's rows either inline or from the temp file they were written to. saveLayout answers the
 * page's save request with a fixed layout. dataset builds a grouped multi-row dataset whose entity
 * part carries the parameter. dropVersion clears the row after each test, and version is public so
 * the consolidation pivot test can reuse it.
 */
package kd.epm.far.formplugin.faranalysis.pivot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.epm.far.formplugin.common.dataset.DatasetDesignerBase;

/**
 * The disclosure pivot page (far_pivot), which acts under the disclosure app only, behind the
 * licence and version gate: this test's own setup records the platform version the gate asks for
 * (t_bas_industry_version), and takes it away after.
 */
public class PivotViewPluginTest extends DatasetDesignerBase {

    private static final String TABLE = "customcontrolap";

    /**
     * In-memory H2 in MySQL mode; DB_CLOSE_DELAY=-1 keeps the database and its rows alive after
     * the last connection closes.
     */
    private static final String URL = "jdbc:h2:mem:meta;DB_CLOSE_DELAY=-1;MODE=MySQL";

    public static void version(String sql) throws Exception {
        // Queries through the platform's meta route before opening a direct JDBC connection to the
        // same in-memory database by name.
        DB.query(DBRoute.meta, "select 1", rs -> null);
        try (Connection conn = DriverManager.getConnection(URL); Statement st = conn.createStatement()) {
            st.execute(sql);
        }
    }

    @After
    public void dropVersion() throws Exception {
        version("delete from t_bas_industry_version");
    }

    private FormView pivot() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("far_pivot");
        param.setAppId("far");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return Host.open(param, Host.open("fidm_apphome", null));
    }

    @Test
    public void opensTheDisclosurePivotOnlyOnceThePlatformVersionIsRecordedAndAddsACatalog() throws Exception {
        model();
        // Without the version row, opening the page gives null.
        assertNull(pivot());
        version("insert into t_bas_industry_version values ('1', 'cosmic_bos', '5.0.011.0', null)");
        FormView pivot = pivot();
        Host.setValue(pivot, "model", modelId);
        Host.click(pivot, "btn_addnew");
        FormView catalog = pivot.getChildren().values().stream().filter(c -> "far_pivotcatalog".equals(c.getEntityId()) && !c.isClosed()).findFirst().get();
        Host.setValue(catalog, "number", "C1");
        Host.setValue(catalog, "name", "Cat 1");
        Host.invokeOperation(catalog, "save");
        assertEquals("success: 保存成功。", pivot.getMessages().get(pivot.getMessages().size() - 1));
        // Cat 1 is the second child of the first root node, after the child already there.
        assertEquals("Cat 1", ((TreeView) pivot.getControl("catalog")).getNodes().get(0).getChildren().get(1).getText());
        Host.itemClick(pivot, "btn_newscheme");
        // reduce keeps the last child view, which is the scheme dialog the item opened.
        assertEquals("far_pivot_scheme", pivot.getChildren().values().stream().reduce((a, b) -> b).get().getEntityId());
    }

    /** Names a new scheme (or the copy that saving as makes) in the dialog the item opens, and saves it; its id. */
    private static long scheme(FormView pivot, String item, String number) {
        Host.itemClick(pivot, item);
        FormView scheme = child(pivot, "far_pivot_scheme");
        Host.setValue(scheme, "number", number);
        Host.setValue(scheme, "name", "Scheme " + number);
        Host.invokeOperation(scheme, "save");
        // The new id is found by number; get(0) throws if the save made no row.
        return id(Store.query("far_pivot_scheme", new QFilter[]{new QFilter("number", "=", number)}).get(0));
    }

    /** Picks the scheme's parameter member in the panel and refreshes: the rows the table gets. */
    private List<String> refresh(FormView pivot, String entity) throws IOException {
        // Sets the panel's entity field to the primary key of the member with that number, then
        // refreshes the pivot.
        Host.setValue(child(pivot, "far_pivot_f7"), "entity", Store.query("bcm_entitymembertree", new QFilter[]{new QFilter("number", "=", entity)}).get(0).getPkValue());
        Host.click(pivot, "btn_update");
        return rows(pivot);
    }

    /** Saves the open scheme as the table answers the page's request: its layout into the scheme the page names. */
    private static void saveLayout(FormView pivot) {
        // The page names the scheme it wants saved in its sent data, and the answer saves a layout
        // with Entity as the row field.
        String scheme = sent(pivot).getString("schemeId");
        Host.customEvent(pivot, TABLE, "EVENT_PIVOT_SAVE", "{\"PivotModel\":{\"id\":\"" + scheme + "\",\"fields\":{\"rows\":[\"Entity\"]},\"config\":{}}}");
    }

    private static JSONObject sent(FormView pivot) {
        return JSON.parseObject(JSON.toJSONString(((CustomControl) pivot.getControl(TABLE)).getData()));
    }

    /** The rows the table was last sent (in the message, or in the file it names): entity and amount. */
    private static List<String> rows(FormView pivot) throws IOException {
        JSONObject sent = sent(pivot);
        // When the rows were written to a temp file, the file's contents replace the inline
        // message before parsing.
        if (sent.containsKey("ayncFileUrl")) {
            try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(sent.getString("ayncFileUrl"))) {
                sent = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        }
        return sent.getJSONObject("PivotModel").getJSONArray("data").stream()
                .map(r -> ((JSONObject) r).getString("Entity") + " " + ((JSONObject) r).getBigDecimal("FMONEY").intValue()).collect(Collectors.toList());
    }

    /** A multi-row dataset of the model on the entity members given (with A01 FY2024 M12), grouped by entity; its id. */
    private long dataset(String entity) {
        long ds = id(save("fidm_dataset", "number", "DS3", "name", "Rows", "discmodel", modelId, "type", "2", "scope", "1", "status", "1",
                "category", 0L, "datasrctype", srcType, "chapterid", 0L));
        save("fidm_dataset_single", "dataset", ds, "datasrctype", srcType, "datasrcid", modelId, "value", "FMONEY", "asc", "1", "top", 0,
                "expression", entity + ",A.A01,FY.FY2024,P.M12,AT.ATTotal,BP.Rpt", "groupby", "E", "data", "{\"columns\":[]}");
        return ds;
    }

    /** A several-members parameter ($Curs) takes the members ticked in the picker its panel field opens. */
    @Test
    public void refreshesOnTheMembersTickedForASeveralMembersParameter() throws Exception {
        model();
        long ds = dataset("E.$Curs");
        version("insert into t_bas_industry_version values ('1', 'cosmic_bos', '5.0.011.0', null)");
        FormView pivot = pivot();
        Host.setValue(pivot, "model", modelId);
        Host.treeNodeClick(pivot, "catalog", String.valueOf(scheme(pivot, "btn_newscheme", "S1")));
        Host.setValue(pivot, "dataset_basedata", ds);
        FormView panel = child(pivot, "far_pivot_f7");
        Host.click(panel, "entity");
        FormView picker = child(panel, "bcm_entitymembertree");
        // Ticks the first two members; closing the picker hands them back to the $Curs parameter.
        Host.selectRows(picker, 0, 1);
        Host.close(picker);
        Host.click(pivot, "btn_update");
        // Rows are sorted because their order is not fixed.
        assertEquals("[E01 100, E02 50]", rows(pivot).stream().sorted().collect(Collectors.toList()).toString());
    }

    @Test
    public void runsTheSchemeJobsOnTheValuesOfTheDataset() throws Exception {
        model();
        long ds = dataset("E.$Cur");
        version("insert into t_bas_industry_version values ('1', 'cosmic_bos', '5.0.011.0', null)");
        FormView pivot = pivot();
        Host.setValue(pivot, "model", modelId);
        TreeView tree = (TreeView) pivot.getControl("catalog");
        // The first catalog under the root, which is focused after the model is set, receives the
        // new schemes.
        String catalog = tree.getNodes().get(0).getChildren().get(0).getId();

        // a new scheme in the focused catalog, then its dataset: the entity parameter has no default yet
        long s1 = scheme(pivot, "btn_newscheme", "S1");
        assertEquals("success: 方案保存成功。", last(pivot));
        assertEquals(catalog, tree.getNode(String.valueOf(s1)).getParentid());
        Host.treeNodeClick(pivot, "catalog", String.valueOf(s1));
        Host.setValue(pivot, "dataset_basedata", ds);
        // $Cur has no default member yet, so choosing the dataset only asks for the parameters to
        // be completed.
        assertEquals("tip: 请先补全数据集参数。", last(pivot));
        assertEquals("[E02 50]", refresh(pivot, "E02").toString());
        Host.itemClick(pivot, "btn_save");
        // btn_save asks the table for its layout, and saveLayout sends the answer.
        saveLayout(pivot);
        assertEquals("success: 方案保存成功。", last(pivot));

        // saved as a second scheme, which takes another member
        long s2 = scheme(pivot, "btn_savenew", "S2");
        saveLayout(pivot);
        assertEquals(catalog, tree.getNode(String.valueOf(s2)).getParentid());
        Host.treeNodeClick(pivot, "catalog", String.valueOf(s2));
        // The copy keeps S1's parameter, E02, until it is refreshed with E01.
        assertEquals("[E02 50]", rows(pivot).toString());
        assertEquals("[E01 100]", refresh(pivot, "E01").toString());
        Host.itemClick(pivot, "btn_save");
        saveLayout(pivot);

        // switching computes each scheme's values with its own saved parameter
        Host.treeNodeClick(pivot, "catalog", String.valueOf(s1));
        assertEquals("[E02 50]", rows(pivot).toString());
        Host.treeNodeClick(pivot, "catalog", String.valueOf(s2));
        assertEquals("[E01 100]", rows(pivot).toString());
        // The layout stored for S2 is the one saveLayout sent.
        assertEquals("{\"rows\":[\"Entity\"]}", Store.loadSingle("far_pivot_scheme", s2).getString("pivotfields"));

        // the switch lists the schemes of the pivot's model
        save("far_pivot_scheme", "number", "X1", "model", modelId + 1);
        Host.itemClick(pivot, "btn_select");
        assertEquals("[S1, S2]", ((BillList) child(pivot, "far_pivotscheme_list").getControl("billlistap")).getPageData().stream()
                .map(r -> r.getString("number")).sorted().collect(Collectors.toList()).toString());
    }
}
