package kd.epm.far.business.fidm.word.helper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.fidm.excel.ExcelDemoHelper;
import kd.epm.far.business.fidm.word.dto.WordTableNode;

/**
 * Report sections: a table of a document taken from an area of an Excel sheet (the first sheet
 * of an xlsx file; area like "A1:C3": the one given, else the component's specialMap.area, else
 * the used cells).
 */
public class WordReportSectionHelper {

    public static WordTableNode getWordTableNode(JSONObject moduleProperties, String area, byte[] excelData) {
        Map<String, String> parts = ExcelDemoHelper.openXML(excelData);
        try {
            List<String> shared = new ArrayList<>();
            if (parts.containsKey("sharedStrings")) {
                NodeList items = parse(parts.get("sharedStrings")).getElementsByTagName("si");
                for (int i = 0; i < items.getLength(); i++) {
                    shared.add(items.item(i).getTextContent());
                }
            }
            Map<String, String> cells = new HashMap<>();
            int maxRow = 0;
            int maxCol = 0;
            NodeList list = parse(parts.get("sheet1")).getElementsByTagName("c");
            for (int i = 0; i < list.getLength(); i++) {
                Element cell = (Element) list.item(i);
                NodeList v = cell.getElementsByTagName("v");
                String value = v.getLength() == 0 ? cell.getTextContent() : v.item(0).getTextContent();
                if ("s".equals(cell.getAttribute("t"))) {
                    value = shared.get(Integer.parseInt(value));
                }
                int[] rc = position(cell.getAttribute("r"));
                cells.put(rc[0] + "," + rc[1], value);
                maxRow = Math.max(maxRow, rc[0]);
                maxCol = Math.max(maxCol, rc[1]);
            }
            if ((area == null || area.isEmpty()) && moduleProperties != null && moduleProperties.getJSONObject("specialMap") != null) {
                area = moduleProperties.getJSONObject("specialMap").getString("area");
            }
            int[] from = {1, 1};
            int[] to = {maxRow, maxCol};
            if (area != null && area.contains(":")) {
                from = position(area.split(":")[0]);
                to = position(area.split(":")[1]);
            }
            List<List<String>> rows = new ArrayList<>();
            for (int r = from[0]; r <= to[0]; r++) {
                List<String> row = new ArrayList<>();
                for (int c = from[1]; c <= to[1]; c++) {
                    String value = cells.get(r + "," + c);
                    row.add(value == null ? "" : value);
                }
                rows.add(row);
            }
            WordTableNode table = new WordTableNode();
            table.setType("table");
            table.setRows(rows);
            return table;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static Document parse(String xml) throws Exception {
        if (xml == null) {
            throw new KDBizException(ResManager.loadKDString("报表片段没有工作表。", "WordReportSectionHelper_0", "epm-far-business"));
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    /** Row and column (from 1) of a cell reference such as "B3". */
    private static int[] position(String ref) {
        int col = 0;
        int i = 0;
        for (; i < ref.length() && Character.isLetter(ref.charAt(i)); i++) {
            col = col * 26 + (Character.toUpperCase(ref.charAt(i)) - 'A' + 1);
        }
        return new int[]{Integer.parseInt(ref.substring(i)), col};
    }
}
