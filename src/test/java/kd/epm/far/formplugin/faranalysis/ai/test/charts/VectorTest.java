/*
 * Drives the far_vectortest form against a repository whose file is uploaded to the attachment
 * service, first through Host calls and then through the text console fed on standard input. Each
 * test uploads the file, saves a gai_repo_info row pointing at its URL, then queries for "revenue"
 * and checks the hits written to the res field and the status in process.
 */
package kd.epm.far.formplugin.faranalysis.ai.test.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

public class VectorTest extends HostTestBase {

    @Test
    public void searchesTheIndexedChunksOfARepository() {
        String url = FileServiceFactory.getAttachmentFileService().upload(new FileItem("m.txt", "far/vector/m.txt",
                new ByteArrayInputStream("M1 revenue 100\nM1 cost 40\nM1 revenue forecast\n".getBytes(StandardCharsets.UTF_8))));
        // chunks 3 with indexed 2 leaves the last of the three lines outside the indexed part of
        // the repository.
        DynamicObject repo = save("gai_repo_info", "name", "M1", "files", "[{\"filePath\":\"" + url + "\"}]", "chunks", 3,
                "indexed", 2);
        FormView view = openFrom(Host.open("fidm_apphome", null), "far_vectortest", "epm");
        Host.setValue(view, "item", "revenue");
        Host.click(view, "btn_query");
        // With no repository id set, the query writes an empty string to res instead of failing.
        assertEquals("", view.getModel().getValue("res"));

        Host.setValue(view, "reid", repo.getPkValue().toString());
        Host.click(view, "btn_query");
        // Only the first line is expected as a hit, although the third line also contains
        // "revenue"; it lies past the two indexed chunks. res is turned back into JSON so the
        // content of each hit can be read whatever type the form stored.
        assertEquals("[M1 revenue 100]", JSON.parseArray(JSON.toJSONString(view.getModel().getValue("res"))).stream()
                .map(h -> ((com.alibaba.fastjson.JSONObject) h).getString("content")).collect(java.util.stream.Collectors.toList()).toString());
        assertEquals(true, JSON.parseObject((String) view.getModel().getValue("process")).getBoolean("status"));
    }

    @Test
    public void theConsoleShowsTheHitsOfASearchAndSetsAnEmptyText() throws Exception {
        String url = FileServiceFactory.getAttachmentFileService().upload(new FileItem("m.txt", "far/vector/m.txt",
                new ByteArrayInputStream("M1 revenue 100\n".getBytes(StandardCharsets.UTF_8))));
        Object repo = save("gai_repo_info", "name", "M1", "files", "[{\"filePath\":\"" + url + "\"}]", "chunks", 1, "indexed", 1).getPkValue();
        // The real streams are kept so the finally block can restore them; otherwise later tests
        // would read the script and write into the buffer.
        java.io.InputStream in = System.in;
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream shown = new java.io.ByteArrayOutputStream();
        try {
            // The script opens the form, sets the repository and term, queries, blanks process,
            // then prints the form with show, so the output holds both the hits and the emptied
            // field.
            System.setIn(new ByteArrayInputStream(("open far_vectortest app=epm\nset reid " + repo + "\nset item revenue\nclick btn_query\n"
                    + "set process ''\nshow\n").getBytes(StandardCharsets.UTF_8)));
            System.setOut(new java.io.PrintStream(shown, true, "UTF-8"));
            kd.bos.console.Console.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String text = shown.toString("UTF-8");
        // The captured text is the failure message, so a failing run prints what the console
        // showed; no output line may begin with "! ".
        assertTrue(text, text.contains("  process = \n") && text.contains("M1 revenue 100") && !text.contains("\n! "));
    }
}
