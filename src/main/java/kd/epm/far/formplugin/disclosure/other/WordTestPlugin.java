/*
 * Test form with two buttons that work on uploaded files. btngetxml reads the first file of one
 * attachment panel, splits it with ExcelDemoHelper.openXML and writes each returned value into the
 * text field named "txt" plus its key. btnexcel reads the first file of a second panel together
 * with the module properties JSON and area text on the form. From these it builds a Word table
 * node, wraps it in a WordDto inside a page configuration, and converts the preview result into
 * data for a custom control. afterCreateNewData seeds the properties field so btnexcel can run
 * without entering JSON first.
 */
package kd.epm.far.formplugin.disclosure.other;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.orm.util.CollectionUtils;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.base.DisclosureUserHelper;
import kd.epm.far.business.fidm.base.DisclosureVueHelper;
import kd.epm.far.business.fidm.design.DisclosureDesignHelper;
import kd.epm.far.business.fidm.excel.ExcelDemoHelper;
import kd.epm.far.business.fidm.word.base.WordConstants;
import kd.epm.far.business.fidm.word.dto.WordDto;
import kd.epm.far.business.fidm.word.dto.WordRootNode;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.business.fidm.word.helper.WordReportSectionHelper;
import kd.epm.far.business.fidm.wordData.WordDataSaveUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

public class WordTestPlugin extends AbstractBaseFormPlugin {

    /**
     * get xml
     */
    private final static String BTNGETXML = "btngetxml";
    /**
     * AttachmentPanel
     */
    private final static String ATTACHMENT_PANEL = "attachmentfield";
    /**
     * excel
     */
    private final static String BTNEXCEL = "btnexcel";

    /**
     * Key of the second attachment panel; excel() reads its first file as the workbook bytes.
     */
    private final static String EXCELATTACHMENTFIELD = "excelattachmentfield";
    /**
     *property
     */
    private final static String TXTMODULEPROPERTIES = "txtmoduleproperties";

    /**
     * Text field with the selected area string passed to WordReportSectionHelper.getWordTableNode.
     */
    private final static String TXTAREA = "txtarea";

    /**
     * Custom control that receives the converted preview data at the end of excel().
     */
    private final static String CTL_CUSTOMCONTROLAP = "customcontrolap";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(BTNGETXML,BTNEXCEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Seeds the properties field with a fixed sample module JSON; excel() parses whatever text
        // the field holds when the button is clicked, so the user may replace it.
        this.getView().getModel().setValue(TXTMODULEPROPERTIES,"{\"number\":\"EMR_SECTIOB01\",\"bookmark\":{\"itemId\":\"2351641755692051456\",\"key\":\"WPSCDFBGEBHFFGJCAFBEFG\"},\"dataFormat\":{\"reportSection\":{}},\"name\":\"test\",\"id\":\"2351641755692051456\",\"type\":\"18\",\"alignment\":\"2\",\"emrReportSection\":{\"template\":{\"name\":\"test\",\"range\":\"ALL\",\"id\":\"2242237998424966144\",\"group\":\"2242162870647259136\"},\"reportDims\":{\"pageMemberMap\":{\"2242237997896483841\":[{\"number\":\"Period\",\"range\":90,\"fieldId\":\"2242237997896483841\"}],\"2242237997896482817\":[{\"number\":\"2025\",\"range\":10,\"fieldId\":\"2242237997896482817\"}]},\"recordMemberMap\":{\"2242237997896483841\":[{\"number\":\"Period\",\"viewId\":\"2242237997921649667\",\"name\":\"年\",\"range\":90,\"id\":\"2242237998055866368\",\"fieldId\":\"2242237997896483841\"}],\"2242237997896483843\":[{\"number\":\"BU001\",\"viewId\":\"2242237997921649671\",\"name\":\"电商事业群\",\"range\":10,\"id\":\"2242237998122975233\",\"fieldId\":\"2242237997896483843\"}],\"2242237997896482817\":[{\"number\":\"2026\",\"viewId\":\"2242237997921649666\",\"name\":\"2026年\",\"range\":10,\"id\":\"2242237998022312962\",\"fieldId\":\"2242237997896482817\"}]}},\"rptScheme\":{\"number\":\"input001\",\"name\":\"数据录入\",\"id\":\"2242237998559182848\"}},\"reportSection\":{\"pageMemberMap\":[{\"number\":\"Year\",\"shortNumber\":\"Year\",\"dseq\":3,\"entityName\":\"emr_structofyear\",\"members\":[],\"name\":\"财年\",\"id\":2242237997896482817},{\"number\":\"Period\",\"shortNumber\":\"Period\",\"dseq\":4,\"entityName\":\"emr_structofperiod\",\"members\":[],\"name\":\"期间\",\"id\":2242237997896483841}],\"columnType\":\"2\",\"recordMemberMap\":[{\"number\":\"BusinessUnit\",\"shortNumber\":\"BusinessUnit\",\"dseq\":9,\"entityName\":\"emr_structofentity\",\"members\":[],\"name\":\"test\",\"id\":2242237997896483843},{\"number\":\"Year\",\"shortNumber\":\"Year\",\"dseq\":3,\"entityName\":\"emr_structofyear\",\"members\":[],\"name\":\"财年\",\"id\":2242237997896482817},{\"number\":\"Period\",\"shortNumber\":\"Period\",\"dseq\":4,\"entityName\":\"emr_structofperiod\",\"members\":[],\"name\":\"期间\",\"id\":2242237997896483841}],\"ignoreEmptyRowCol\":true,\"left\":0,\"cellFontFit\":false,\"widthRate\":1,\"cell\":{\"top\":0.2,\"left\":0.2,\"bottom\":0.2,\"right\":0.2}},\"copyfrom\":{\"id\":\"2350856095595026432\",\"type\":\"module\"}}");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Both buttons are registered in registerListener through addClickListeners, so the source
        // is a Control whose key selects the action.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTNGETXML:
                this.confirm();
                break;
            case BTNEXCEL:
                this.excel();
                break;
            default:
                break;
        }
    }

    private void confirm(){
        Control control = this.getView().getControl(ATTACHMENT_PANEL);
        AttachmentPanel panel = (AttachmentPanel)control;
        List<Map<String,Object>> attachmentData = panel.getAttachmentData();
        if (CollectionUtils.isEmpty(attachmentData) || attachmentData.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请上传文件", "AnalysisUploadImagePlugin_0", "epm-far-formplugin"));
            return;
        }
        // Only the first uploaded file is read; any further attachments are ignored.
        String url = (String) attachmentData.get(0).get("url");
        byte[] fileDatas = DisclosureFileHelper.getFileBytes(url, true);

        // Each returned key becomes a field name with a "txt" prefix, for example a key "area"
        // would be written to field "txtarea"; this needs a matching field on the form for every
        // key returned.
        Map<String,String> data = ExcelDemoHelper.openXML(fileDatas);
        for(Map.Entry<String,String> item :data.entrySet()){
            this.getModel().setValue("txt" + item.getKey(),item.getValue());
        }

        this.getView().showSuccessNotification("get xml success");
    }

    private void excel(){
        Control control = this.getView().getControl(EXCELATTACHMENTFIELD);
        AttachmentPanel panel = (AttachmentPanel)control;
        List<Map<String,Object>> attachmentData = panel.getAttachmentData();
        if (CollectionUtils.isEmpty(attachmentData) || attachmentData.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请上传文件", "AnalysisUploadImagePlugin_0", "epm-far-formplugin"));
            return;
        }
        String url = (String) attachmentData.get(0).get("url");
        byte[] excelData = DisclosureFileHelper.getFileBytes(url, true);
        // A missing file gives the same upload prompt as an empty panel, so the code below always
        // has bytes to read.
        if(excelData == null){
            this.getView().showTipNotification(ResManager.loadKDString("请上传文件", "AnalysisUploadImagePlugin_0", "epm-far-formplugin"));
            return;
        }

        // The selected area is the text of the area field.
        String selectedarea = DisclosureFormHelper.getFormControlValueStr(this.getModel().getValue(TXTAREA));
        String modulePropertiesStr = this.getModel().getValue(TXTMODULEPROPERTIES).toString();

        JSONObject moduleProperties = DisclosureJsonHelper.convert(modulePropertiesStr);
        JSONArray itemList = new JSONArray();
        // A one-element list holding the parsed properties; it serves below both as the item list
        // and as the source of the bookmark list.
        itemList.add(moduleProperties);

        // The table content is built from the module properties, the area string and the raw
        // workbook bytes.
        WordTableNode tableNode = WordReportSectionHelper.getWordTableNode(moduleProperties,selectedarea,excelData);

        // The first content root holds the table; the two added after it stay empty, so the
        // document has three content roots.
        WordRootNode rootNode_content = new WordRootNode(WordConstants.WordContentType.Content.getType());
        rootNode_content.getChilds().add(tableNode);

        List<WordRootNode> rootNodes = new ArrayList<>();
        rootNodes.add(rootNode_content);
        rootNodes.add(new WordRootNode(WordConstants.WordContentType.Content.getType()));
        rootNodes.add(new WordRootNode(WordConstants.WordContentType.Content.getType()));

        WordDto wordDto = new WordDto();
        wordDto.setRootNodes(rootNodes);

        // The JSON literal supplies the remaining page settings; its type and token keys are
        // overwritten on the next lines, and the serialized WordDto is stored under "word".
        JSONObject pageConfig = JSONObject.parseObject("{\"headHtml\":\"\",\"footHtml\":\"\",\"reportId\":2352488518678240256,\"docId\":\"2352488687289261056\",\"html\":\"\",\"id\":\"5CZJDU96=DG/\",\"type\":\"web\",\"token\":\"\"}");
        pageConfig.put("word", WordDataSaveUtil.wordDtoToString(wordDto));
        pageConfig.put("type", OpenWordEnum.WEB.toString().toLowerCase());
        // The session id of the current request is used as the token for the web preview.
        pageConfig.put("token", RequestContext.get().getGlobalSessionId());

        // Combines the page configuration, translations, the item and bookmark lists built from
        // itemList, and the current user into the preview result.
        JSONObject dataVueObj = DisclosureVueHelper.dataPreviewResult(pageConfig, DisclosureDesignHelper.getI18n(),  DisclosureDesignHelper.getItemListByNoDataResult(itemList), DisclosureDesignHelper.convertToBookList(itemList), DisclosureUserHelper.getUser());
        // The preview result is converted into the form the custom control takes, and setData
        // pushes it to the page.
        Object data = DisclosureDesignHelper.convertVueToFile(dataVueObj);
        CustomControl custom = this.getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }
}
