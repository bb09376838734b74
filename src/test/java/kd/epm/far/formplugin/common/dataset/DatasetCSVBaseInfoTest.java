/*
 * Tests a CSV data source form opened from the CSV source list of a fresh working model:
 * uploading, appending and covering rows, editing field cards, saving and downloading. openList
 * saves model M1 and a user-memory row before it opens the list, and every other helper goes
 * through it, so each test's data is tied to that modelId. upload drives a toolbar item's upload
 * dialog with a file written to a temporary folder. The read helpers turn the card grid, the page
 * shown or the stored rows into short strings for the assertions.
 */
package kd.epm.far.formplugin.common.dataset;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import static kd.epm.far.formplugin.common.dataset.DataSetCSVListTest.child;
import static kd.epm.far.formplugin.common.dataset.DataSetCSVListTest.id;
import static kd.epm.far.formplugin.common.dataset.DataSetCSVListTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

/** A CSV data source (far_csv_info) with its upload (far_csv_upload) and field (far_csv_modifyfield) dialogs, opened from the CSV source list. */
public class DatasetCSVBaseInfoTest extends HostTestBase {

    /**
     * Five field cards for a to d and amount, mapped to textfield through textfield4; the text
     * columns have cardType 2 and amount has 1, which matches the modify dialog showing combofield
     * 1 for amount and the text image appearing after it is changed to 2.
     */
    private static final String CARDS = "[{\"cardIndex\":0,\"cardSequence\":1,\"cardShowName\":\"a\",\"cardTureName\":\"a\",\"cardType\":2,"
            + "\"tableNumber\":\"textfield\"},{\"cardIndex\":1,\"cardSequence\":2,\"cardShowName\":\"b\",\"cardTureName\":\"b\",\"cardType\":2,"
            + "\"tableNumber\":\"textfield1\"},{\"cardIndex\":2,\"cardSequence\":3,\"cardShowName\":\"c\",\"cardTureName\":\"c\",\"cardType\":2,"
            + "\"tableNumber\":\"textfield2\"},{\"cardIndex\":3,\"cardSequence\":4,\"cardShowName\":\"d\",\"cardTureName\":\"d\",\"cardType\":2,"
            + "\"tableNumber\":\"textfield3\"},{\"cardIndex\":4,\"cardSequence\":5,\"cardShowName\":\"amount\",\"cardTureName\":\"amount\","
            + "\"cardType\":1,\"tableNumber\":\"textfield4\"}]";

    /**
     * A header and two rows laid out like CARDS, so the rows read back as xy1 and xz2 from
     * textfield, textfield1 and textfield4.
     */
    private static final String FILE = "a,b,c,d,amount\nx,y,p,q,1\nx,z,p,q,2\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by openList; helpers that save data tied to the model read it only after openList has
     * run.
     */
    private long modelId;

    /**
     * The list opened last; newSource and storedSource take their child forms from it.
     */
    private FormView list;

    private FormView openList() {
        // Each call saves another M1 model and a user-memory row pointing at it, then opens the
        // list under a new app home.
        modelId = id(save("fidm_model", "number", "M1", "name", "Model 1", "modeltype", DisModelTypeEnum.CM.getType(), "status", "1"));
        save("far_usermemory", "modifier", 1L, "appsign", "1", "modelid", modelId);
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("far_csv_baseinfo");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        list = Host.open(param, Host.open("fidm_apphome", null));
        return list;
    }

    /** A new CSV source from the list's "addnew". */
    private FormView newSource() {
        Host.itemClick(openList(), "addnew");
        return child(list, "far_csv_info");
    }

    /** A stored source (columns a, b, c, d, amount) with two rows, opened from the list's hyperlink. */
    private FormView storedSource() {
        openList();
        // The source and its two rows are saved after the list is open, so the list is refreshed
        // before the hyperlink on row 0 opens CSV1.
        long csv = id(save("far_csv_baseinfo", "number", "CSV1", "name", "First", "model", modelId, "csvcategory", 0L, "status", "1",
                "data", CARDS));
        save("far_csv_entity", "csvinfo", csv, "textfield", "x", "textfield1", "y", "textfield2", "p", "textfield3", "q", "textfield4", "1");
        save("far_csv_entity", "csvinfo", csv, "textfield", "x", "textfield1", "z", "textfield2", "p", "textfield3", "q", "textfield4", "2");
        Host.itemClick(list, "refresh");
        Host.hyperLink(list, 0, "number");
        return child(list, "far_csv_info");
    }

    private String file(String content) throws IOException {
        // Writes the content as UTF-8 into a new file in the JUnit temporary folder, which the
        // rule removes after the test, and returns its path.
        File file = folder.newFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** Uploads a file in the dialog that the toolbar item opens and confirms it. */
    private FormView upload(FormView source, String item, String path) {
        // The item picks the mode, uploadfile, append or cover; the dialog is returned so that a
        // refused upload's message can still be read.
        Host.itemClick(source, item);
        FormView upload = child(source, "far_csv_upload");
        Host.upload(upload, "attachmentpanelap", path);
        Host.click(upload, "confirm");
        return upload;
    }

    private static List<String> shownRows(FormView source) {
        // Reads the page the form's bill list shows and joins textfield, textfield1 and textfield4
        // of each row, giving for example xy1.
        return ((BillList) source.getControl("billlistap")).getPageData().stream()
                .map(r -> r.getString("textfield") + r.getString("textfield1") + r.getString("textfield4")).collect(Collectors.toList());
    }

    private static List<String> cards(FormView source) {
        // Joins each card row's columnsequence and columnname, giving for example 1a.
        return source.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("columnsequence") + r.getString("columnname")).collect(Collectors.toList());
    }

    private static List<String> storedRows() {
        // Reads every stored far_csv_entity row, of any source, in the same three-column form as
        // shownRows.
        return Store.query("far_csv_entity", null).stream()
                .map(r -> r.getString("textfield") + r.getString("textfield1") + r.getString("textfield4")).collect(Collectors.toList());
    }

    @Test
    public void uploadsAFileOfAtMostThirtyColumnsAndPreviewsItsFieldsAndRows() throws IOException {
        FormView source = newSource();
        // Builds the header c0 to c30, which is 31 columns, one over the limit, so the upload
        // dialog stays open with its tip.
        StringBuilder wide = new StringBuilder("c0");
        for (int i = 1; i <= 30; i++) {
            wide.append(",c").append(i);
        }
        FormView refused = upload(source, "uploadfile", file(wide + "\n"));
        assertEquals("tip: 文件列数不能超过30列。", last(refused));
        assertFalse(refused.isClosed());
        Host.close(refused);

        // After the refused dialog is closed, a five-column file fills the cards 1a to 5amount,
        // shows the text image on a and the number image on amount, and previews two rows.
        upload(source, "uploadfile", file(FILE));

        assertEquals("[1a, 2b, 3c, 4d, 5amount]", cards(source).toString());
        assertEquals(Boolean.TRUE, source.getVisible().get("textimage[0]"));
        assertEquals(Boolean.TRUE, source.getVisible().get("numimage[4]"));
        assertEquals("[xy1, xz2]", shownRows(source).toString());
    }

    /** A source saved from a first upload, then appended to and covered on the same page: rows as stored (all columns). */
    private List<String> appendThenCover(String header, String first, String appended) throws IOException {
        // Called first because one test runs this helper twice, and each run opens a new list and
        // model through newSource.
        startHost();
        FormView source = newSource();
        upload(source, "uploadfile", file(header + first));
        Host.setValue(source, "number", "CSV1");
        Host.setValue(source, "name", "First");
        Host.itemClick(source, "save");
        upload(source, "append", file(header + appended));
        Host.itemClick(source, "save");
        // Rows are read after the append is saved, with textfield5 as the fourth value, so a
        // three-column source reads null there.
        List<String> rows = Store.query("far_csv_entity", null).stream().map(r -> String.join(",", r.getString("textfield"),
                r.getString("textfield1"), r.getString("textfield2"), r.getString("textfield5"))).collect(Collectors.toList());
        upload(source, "cover", file(header + first));
        Host.itemClick(source, "save");
        // Covering reloads only the first rows; the row count after that save is added as a final
        // entry.
        rows.add(Store.query("far_csv_entity", null).size() + " after cover");
        return rows;
    }

    @Test
    public void appendsToAThreeAndASixColumnSourceKeepingEachRowOnceWithAllColumns() throws IOException {
        // With a,b,amount the first upload stores x,y,1 and x,z,2; the append repeats x,z,2 and
        // adds k,r,3, so three rows remain, and covering with the first file leaves two.
        assertEquals("[x,y,1,null, x,z,2,null, k,r,3,null, 2 after cover]",
                appendThenCover("a,b,amount\n", "x,y,1\nx,z,2\n", "x,z,2\nk,r,3\n").toString());
        // The six-column case keeps every column, with f in textfield5, and the same counts of
        // three and then two.
        assertEquals("[x,y,p,6, x,z,p,7, k,r,p,8, 2 after cover]",
                appendThenCover("a,b,c,d,e,f\n", "x,y,p,q,s,6\nx,z,p,q,s,7\n", "x,z,p,q,s,7\nk,r,p,q,s,8\n").toString());
    }

    @Test
    public void appendsToAStoredSourceWhoseFieldsWereMovedKeepingTheStoredRowsInTheirColumns() throws IOException {
        FormView source = storedSource();
        // Moving card a down changes the card order before the append, yet the stored rows must
        // still read xy1, xz2 and then kr3 in their original columns.
        Host.rowClick(source, "entryentity", 0);
        Host.click(source, "card_down");
        upload(source, "append", file("a,b,c,d,amount\nk,r,p,q,3\n"));
        Host.itemClick(source, "save");
        assertEquals("[xy1, xz2, kr3]", storedRows().toString());
    }

    @Test
    public void savesAStoredSourceWithoutTouchingTheSourceOfTheSameNumberInAnotherModel() throws IOException {
        // A source in another model has the same number, CSV1, and one row; after M1's source is
        // covered and saved, that source's name, model and row must be unchanged.
        long m2 = id(save("fidm_model", "number", "M2", "name", "Model 2", "modeltype", DisModelTypeEnum.CM.getType(), "status", "1"));
        long other = id(save("far_csv_baseinfo", "number", "CSV1", "name", "Other", "model", m2, "csvcategory", 0L, "status", "1",
                "data", CARDS));
        save("far_csv_entity", "csvinfo", other, "textfield", "o", "textfield1", "o", "textfield4", "9");
        FormView source = storedSource();
        upload(source, "cover", file(FILE));
        Host.itemClick(source, "save");

        DynamicObject kept = Store.loadSingle("far_csv_baseinfo", other);
        assertEquals("Other " + m2, kept.getString("name") + " " + DynamicObject.toLong(kept.get("model")));
        // The rows are sorted because both sources' rows are read together: oo9 from M2 and the
        // covered xy1 and xz2.
        assertEquals("[oo9, xy1, xz2]", storedRows().stream().sorted().collect(Collectors.toList()).toString());
    }

    @Test
    public void renamesRetypesReordersAndSearchesFields() throws IOException {
        FormView source = newSource();
        upload(source, "uploadfile", file(FILE));

        // Row 4 is the amount card, a number card, so the modify dialog opens with combofield 1.
        Host.rowClick(source, "entryentity", 4);
        Host.click(source, "card_modify");
        FormView modify = child(source, "far_csv_modifyfield");
        assertEquals("1", modify.getModel().getValue("combofield"));
        Host.setValue(modify, "showname", "");
        Host.click(modify, "confirm");
        assertEquals("tip: 名称不能为空。", last(modify));
        // Renaming the card to Sum and setting combofield 2 makes it a text card, shown by
        // textimage[4].
        Host.setValue(modify, "showname", "Sum");
        Host.setValue(modify, "combofield", "2");
        Host.click(modify, "confirm");
        assertEquals("[1a, 2b, 3c, 4d, 5Sum]", cards(source).toString());
        assertEquals(Boolean.TRUE, source.getVisible().get("textimage[4]"));

        // Card 0 cannot move up, which gives the tip; moving card 4 up swaps the sequences, so Sum
        // becomes 4 and d becomes 5.
        Host.rowClick(source, "entryentity", 0);
        Host.click(source, "card_up");
        assertEquals("tip: 当前卡片已是最顶层，无法上移。", last(source));
        Host.rowClick(source, "entryentity", 4);
        Host.click(source, "card_up");
        assertEquals("[1a, 2b, 3c, 4Sum, 5d]", cards(source).toString());

        // Searching for S leaves only the Sum card in the grid.
        Host.search(source, "searchap", "S");
        assertEquals("[4Sum]", cards(source).toString());
    }

    @Test
    public void savesTheSourceWithItsRowsOnceNumberAndNameAreRight() throws IOException {
        FormView source = newSource();
        // USED already exists in this model, so reusing it is refused; a-b gets the same tip as a
        // blank number.
        save("far_csv_baseinfo", "number", "USED", "model", modelId);
        upload(source, "uploadfile", file(FILE));
        Host.itemClick(source, "save");
        assertEquals("tip: 编码不能为空。", last(source));

        Host.setValue(source, "number", "USED");
        Host.itemClick(source, "save");
        assertEquals("tip: 编码 USED 已存在。", last(source));
        Host.setValue(source, "number", "a-b");
        Host.itemClick(source, "save");
        assertEquals("tip: 编码不能为空。", last(source));
        Host.setValue(source, "number", "CSV1");
        Host.itemClick(source, "save");
        assertEquals("tip: 名称不能为空。", last(source));
        Host.setValue(source, "name", "First");
        Host.itemClick(source, "save");

        assertEquals("success: 保存成功。", last(source));
        // The saved source must belong to modelId, keep the amount card as type 1 in its data
        // JSON, store both rows, have number disabled and write one operation-log row.
        DynamicObject stored = Store.query("far_csv_baseinfo", null).stream().filter(r -> "CSV1".equals(r.getString("number"))).findFirst().get();
        assertEquals(modelId, DynamicObject.toLong(stored.get("model")));
        assertTrue(stored.getString("data").contains("\"cardShowName\":\"amount\",\"cardTureName\":\"amount\",\"cardType\":1"));
        assertEquals("[xy1, xz2]", storedRows().toString());
        assertEquals(Boolean.FALSE, source.getEnabled().get("number"));
        assertEquals(1, Store.query("bos_operationlog", null).size());
    }

    @Test
    public void downloadsTheStoredRowsAsCsv() throws IOException {
        FormView source = storedSource();
        Host.itemClick(source, "download");

        // The last recorded action is an openUrl whose rest is a temp-file cache URL ending with
        // the source number; reading that file gives the stored rows without a header.
        String url = source.getActions().get(source.getActions().size() - 1).substring("openUrl ".length());
        assertTrue(url.endsWith("CSV1.csv"));
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            assertEquals("x,y,p,q,1\nx,z,p,q,2\n", IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }
}
