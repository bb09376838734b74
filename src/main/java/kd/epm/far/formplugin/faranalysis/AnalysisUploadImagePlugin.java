/*
 * Lets a user upload an image and, on OK, stores it as an attachment of the record named by the
 * formId and pkId custom parameters, then hands the stored file's URL back to the calling form.
 * afterUpload only records the uploaded temporary file's url and name in the page cache, and click
 * reads them back, so an upload must happen before OK is pressed.
 */
package kd.epm.far.formplugin.faranalysis;

import java.io.ByteArrayInputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

/**
 * 组件选择图片：上传的图片存为看板组件（pkId）的附件，返回图片地址（url）后关闭
 */
public class AnalysisUploadImagePlugin extends AbstractBaseFormPlugin implements UploadListener {
    private static final String BTNOK = "btnok";
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);
        // The panel's upload events reach afterUpload only because this plugin registers itself as
        // their listener here.
        AttachmentPanel attach = (AttachmentPanel) this.getControl(ATTACHMENTPANELAP);
        attach.addUploadListener(this);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Each upload overwrites the same two cache keys, so when several files arrive only the
        // last one in getUrls is kept.
        for (Object object : evt.getUrls()) {
            this.getPageCache().put("file_url", (String) ((Map) object).get("url"));
            this.getPageCache().put("file_name", (String) ((Map) object).get("name"));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!BTNOK.equals(((Button) evt.getSource()).getKey())) {
            return;
        }
        String fileUrl = this.getPageCache().get("file_url");
        String fileName = this.getPageCache().get("file_name");
        // Only the url is checked; it stays null until afterUpload has run at least once.
        if (fileUrl == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请上传图片。", "AnalysisUploadImagePlugin_0", "epm-far-formplugin"));
            return;
        }
        // The path groups files by form and record, e.g. formId f, pkId 12 and file a.png give
        // f/12/a.png.
        String path = this.getFormCustomParam("formId") + "/" + this.getFormCustomParam("pkId") + "/" + fileName;
        // The temporary file's bytes are read and uploaded to the attachment file service; the URL
        // it returns, not the temporary one, is what the parent receives.
        String url = FileServiceFactory.getAttachmentFileService().upload(
                new FileItem(fileName, path, new ByteArrayInputStream(DisclosureFileHelper.getFileBytes(fileUrl, true))));
        Map<String, String> result = new HashMap<>(1);
        result.put("url", url);
        this.returnDataToParent(result);
        this.getView().close();
    }
}
