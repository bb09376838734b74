/*
 * Drives the fidm_wordtest page, which has two upload fields. After an upload to the first field,
 * the XML extraction fills text fields with the parts of the uploaded package. After an upload to
 * the second, the Excel render turns a chosen cell range of the sheet into a word table and sends
 * it to the custom control. workbook writes a minimal xlsx zip by hand, with only a shared strings
 * part and one sheet.
 */
package kd.epm.far.formplugin.disclosure.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alibaba.fastjson.JSON;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

public class WordTestTest extends HostTestBase {

    /**
     * TemporaryFolder gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A workbook of two rows: Item/Amount and Cash/100. */
    private String workbook() throws IOException {
        // newFile throws if book.xlsx already exists, so workbook() can be called only once per
        // test.
        File file = folder.newFile("book.xlsx");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("xl/sharedStrings.xml"));
            // Shared strings are indexed from 0: Item, Amount, Cash.
            zip.write("<sst><si><t>Item</t></si><si><t>Amount</t></si><si><t>Cash</t></si></sst>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("xl/worksheets/sheet1.xml"));
            // Cells with t="s" hold an index into the shared strings, so A1, B1 and A2 read Item,
            // Amount and Cash; B2 has no type and holds the number 100.
            zip.write(("<worksheet><sheetData><row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\" t=\"s\"><v>1</v></c></row>"
                    + "<row r=\"2\"><c r=\"A2\" t=\"s\"><v>2</v></c><c r=\"B2\"><v>100</v></c></row></sheetData></worksheet>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return file.getPath();
    }

    @Test
    public void readsXmlPartsAndRendersTheChosenAreaOfASheet() throws IOException {
        FormView view = openFrom(Host.open("fidm_apphome", null), "fidm_wordtest", "epm");
        // Clicking before any upload only yields the please-upload tip.
        Host.click(view, "btngetxml");
        assertEquals("tip: 请上传文件", view.getMessages().get(0));

        String book = workbook();
        Host.upload(view, "attachmentfield", book);
        Host.click(view, "btngetxml");
        // The text field named after the sharedStrings part receives that part's XML.
        assertTrue(String.valueOf(view.getModel().getValue("txtsharedStrings")).contains("<t>Cash</t>"));

        Host.upload(view, "excelattachmentfield", book);
        // Only row 2 is chosen, so the rendered rows are Cash and 100, both as strings, without
        // the header row.
        Host.setValue(view, "txtarea", "A2:B2");
        Host.click(view, "btnexcel");
        // The control data is round-tripped through JSON to reach data.pageConfig.word, which is
        // itself a JSON string and is searched as text.
        String word = JSON.parseObject(JSON.toJSONString(((CustomControl) view.getControl("customcontrolap")).getData()))
                .getJSONObject("data").getJSONObject("pageConfig").getString("word");
        assertTrue(word, word.contains("\"rows\":[[\"Cash\",\"100\"]]"));
    }
}
