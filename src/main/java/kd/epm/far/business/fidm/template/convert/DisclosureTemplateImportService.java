/*
 * Turns uploaded Word and zip files into chapters of a template in two steps. getWordFile flattens
 * the upload into a numbered list of docx temporary files. createChapter then reads each file's
 * paragraphs, splits them into chapters when asked, and saves all chapters in one batch.
 * readParagraphs pulls style and text out of the document XML with regular expressions, isHeading
 * decides where a chapter starts, and addChapter numbers each chapter after those the template
 * already has. getNewTemplateNumber separately finds a free template number for the model.
 */
package kd.epm.far.business.fidm.template.convert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.ChapterCommitStatusEnum;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.dto.ZipFileItem;
import kd.epm.far.business.fidm.excel.ExcelDemoHelper;
import kd.epm.far.business.fidm.template.convert.dto.TemplateUploadFile;
import kd.epm.far.business.fidm.template.convert.dto.TemplateUploadParam;

/**
 * Templates made from uploaded Word files: each docx file (also those inside a zip) gives one
 * chapter, or, split, one chapter per heading (a paragraph of style Title or HeadingN, N up to the
 * split item's level when it gives one; the text before a file's first heading, if any, keeps the
 * file's name); a chapter's document is its paragraphs as the editor keeps them ({"paragraphs": [{"text"}]}).
 */
public class DisclosureTemplateImportService {

    /** The Word files of the upload (those of a zip taken out as temporary files), in order. */
    public static List<ZipFileItem> getWordFile(List<TemplateUploadFile> files) {
        List<ZipFileItem> items = new ArrayList<>();
        for (TemplateUploadFile file : files) {
            String type = DisclosureFileHelper.getFileType(file.getFileName());
            // Files of any type other than docx or zip are skipped without notice.
            if ("docx".equals(type)) {
                // A docx already stored as a temporary file is used by its url. Otherwise its
                // bytes are read and uploaded again as a temporary file.
                String url = file.isTempFile() ? file.getUrl() : DisclosureFileHelper.uploadTempFile(
                        new ByteArrayInputStream(DisclosureFileHelper.getFileBytes(file.getUrl(), false)),
                        file.getFileName(), DisclosureFileHelper.getUrlPrefix(), "", 7200);
                // The index is the item's position in the combined list, so files taken from a zip
                // continue the same count.
                items.add(item(file.getFileName(), url, items.size()));
            } else if ("zip".equals(type)) {
                byte[] bytes = DisclosureFileHelper.getFileBytes(file.getUrl(), file.isTempFile());
                try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
                    for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                        // Only docx entries are taken, with the extension compared ignoring case.
                        // Folders and other entries of the zip are skipped.
                        if (!entry.isDirectory() && entry.getName().toLowerCase().endsWith(".docx")) {
                            // Drops the folder path inside the zip, so "a/b/Notes.docx" becomes
                            // "Notes.docx".
                            String name = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
                            // Reading the ZipInputStream stops at the end of the current entry, so
                            // the bytes are exactly this entry's content.
                            String url = DisclosureFileHelper.uploadTempFile(new ByteArrayInputStream(IOUtils.toByteArray(zip)),
                                    name, DisclosureFileHelper.getUrlPrefix(), "", 7200);
                            items.add(item(name, url, items.size()));
                        }
                    }
                } catch (IOException e) {
                    // Checked IO errors from reading the zip are rethrown unchecked.
                    throw new UncheckedIOException(e);
                }
            }
        }
        return items;
    }

    /** The next free number "T" + n (n from the start) of the model's templates. */
    public static String getNewTemplateNumber(Long dmModelId, int start) {
        // A start below 1 is raised to 1. The loop runs one query per candidate and ends at the
        // first number not used in the model.
        for (int n = Math.max(start, 1); ; n++) {
            // Three digits, zero-padded: 7 gives T007, while 1234 gives T1234.
            String number = String.format("T%03d", n);
            if (!QueryServiceHelper.exists("fidm_template", new QFilter[]{new QFilter("model", "=", dmModelId), new QFilter("number", "=", number)})) {
                return number;
            }
        }
    }

    /** Creates the template's chapters from the files, after those it has. */
    public static void createChapter(TemplateUploadParam param) {
        List<DynamicObject> chapters = new ArrayList<>();
        // Counts the template's own chapters (report 0) so that new numbers follow them. With 4
        // existing chapters, the first new one is C005 with sequence 5.
        int first = QueryServiceHelper.query("fidm_chapter", "id", new QFilter[]{new QFilter("template", "=", param.getTemplateId()),
                new QFilter("report", "=", 0L)}).size();
        for (ZipFileItem item : param.getZipFileItems()) {
            // The file name without its extension names the first section, or the whole file when
            // not split.
            String title = DisclosureFileHelper.getFileNameNotFileType(item.getFileName());
            JSONArray paragraphs = new JSONArray();
            // Tells whether this file has had a heading. An empty section before the first heading
            // is then dropped, while an empty section under a heading is still saved.
            boolean headed = false;
            for (String[] paragraph : readParagraphs(DisclosureFileHelper.getFileBytes(item.getUrl(), true))) {
                // In split mode a heading closes the section so far and opens a new one named by
                // the heading's text. The heading paragraph itself is not kept as content.
                if (param.isSplit() && isHeading(paragraph[0], param.getSplititem())) {
                    if (headed || !paragraphs.isEmpty()) {
                        addChapter(param, chapters, first, title, paragraphs);
                    }
                    headed = true;
                    title = paragraph[1];
                    paragraphs = new JSONArray();
                } else if (!paragraph[1].isEmpty()) {
                    paragraphs.add(new JSONObject().fluentPut("text", paragraph[1]));
                }
            }
            // The last section of each file is always added, so an unsplit file, or one with no
            // text, still gives exactly one chapter.
            addChapter(param, chapters, first, title, paragraphs);
        }
        // All chapters from all files are saved together only after every file has been read.
        SaveServiceHelper.save(chapters.toArray(new DynamicObject[0]));
    }

    /** Whether a paragraph style starts a chapter: Title, or HeadingN with N up to the split level (any N without one). */
    private static boolean isHeading(String style, String splitLevel) {
        // Any style starting with Title splits, whatever the split level.
        if (style.startsWith("Title")) {
            return true;
        }
        String level = style.startsWith("Heading") ? style.substring("Heading".length()) : "";
        // N must be all digits; other styles give an empty level that fails the match. With split
        // level 2, Heading1 and Heading2 split but Heading3 does not. A null or non-numeric split
        // level lets every HeadingN split.
        return level.matches("\\d+") && (splitLevel == null || !splitLevel.matches("\\d+")
                || Integer.parseInt(level) <= Integer.parseInt(splitLevel));
    }

    private static void addChapter(TemplateUploadParam param, List<DynamicObject> chapters, int first, String name, JSONArray paragraphs) {
        DynamicObject chapter = BusinessDataServiceHelper.newDynamicObject("fidm_chapter");
        chapter.set("template", param.getTemplateId());
        // chapters.size() counts the chapters made so far in this call across all files, so
        // numbering runs on from one file to the next.
        chapter.set("number", String.format("C%03d", first + chapters.size() + 1));
        chapter.set("name", name);
        chapter.set("sequence", first + chapters.size() + 1);
        chapter.set("commitstatus", ChapterCommitStatusEnum.UNCOMMIT.getType());
        chapter.set("enable", "1");
        chapter.set("content", new JSONObject().fluentPut("paragraphs", paragraphs).toJSONString());
        chapter.set("savewordtype", OpenWordEnum.WEB.getType());
        chapters.add(chapter);
    }

    /** The paragraphs of a docx file: style and text of each. */
    private static List<String[]> readParagraphs(byte[] docx) {
        // Only the document part of the package is read, and a file without that part gives no
        // paragraphs.
        String xml = ExcelDemoHelper.openXML(docx).get("document");
        List<String[]> paragraphs = new ArrayList<>();
        if (xml == null) {
            return paragraphs;
        }
        // Splitting on "<w:p" followed by a space or '>' cuts at each paragraph start without
        // cutting at tags such as <w:pPr> or <w:pStyle>.
        for (String p : xml.split("<w:p[ >]")) {
            int end = p.indexOf("</w:p>");
            // The text before </w:p> is the paragraph. A piece without it, such as the part before
            // the first paragraph, is scanned but never kept.
            String body = end < 0 ? p : p.substring(0, end);
            // The first pStyle value in the paragraph, such as Heading1, is its style; a paragraph
            // without one gets an empty style.
            java.util.regex.Matcher style = java.util.regex.Pattern.compile("<w:pStyle w:val=\"([^\"]*)\"").matcher(body);
            StringBuilder text = new StringBuilder();
            // Joins the text of every <w:t> run in order. The optional attributes let runs such as
            // <w:t xml:space="preserve"> match.
            java.util.regex.Matcher t = java.util.regex.Pattern.compile("<w:t(?: [^>]*)?>([^<]*)</w:t>").matcher(body);
            while (t.find()) {
                text.append(t.group(1));
            }
            if (end >= 0) {
                paragraphs.add(new String[]{style.find() ? style.group(1) : "", unescape(text.toString())});
            }
        }
        return paragraphs;
    }

    private static String unescape(String text) {
        // &amp; is replaced last so that "&amp;lt;" becomes "&lt;" and not "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static ZipFileItem item(String fileName, String url, int index) {
        ZipFileItem item = new ZipFileItem();
        item.setFileName(fileName);
        item.setUrl(url);
        item.setIndex(index);
        return item;
    }
}
