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
import com.alibaba.fastjson.JSONObject;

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

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private long modelId;

    /** Opens the import start form as the dataset list does, runs an import of the rows, returns what it shows. */
    private List<String> importRows(String type, List<JSONObject> rows) throws IOException {
        FormView home = Host.open("fidm_apphome", null);
        AbsCommonImport.invokeOperation("fidm_dataset_multi", MultiDatasetImport.class.getName(), null, modelId,
                ApplicationTypeEnum.FIDM, home, "list");
        FormView start = new ArrayList<>(home.getChildren().values()).get(home.getChildren().size() - 1);
        File file = folder.newFile();
        Files.write(file.toPath(), JSON.toJSONString(rows).getBytes(StandardCharsets.UTF_8));
        Host.setValue(start, "importtype", type);
        Host.setValue(start, "file", file.getPath());
        Host.click(start, "btnok");
        return start.getMessages();
    }

    private static JSONObject row(String number, String name) {
        JSONObject row = new JSONObject();
        row.put("number", number);
        row.put("name", name);
        return row;
    }

    /** number → name of the stored rows (names joined when a number is stored twice). */
    private static Map<String, String> stored() {
        Map<String, String> names = new TreeMap<>();
        for (DynamicObject row : Store.query("fidm_dataset_multi", null)) {
            names.merge(row.getString("number"), row.getString("name"), (a, b) -> a + "+" + b);
        }
        return names;
    }

    private long idOf(String number) {
        return Store.query("fidm_dataset_multi", null).stream().filter(r -> number.equals(r.getString("number")))
                .findFirst().get().getLong("id");
    }

    @Test
    public void newAddsEveryValidRowAcrossSubBatchesAndReportsTheInvalidOnes() throws IOException {
        save("fidm_dataset_multi", "number", "D1", "name", "old");
        modelId = DynamicObject.toLong(save("fidm_model", "number", "M1", "status", "1").getPkValue());
        List<JSONObject> rows = new ArrayList<>();
        rows.add(row("D1", "again"));
        for (int i = 2; i <= 250; i++) {
            rows.add(row(i == 3 || i == 240 ? "" : "N" + i, "n"));
        }

        List<String> shown = importRows("new", rows);

        assertEquals("[message: imported 248, failed 2, error: row 3: number is empty, error: row 240: number is empty]", shown.toString());
        assertEquals(248 + 1, Store.query("fidm_dataset_multi", null).size());
        assertEquals("old+again", stored().get("D1"));
        List<DynamicObject> logs = Store.query("bos_operationlog", null);
        assertEquals(1, logs.size());
        assertEquals("M1", logs.get(0).getString("opdescription"));
        assertEquals("SUCCESS", logs.get(0).getString("opresult"));
    }

    @Test
    public void overrideUpdatesMatchedRowsAndRefusesUnmatchedOnes() throws IOException {
        save("fidm_dataset_multi", "number", "D1", "name", "old");
        long id = idOf("D1");
        List<JSONObject> rows = new ArrayList<>();
        rows.add(row("", "x"));
        rows.add(row("D9", "nine"));
        rows.add(row("D1", "new"));

        List<String> shown = importRows("override", rows);

        assertEquals("[message: imported 1, failed 2, error: row 1: number is empty, error: row 2: 未找到匹配记录不更新。]", shown.toString());
        assertEquals("{D1=new}", stored().toString());
        assertEquals(id, idOf("D1"));
    }

    @Test
    public void overrideNewUpdatesMatchedRowsAndAddsTheOthers() throws IOException {
        save("fidm_dataset_multi", "number", "D1", "name", "old");
        long id = idOf("D1");
        List<JSONObject> rows = new ArrayList<>();
        rows.add(row("D1", "new"));
        rows.add(row("D2", "two"));

        List<String> shown = importRows("overridenew", rows);

        assertEquals("[message: imported 2, failed 0]", shown.toString());
        assertEquals("{D1=new, D2=two}", stored().toString());
        assertEquals(id, idOf("D1"));
    }
}
