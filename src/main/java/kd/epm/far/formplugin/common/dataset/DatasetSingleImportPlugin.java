/*
 * Imports dataset definitions from an uploaded file into the model and category passed to the form
 * as custom parameters. Upload and remove events keep the uploaded file's URL in the page cache.
 * The OK button turns that URL into a temp-file cache lookup, reads the file as UTF-8 JSON and
 * checks its version and model type. It then runs DatasetSingleImportService and shows the success
 * and fail counts. The detail button sends the cached failure map to the parent page, so it is
 * useful only after an import that had datasets to process.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.common.common.FiBcmErrorCode;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

import org.apache.commons.io.IOUtils;

public class DatasetSingleImportPlugin extends AbstractBaseDMFormPlugin implements UploadListener {


    private static final String BTNOK = "btn_ok";
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";
    private static final String CACHEKEY_FILE_TYPE = "file_type";
    private static final String CACHEKEY_FILE_URL = "file_url";
    /**
     * Result panel: hidden when the form is created and shown only once an import has run.
     */
    private static final String IMPINFO = "impinfo";
    private static final String BTN_DETAIL = "btn_detail";
    private static final String BTN_CLOSE = "btn_close";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK and detail buttons get click handling; the attachment panel's upload
        // listener drives afterUpload and afterRemove.
        this.addClickListeners(BTNOK, BTN_DETAIL);
        AttachmentPanel attach = (AttachmentPanel) this.getControl(ATTACHMENTPANELAP);
        attach.addUploadListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false, IMPINFO);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        if (StringUtils.isNotEmpty(key)) {
            if (key.equals(BTNOK)) {
                // 导入
                // 重置成功失败数
                this.getModel().setValue("success", "0");
                this.getModel().setValue("fail", "0");
                TempFileCacheDownloadable tmpFileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
                try {
                    String file_url = this.getPageCache().get("file_url");
                    // Only afterUpload sets this key and afterRemove clears it, so null means no
                    // file is currently uploaded.
                    if (file_url == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先上传导入数据。",
                                "AnalysisDesignImportPlugin_1", "epm-far-formplugin", new Object[0]));
                        return;
                    }
                    // The query parameters become a map, e.g. "configKey=a&id=b" gives
                    // {configKey=a, id=b}; a parameter with no "=" makes p[1] throw, which the
                    // outer catch reports as an import failure.
                    String[] reqParams = new URL(file_url).getQuery().split("&");

                    Map<String, String> map = new HashMap<>(reqParams.length);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }

                    // The configKey and id taken from the URL locate the uploaded file in the temp
                    // file cache.
                    TempFileCacheDownloadable.Content content = tmpFileCache.get(map.get("configKey"), map.get("id"));
                    InputStream ins = content.getInputStream();
                    try {
                        String jsonString = this.getStringFromInputStream(ins);
                        DataSetSingleImportDto dataSetSingleImportDto = (DataSetSingleImportDto) ObjectSerialUtil.deSerializedBytes(jsonString,
                                DataSetSingleImportDto.class, ArrayList.class, DatasetSingleTmpModel.class, Long.class, Number.class);
                        // 导入数据集逻辑
                        String ver = dataSetSingleImportDto.getVer();
                        // The file's version must equal the system import version exactly; the
                        // thrown KDBizException is caught below and shown as a tip.
                        if (!DataSetSingleImportDto.getSystemImportVer().equals(ver)) {
                            throw new KDBizException(ResManager.loadKDString("数据集导入导出版本不一致，暂不支持导入。", "DataSetSingleImport_1", "epm-far-formplugin", new Object[]{}));
                        }
                        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(getFidmModelId());
                        String modelType = modelStrategyEx.getModel().getModelInfo().getModelType();
                        // The target model's type, read through the modelId custom parameter, must
                        // match the type recorded in the file.
                        if (!modelType.equals(dataSetSingleImportDto.getModelType())) {
                            throw new KDBizException(ResManager.loadKDString("导入模板数据与目标体系类型不一致，暂不支持导入。", "DataSetSingleImport_2", "epm-far-formplugin", new Object[]{}));
                        }
                        List<DatasetSingleTmpModel> singleDs = dataSetSingleImportDto.getDatasetSingleTmpModels();
                        // With an empty or missing dataset list nothing is imported: the counts
                        // stay at 0, the result panel stays hidden and no "Msg" entry is written.
                        if (CollectionUtils.isNotEmpty(singleDs)) {
                            // 执行导入
                            DatasetSingleImportService importService = new DatasetSingleImportService(singleDs, getCategoryId());
                            // init receives the model id before startImport runs the import.
                            importService.init(getFidmModelId());
                            importService.startImport();

                            Map<String, String> failedMaps = importService.failedMaps;
                            // The failure map is stored as JSON under "Msg" so a later detail
                            // click can return it to the parent page.
                            this.getView().getPageCache().put("Msg", JSONObject.toJSONString(failedMaps));

                            this.getModel().setValue("success", String.valueOf(importService.successCount));
                            // Failures are derived rather than counted, e.g. 10 datasets with 7
                            // successes show 3 failures.
                            this.getModel().setValue("fail", String.valueOf(importService.totalCount - importService.successCount));
                            this.getView().setVisible(true, IMPINFO);
                        }
                    } catch (KDBizException e) {
                        // Business-rule failures, including IO errors raised by
                        // getStringFromInputStream, become tips instead of propagating; the
                        // finally block closes the stream again.
                        this.getView().showTipNotification(e.getMessage());
                        ins.close();
                        return;
                    } catch (Exception e) {
                        this.getView().showTipNotification(ResManager.loadKDString("读取异常，文件已损坏，请检查。",
                                "AnalysisDesignImportPlugin_2", "epm-far-formplugin", new Object[0]));
                        ins.close();
                        return;
                    } finally {
                        ins.close();
                    }
                } catch (Exception e) {
                    // Errors from URL parsing, the cache lookup or closing the stream are logged
                    // and rethrown as an import-failed business exception.
                    log.error("error", e);
                    throw new KDBizException(FiBcmErrorCode.create("fi.bcm.importFailed"), e.getMessage());
                }
            } else if (StringUtils.isNotEmpty(key) && key.equals(BTN_DETAIL)) {
                // 查看：将导入结果返回父页面并关闭
                this.returnDataToParent(this.getView().getPageCache().get("Msg"));
                // The form closes right after handing the result to the parent page.
                this.getView().close();
            }
        }
    }

    /**
     * 从上下文中获取目录id
     */
    private Long getCategoryId() {
        // The opening page must set categoryId as a Long custom parameter; the cast fails on any
        // other type.
        Long categoryId = (Long) this.getView().getFormShowParameter().getCustomParam("categoryId");
        return categoryId;
    }

    /**
     * 从上下文中获取模型id
     */
    private Long getFidmModelId() {
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
        return modelId;
    }

    /**
     * Reads the whole stream into memory as UTF-8 text and turns an IOException into a
     * KDBizException with a localized message.
     */
    private String getStringFromInputStream(InputStream inputStream) {
        StringWriter writer = new StringWriter();
        try {
            IOUtils.copy(inputStream, writer, StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            log.error("io error", e);
            throw new KDBizException(ResManager.loadKDString("IO异常。", "AnalysisDesignImportPlugin_3",
                    "epm-far-formplugin", new Object[0]));
        }
        return writer.toString();
    }

    /**
     * Opens the far_import_info form in a new tab as a child of the given view and passes the
     * message string as the Msg_Map parameter.
     */
    public static void openDetail(IFormView view, String Msg) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(view.getPageId());
        fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        fsp.setFormId("far_import_info");
        fsp.setCustomParam("Msg_Map", Msg);
        view.showForm(fsp);
    }

    public void afterUpload(UploadEvent evt) {
        // Each entry overwrites the same two keys, so when several files arrive in one event only
        // the last one is kept.
        for (Object object : evt.getUrls()) {
            this.getPageCache().put("file_url", (String) ((Map) object).get("url"));
            this.getPageCache().put("file_type", (String) ((Map) object).get("type"));
        }
    }

    public void afterRemove(UploadEvent evt) {
        // Clearing both keys makes a later OK click report that no data has been uploaded.
        this.getPageCache().remove("file_url");
        this.getPageCache().remove("file_type");
    }

}
