/*
 * Lets the user confirm the files attached on this form and hands them to the calling form. On
 * confirm, each attachment is read as UTF-8 CSV with its first row as the header. A file with more
 * than 30 columns shows a tip and ends the whole confirmation without returning anything.
 * Otherwise the url and name of every file go back to the parent in one flat list, and the form
 * closes.
 */
package kd.epm.far.formplugin.common.dataset;

import com.google.common.collect.Lists;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;

/**
 * @Desc: 上传文件
 */
public class DatasetCSVUploadPlugin extends AbstractBaseDMFormPlugin {


    private static final String CONFIRM = "confirm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(CONFIRM);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // The key is lowercased before matching, so a control key that differs only in case still
        // reaches confirm.
        switch (key.toLowerCase()) {
            case CONFIRM:
                confirm();
                break;
            default:
                break;
        }
    }

    private void confirm() {
        // 获取附件控件
        Control attachmentControl = this.getView().getControl("attachmentpanelap");
        // 转为附件面板控件
        AttachmentPanel panel = (AttachmentPanel)attachmentControl;
        // 获取附件面板控件中的附件列表
        List<Map<String, Object>> attachmentData = panel.getAttachmentData();

        // Filled with alternating entries, url then name for each file, so two files give [url1,
        // name1, url2, name2] and the parent must read the list in pairs.
        List<String> attachmentUrls = Lists.newArrayListWithExpectedSize(attachmentData.size());
        for (Map<String, Object> file : attachmentData) {
            String tempUrl = (String) file.get ("url");
            String fieldName = (String) file.get ("name");

            // Any failure while opening or parsing a file, including one rethrown by the inner
            // block, surfaces as a KDBizException carrying the original message and aborts the
            // whole confirmation.
            try (InputStream inputStream = DisclosureFileHelper.getFileInputStream (tempUrl, true)) {
                // 使用 inputStream
                Reader reader = new InputStreamReader (inputStream, StandardCharsets.UTF_8);
                // withHeader() with no names makes the parser take the first record as the header
                // row, which is where getHeaderNames gets the column titles.
                CSVFormat csvFormat = CSVFormat.DEFAULT.withHeader();
                try (CSVParser csvParser = new CSVParser(reader, csvFormat)) {
                    // 获取列的 header
                    List<String> headers = csvParser.getHeaderNames();
                    int column = headers.size();
                    // Only the header count is checked; the data rows are never read.
                    if(column>30){
                        this.getView().showTipNotification(ResManager.loadKDString("文件列数不能超过30列。", "DatasetCSVUploadPlugin_1", "epm-far-formplugin", new Object[0]));
                        // This leaves confirm itself, not just the loop, so files already checked
                        // are not returned and the form stays open.
                        return;
                    }
                } catch (Exception exception) {
                    throw new KDBizException(exception.getMessage());
                }
            } catch (Exception exception) {
                throw new KDBizException(exception.getMessage());
            }
            attachmentUrls.add(tempUrl);
            attachmentUrls.add(fieldName);
        }

        this.getView().returnDataToParent(attachmentUrls);
        this.getView().close();
    }
}
