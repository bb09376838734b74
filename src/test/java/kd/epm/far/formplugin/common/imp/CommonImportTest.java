/*
 * Runs the common JSON import of multi-valued datasets end to end. A temporary JSON file of
 * dataset records is fed to the import start form opened from the app home. Each test then checks
 * the form's messages and the Store contents. row builds one record with its formula entries,
 * while stored and formulas flatten fidm_dataset and fidm_dataset_multivalue into sorted maps
 * keyed by dataset number. A fresh model is saved before each test, and every dataset and import
 * is tied to it through modelId. The tests cover the "new", "override" and "overridenew" import
 * types.
 */
package kd.epm.far.formplugin.common.imp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.formplugin.HostTestBase;

public class CommonImportTest extends HostTestBase {

    /**
     * Gives each test its own directory for the JSON file, removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private long modelId;

    /** Opens the import start form as the dataset list does, runs an import of the rows, returns what it shows. */
    private List<String> importRows(String type, List<JSONObject> rows) throws IOException {
        FormView home = Host.open("fidm_apphome", null);
        // Opens the start form as a child of home for the fidm_dataset_multi entity with the named
        // plugin class, under FIDM and the "list" source.
        AbsCommonImport.invokeOperation("fidm_dataset_multi", "kd.epm.far.formplugin.common.dataset.DataSetImportMultiPlugin", null, modelId,
                ApplicationTypeEnum.FIDM, home, "list");
        // Takes the last child of home as the start form, so the children map's iteration order
        // must end with the newest form.
        FormView start = new ArrayList<>(home.getChildren().values()).get(home.getChildren().size() - 1);
        File file = folder.newFile();
        Files.write(file.toPath(), JSON.toJSONString(rows).getBytes(StandardCharsets.UTF_8));
        Host.setValue(start, "importtype", type);
        Host.setValue(start, "file", file.getPath());
        Host.click(start, "btnok");
        // A summary "imported N, failed M" comes first, then one error per rejected record,
        // counting records from 1.
        return start.getMessages();
    }

    private static JSONObject row(String number, String name, String... formulas) {
        JSONObject row = new JSONObject();
        row.put("number", number);
        row.put("name", name);
        JSONArray entries = new JSONArray();
        // With no formulas given, one F1 entry is made; every entry's text is "[D1]+1".
        for (String formula : formulas.length == 0 ? new String[]{"F1"} : formulas) {
            JSONObject entry = new JSONObject();
            entry.put("formulanumber", formula);
            entry.put("formulaname", formula);
            entry.put("formulatext", "[D1]+1");
            entries.add(entry);
        }
        row.put("entryentity", entries);
        return row;
    }

    private void saveDataset(String number, String name, String type) {
        // In the override test a type "3" dataset takes new formulas, while the type "1" S1 is
        // refused.
        save("fidm_dataset", "number", number, "name", name, "discmodel", modelId, "type", type);
    }

    /** number of the dataset → its formula numbers, in order. */
    private static Map<String, String> formulas() {
        Map<String, String> formulas = new TreeMap<>();
        // The owning dataset is found by scanning all datasets; values are number@desq joined in
        // store order, e.g. "F2@1,F3@2".
        for (DynamicObject row : Store.query("fidm_dataset_multivalue", null)) {
            DynamicObject dataset = Store.query("fidm_dataset", null).stream()
                    .filter(d -> d.getLong("id") == DynamicObject.toLong(row.get("dataset"))).findFirst().get();
            formulas.merge(dataset.getString("number"), row.getString("number") + "@" + row.get("desq"), (a, b) -> a + "," + b);
        }
        return formulas;
    }

    /** number → name of the stored datasets (names joined when a number is stored twice). */
    private static Map<String, String> stored() {
        Map<String, String> names = new TreeMap<>();
        for (DynamicObject row : Store.query("fidm_dataset", null)) {
            // A number stored twice would read "a+b", so a single name shows no duplicate was
            // written.
            names.merge(row.getString("number"), row.getString("name"), (a, b) -> a + "+" + b);
        }
        return names;
    }

    private long idOf(String number) {
        return Store.query("fidm_dataset", null).stream().filter(r -> number.equals(r.getString("number")))
                .findFirst().get().getLong("id");
    }

    @Before
    public void model() {
        modelId = DynamicObject.toLong(save("fidm_model", "number", "M1", "status", "1").getPkValue());
    }

    @Test
    public void newAddsEveryValidDatasetAcrossSubBatchesAndReportsTheInvalidOnes() throws IOException {
        // D1 exists before the import, so the imported D1 must be refused and "old" kept.
        saveDataset("D1", "old", "3");
        List<JSONObject> rows = new ArrayList<>();
        rows.add(row("D1", "again"));
        // Adds 249 records after D1 (250 in all); blank numbers at i=3 and i=240 land in rows 3
        // and 240.
        for (int i = 2; i <= 250; i++) {
            rows.add(row(i == 3 || i == 240 ? "" : "N" + i, "n"));
        }

        List<String> shown = importRows("new", rows);

        assertEquals("[message: imported 247, failed 3, error: row 1: 数据集编码已存在。, error: row 3: 编码不能为空。, "
                + "error: row 240: 编码不能为空。]", shown.toString());
        // 250 records minus 3 failures gives 247 new datasets, plus the D1 already stored.
        assertEquals(247 + 1, Store.query("fidm_dataset", null).size());
        assertEquals("old", stored().get("D1"));
        // The last of the 250 records still gets its default formula at desq 1.
        assertEquals("F1@1", formulas().get("N250"));
        DynamicObject n2 = Store.query("fidm_dataset", null).stream().filter(r -> "N2".equals(r.getString("number"))).findFirst().get();
        // New datasets take the import's model and type "3".
        assertEquals(modelId, n2.getLong("discmodel"));
        assertEquals("3", n2.getString("type"));
        List<DynamicObject> logs = Store.query("bos_operationlog", null);
        // A single log for the whole import, describing the model number and reporting SUCCESS
        // although three records failed.
        assertEquals(1, logs.size());
        assertEquals("M1", logs.get(0).getString("opdescription"));
        assertEquals("SUCCESS", logs.get(0).getString("opresult"));
    }

    @Test
    public void overrideReplacesTheFormulasOfMatchedMultiValuedDatasetsAndRefusesTheRest() throws IOException {
        saveDataset("D1", "old", "3");
        saveDataset("S1", "single", "1");
        long id = idOf("D1");
        // D1 starts with formula F0, which the import must replace.
        save("fidm_dataset_multivalue", "dataset", id, "number", "F0", "desq", 1);
        List<JSONObject> rows = new ArrayList<>();
        // Records in order: blank number, unknown D9, single-valued S1, valid D1 with F2 and F3,
        // then D1 with an empty formula list.
        rows.add(row("", "x"));
        rows.add(row("D9", "nine"));
        rows.add(row("S1", "s"));
        rows.add(row("D1", "new", "F2", "F3"));
        JSONObject noFormula = row("D1", "none");
        noFormula.put("entryentity", new JSONArray());
        rows.add(noFormula);

        List<String> shown = importRows("override", rows);

        // Only record 4 imports; record 5 matches D1 but is refused for having no formulas.
        assertEquals("[message: imported 1, failed 4, error: row 1: 编码不能为空。, error: row 2: 未找到匹配记录不更新。, "
                + "error: row 3: 数据集编码已存在。, error: row 5: 公式不能为空。]", shown.toString());
        assertEquals("{D1=new, S1=single}", stored().toString());
        // Override updates the matched record in place, keeping its id.
        assertEquals(id, idOf("D1"));
        // F0 is gone and F2, F3 are numbered 1 and 2 in record order.
        assertEquals("{D1=F2@1,F3@2}", formulas().toString());
    }

    @Test
    public void overrideNewUpdatesMatchedDatasetsAndAddsTheOthers() throws IOException {
        saveDataset("D1", "old", "3");
        long id = idOf("D1");
        List<JSONObject> rows = new ArrayList<>();
        rows.add(row("D1", "new"));
        rows.add(row("D2", "two"));

        List<String> shown = importRows("overridenew", rows);

        // D1 matches and is updated, D2 has no match and is added; both count as imported.
        assertEquals("[message: imported 2, failed 0]", shown.toString());
        assertEquals("{D1=new, D2=two}", stored().toString());
        assertEquals(id, idOf("D1"));
    }
}
