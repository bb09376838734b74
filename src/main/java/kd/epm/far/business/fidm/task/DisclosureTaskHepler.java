package kd.epm.far.business.fidm.task;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.MyReportStatusEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;
import kd.epm.far.business.fidm.design.dto.PreviewFormParam;
import kd.epm.far.business.fidm.report.DisclosureReportFileHelper;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.business.fidm.report.ReportChapterHelper;
import kd.epm.far.business.fidm.report.ReportModuleResetService;
import kd.epm.far.business.fidm.report.ReportValidationResetService;
import kd.epm.far.business.fidm.report.dto.GenerateInput;
import kd.epm.far.business.fidm.report.dto.GenerateInputFormular;
import kd.epm.far.business.fidm.report.dto.GenerateResult;
import kd.epm.far.business.fidm.report.dto.ReportDownloadResult;
import kd.epm.far.business.fidm.report.dto.ValidationResetResult;
import kd.epm.far.business.fidm.task.dto.GenerateTaskInput;
import kd.epm.far.business.fidm.task.dto.GenerateTaskResult;
import kd.epm.far.business.fidm.task.dto.ModuleResetTaskInput;
import kd.epm.far.business.fidm.task.dto.ModuleResetTaskResult;
import kd.epm.far.business.fidm.task.dto.PreviewTaskInput;
import kd.epm.far.business.fidm.task.dto.PreviewTaskResult;
import kd.epm.far.business.fidm.task.dto.ReportDownloadTaskInput;
import kd.epm.far.business.fidm.task.dto.ReportDownloadTaskResult;
import kd.epm.far.business.fidm.task.dto.ValidationResetTaskInput;
import kd.epm.far.business.fidm.task.dto.ValidationResetTaskResult;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;
import kd.epm.far.business.fidm.wordData.WordDataSaveHelper;

/**
 * The long-running disclosure jobs: generate reports, preview, recompute components, re-check
 * validations, download reports. On the platform each runs as a background task whose progress
 * page closes with the result (callback "task_*_close_back"). Stand-in: the job runs at once and
 * its result (serialized, as the task's page returns it) reaches the plug-in's closedCallBack; a
 * failure gives a result with success false and the message.
 */
public class DisclosureTaskHepler {

    public static void generateDispatch(AbstractFormPlugin plugin, IFormView view, GenerateTaskInput input) {
        GenerateTaskResult result = new GenerateTaskResult();
        result.setInput(input);
        try {
            List<GenerateResult> reports = new ArrayList<>();
            for (GenerateInput generateInput : input.getGenetateFormResult().getInputList()) {
                reports.add(generate(generateInput, input.getGenetateFormResult().getFormularInput()));
            }
            result.setResult(reports);
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        back(plugin, view, "task_general_close_back", result);
    }

    public static void previewDispatch(AbstractFormPlugin plugin, IFormView view, PreviewTaskInput input) {
        PreviewTaskResult result = new PreviewTaskResult();
        try {
            result.setResult(preview(input));
        } catch (RuntimeException e) {
            result.success = false;
            result.message = e.getMessage();
        }
        back(plugin, view, "task_preview_close_back", result);
    }

    public static void moduleResetDispatch(AbstractFormPlugin plugin, IFormView view, ModuleResetTaskInput input) {
        ModuleResetTaskResult result = new ModuleResetTaskResult();
        result.setInput(input);
        try {
            Long htmlNodeId = input.getInput().getHtmlNodeId();
            DynamicObject node = htmlNodeId == null ? null : BusinessDataServiceHelper.loadSingle(htmlNodeId, WordDataSaveHelper.ENTITY);
            result.setResult(ReportModuleResetService.reset(input.getInput(), node == null ? null : node.getString("content")));
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        back(plugin, view, "task_modulereset_close_back", result);
    }

    public static void validationResetDispatch(AbstractFormPlugin plugin, IFormView view, ValidationResetTaskInput input) {
        ValidationResetTaskResult result = new ValidationResetTaskResult();
        result.setInput(input);
        try {
            ValidationResetResult checks = new ValidationResetResult();
            checks.setValidationCheckResults(ReportValidationResetService.check(input.getInput().getModuleList()));
            result.setResult(checks);
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        back(plugin, view, "task_validationreset_close_back", result);
    }

    public static void reportDownloadDispatch(AbstractFormPlugin plugin, IFormView view, ReportDownloadTaskInput input) {
        ReportDownloadTaskResult result = new ReportDownloadTaskResult();
        result.setInput(input);
        try {
            result.setResult(download(input));
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        back(plugin, view, "task_reportdownload_close_back", result);
    }

    public static GenerateTaskResult getGeneralCallBackData(Object returnData) {
        return (GenerateTaskResult) read(returnData);
    }

    public static PreviewTaskResult getPreviewCallBackData(Object returnData) {
        return (PreviewTaskResult) read(returnData);
    }

    public static ModuleResetTaskResult getModuleResetCallBackData(Object returnData) {
        return (ModuleResetTaskResult) read(returnData);
    }

    public static ValidationResetTaskResult getValidationResetCallBackData(Object returnData) {
        return (ValidationResetTaskResult) read(returnData);
    }

    public static ReportDownloadTaskResult getReportDownloadCallBackData(Object returnData) {
        return (ReportDownloadTaskResult) read(returnData);
    }

    private static Object read(Object returnData) {
        return returnData instanceof String ? ObjectSerialUtil.deSerializedBytes((String) returnData) : null;
    }

    private static void back(AbstractFormPlugin plugin, IFormView view, String actionId, Object result) {
        plugin.closedCallBack(new ClosedCallBackEvent(plugin, actionId, ObjectSerialUtil.toByteSerialized(result)));
    }

    /** A report of the template with the members, its chapters copied from the template's enabled ones, their components (of the module range) computed for the members in the unit and decimals chosen. */
    private static GenerateResult generate(GenerateInput input, GenerateInputFormular formular) {
        DynamicObject template = DisclosureTemplateHelper.getTemplate(input.getTemplateId());
        List<DynamicObject> chapters = ReportChapterHelper.getTemplateChapters(input.getTemplateId());
        String modelType = new ModelStrategyEx(input.getDmModelId()).getModel().getModelInfo().getModelType();
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject(DisclosureReportHelper.ENTITY);
        report.set("model", input.getDmModelId());
        report.set("template", input.getTemplateId());
        report.set("name", input.getReportName());
        report.set("desq", input.getDesq());
        report.set("status", MyReportStatusEnum.UNCOMMIT.getValue());
        report.set("isarchived", MyReportStatusEnum.UNARCHIVE.getValue());
        report.set("isedit", input.isEdit() ? "0" : "1");
        report.set("ispreview", false);
        report.set("ebdataset", template.getString("ebdataset"));
        report.set("permclass", input.getPermClassId());
        report.set("creator", RequestContext.get().getCurrUserId());
        report.set("createtime", input.getCreateTime() == null ? new Date() : input.getCreateTime());
        List<DynamicObject> dims = new ArrayList<>();
        for (Map.Entry<String, DimMemberInfo> entry : input.getMembers().entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            String column = DisclosureReportHelper.changeDimNumber2F7Sign(entry.getKey(), modelType);
            if (report.getDataEntityType().getProperty(column) != null) {
                report.set(column, entry.getValue().getId());
            }
            DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("fidm_report_dim");
            dims.add(dim);
            dim.set("dimnumber", entry.getKey());
            dim.set("dimmemberid", entry.getValue().getId());
            dim.set("dimmembernumber", entry.getValue().getNumber());
            dim.set("dimmembername", entry.getValue().getName());
        }
        SaveServiceHelper.save(new DynamicObject[]{report});
        PermClassEntityHelper.savePermClass(report, "fidmmodel");
        dims.forEach(dim -> dim.set("report", report.getPkValue()));
        SaveServiceHelper.save(dims.toArray(new DynamicObject[0]));
        List<DynamicObject> reportChapters = new ArrayList<>();
        if (input.isMergeChapter()) {
            DynamicObject chapter = newReportChapter(report, chapters.get(0), 1);
            chapter.set("name", input.getReportName());
            List<String> texts = new ArrayList<>();
            com.alibaba.fastjson.JSONArray items = new com.alibaba.fastjson.JSONArray();
            for (DynamicObject source : chapters) {
                texts.add(source.getString("name"));
                texts.addAll(DisclosureReportFileHelper.getParagraphs(source.getString("content")));
                String sourceItems = source.getString("items");
                if (sourceItems != null && sourceItems.trim().startsWith("[")) {
                    items.addAll(com.alibaba.fastjson.JSON.parseArray(sourceItems));
                }
            }
            chapter.set("content", paragraphs(texts));
            chapter.set("items", items.isEmpty() ? chapter.getString("items") : items.toJSONString());
            reportChapters.add(chapter);
        } else {
            for (int i = 0; i < chapters.size(); i++) {
                reportChapters.add(newReportChapter(report, chapters.get(i), i + 1));
            }
        }
        // the components reading a dataset take its result for the report's members
        Map<String, Set<String>> params = ReportModuleResetService.getParams(DisclosureReportHelper.getDimList(input.getDmModelId(), report.getLong("id")));
        for (DynamicObject chapter : reportChapters) {
            chapter.set("items", ReportModuleResetService.calculate(chapter.getString("items"), params, formular));
        }
        SaveServiceHelper.save(reportChapters.toArray(new DynamicObject[0]));
        GenerateResult result = new GenerateResult();
        result.setReportId(report.getLong("id"));
        result.setReportName(input.getReportName());
        return result;
    }

    private static DynamicObject newReportChapter(DynamicObject report, DynamicObject source, int sequence) {
        DynamicObject chapter = BusinessDataServiceHelper.newDynamicObject("fidm_chapter");
        chapter.set("report", report.getPkValue());
        chapter.set("template", report.get("template"));
        chapter.set("tmplchapter", source.getLong("id"));
        chapter.set("number", source.getString("number"));
        chapter.set("name", source.getString("name"));
        chapter.set("sequence", sequence);
        chapter.set("content", source.getString("content"));
        chapter.set("items", source.getString("items"));
        chapter.set("ischeck", false);
        return chapter;
    }

    private static String paragraphs(List<String> texts) {
        com.alibaba.fastjson.JSONArray list = new com.alibaba.fastjson.JSONArray();
        for (String text : texts) {
            list.add(new com.alibaba.fastjson.JSONObject().fluentPut("text", text));
        }
        return new com.alibaba.fastjson.JSONObject().fluentPut("paragraphs", list).toJSONString();
    }

    /** A Word file of the chapter (or of the template's enabled chapters) headed by the members; the members are kept. */
    private static ChapterPreviewResult preview(PreviewTaskInput input) {
        PreviewFormParam param = input.getFormParam();
        List<DynamicObject> chapters = new ArrayList<>();
        if (param.getChapterId() != null && param.getChapterId() != 0L) {
            chapters.add(BusinessDataServiceHelper.loadSingle(param.getChapterId(), "fidm_chapter"));
        } else {
            chapters.addAll(ReportChapterHelper.getTemplateChapters(param.getTemplateId()));
        }
        List<String> lines = new ArrayList<>();
        List<DimensionInfo> dims = new ArrayList<>();
        for (Map.Entry<String, DimMemberInfo> entry : input.getMemberMap().entrySet()) {
            if (entry.getValue() != null) {
                lines.add(entry.getKey() + ": " + entry.getValue().getNumber() + " " + entry.getValue().getName());
                DimensionInfo dim = new DimensionInfo();
                dim.setNumber(entry.getKey());
                List<DimMemberInfo> members = new ArrayList<>(1);
                members.add(entry.getValue());
                dim.setMembers(members);
                dims.add(dim);
            }
        }
        for (DynamicObject chapter : chapters) {
            lines.add(chapter.getString("name"));
            lines.addAll(DisclosureReportFileHelper.getParagraphs(chapter.getString("content")));
            WordDataSaveHelper.savePreview(param.getDmModelId(), chapter.getLong("id"), dims);
        }
        ChapterPreviewResult result = new ChapterPreviewResult();
        result.setFileName(DisclosureFileHelper.getRandFileName("preview", ".docx", true));
        result.setPreviewUrl(DisclosureFileHelper.uploadTempFile(new ByteArrayInputStream(DisclosureReportFileHelper.toDocx(lines)),
                result.getFileName(), DisclosureFileHelper.getUrlPrefix(), "", 7200));
        result.setTempFile(true);
        result.setTips(new ArrayList<>());
        return result;
    }

    /** The reports as files of the type, zipped into one file when asked for more than one; reports without chapters go to the tips. */
    private static ReportDownloadResult download(ReportDownloadTaskInput input) {
        ReportDownloadResult result = new ReportDownloadResult();
        List<String> tips = new ArrayList<>();
        String fileType = "pdf".equalsIgnoreCase(input.getInput().getFileType()) ? "pdf" : "docx";
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (Long reportId : input.getInput().getReportIds()) {
            DynamicObject report = DisclosureReportHelper.getReport(reportId);
            List<DynamicObject> chapters = DisclosureReportFileHelper.getChapters(reportId);
            if (chapters.isEmpty()) {
                tips.add(ResManager.loadKDString("%s：报告没有章节。", "DisclosureTaskHepler_0", "epm-far-business", report.getString("name")));
                continue;
            }
            List<String> lines = new ArrayList<>();
            for (DynamicObject chapter : chapters) {
                lines.add(chapter.getString("name"));
                lines.addAll(DisclosureReportFileHelper.getParagraphs(chapter.getString("content")));
            }
            files.put(report.getString("name") + "_" + reportId + "." + fileType,
                    "pdf".equals(fileType) ? DisclosureReportFileHelper.toPdf(lines) : DisclosureReportFileHelper.toDocx(lines));
        }
        if (!input.getInput().isNeedZip() && !files.isEmpty()) {
            Map.Entry<String, byte[]> file = files.entrySet().iterator().next();
            result.setZipUrl(DisclosureFileHelper.uploadTempFile(new ByteArrayInputStream(file.getValue()), file.getKey(),
                    input.getInput().getUrlPrefix(), "", 7200));
            result.setTips(tips);
            return result;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        result.setZipUrl(DisclosureFileHelper.uploadTempFile(new ByteArrayInputStream(out.toByteArray()), "reports",
                input.getInput().getUrlPrefix(), ".zip", 7200));
        result.setTips(tips);
        return result;
    }
}
