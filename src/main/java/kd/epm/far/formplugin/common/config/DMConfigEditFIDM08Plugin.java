/*
 * Edit dialog for the ModuleCalcSetting configuration: four integer fields, one each for the BCM,
 * EB and EMR report sections and one for other, stored together as JSON in configtext. On new data
 * it loads the item for the custom modelId and paramNumber parameters, locks the descriptive
 * fields, converts the JSON to a ModuleCalcSetting and copies its four values into the form.
 * btnsave reads the four fields with defaults, serializes them, saves and calls
 * ThreadPoolExService.resetConfig. It then returns the result to the parent and closes. Save is
 * disabled when no administered fidm model ids are found.
 */
package kd.epm.far.formplugin.common.config;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.business.common.config.dto.ModuleCalcSetting;
import kd.epm.far.business.common.thread.ThreadPoolExService;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseBasicPlugIn;

/**
 * 披露参数设置
 */
public class DMConfigEditFIDM08Plugin extends AbstractBaseBasicPlugIn {

    protected static final String BTNSAVE = "btnsave";

    /**
     * Each of these is the key of a form field paired, in load and save, with one
     * ModuleCalcSetting property.
     */
    protected static final String BCMREPORTSECTION = "bcmreportsection";
    protected static final String EBREPORTSECTION = "ebreportsection";
    protected static final String EMRREPORTSECTION = "emrreportsection";
    protected static final String OTHER = "other";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNSAVE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);


        Map<String, Object> item = DMConfigServiceHelper.getItemByNumber(getCustomModelId(), geCustomtNumber());
        if (item != null) {
            this.getModel().setValue("number", item.get("number").toString());
            this.getModel().setValue("name", item.get("name").toString());
            this.getModel().setValue("description", item.get("description").toString());
            this.getView().setEnable(false, new String[]{"name", "number", "description"});

            String configtext = item.get("configtext").toString();

            // A blank configtext keeps this freshly built object, so the fields show whatever
            // values its constructor leaves.
            ModuleCalcSetting moduleCalcSetting = new ModuleCalcSetting();

            if (!StringUtils.isEmpty(configtext)) {

                moduleCalcSetting = DisclosureJsonHelper.convert(configtext,ModuleCalcSetting.class);
            }


            // A null result from convert leaves the four fields at their form defaults rather than
            // failing on a null object.
            if (moduleCalcSetting != null) {
                getModel().setValue(BCMREPORTSECTION, moduleCalcSetting.getBcmReportSection());
                getModel().setValue(EBREPORTSECTION, moduleCalcSetting.getEbReportSection());
                getModel().setValue(EMRREPORTSECTION, moduleCalcSetting.getEmrReportSection());
                getModel().setValue(OTHER, moduleCalcSetting.getOther());
            }


        }

        // 参数设置 是否有管理权限  (应用的管理员) 可根据应用查询是否有管理员
        Set<Long> modelIds = MemberPermHelper.getDisModelAdmin("fidm");
        if (modelIds == null || modelIds.size() == 0) {
            this.getView().setEnable(false, new String[]{BTNSAVE});
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTNSAVE.equals(key)) {
            save();
        }
    }


    private void save() {

        ModuleCalcSetting moduleCalcSetting = new ModuleCalcSetting();
        // The second argument is the default passed to getFormControlValueInt: 5 for each of the
        // three report-section fields and 100 for other.
        moduleCalcSetting.setBcmReportSection(DisclosureFormHelper.getFormControlValueInt(getModel().getValue(BCMREPORTSECTION), 5));
        moduleCalcSetting.setEbReportSection(DisclosureFormHelper.getFormControlValueInt(getModel().getValue(EBREPORTSECTION), 5));
        moduleCalcSetting.setEmrReportSection(DisclosureFormHelper.getFormControlValueInt(getModel().getValue(EMRREPORTSECTION), 5));
        moduleCalcSetting.setOther(DisclosureFormHelper.getFormControlValueInt(getModel().getValue(OTHER), 100));

        boolean result = DMConfigServiceHelper.save(getCustomModelId(), geCustomtNumber(), "",
                JSONObject.toJSONString(moduleCalcSetting));

        // Called after the save and whether or not the save returned true, so the service's reset
        // always follows a write attempt.
        ThreadPoolExService.resetConfig();

        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    /**
     * Protected so subclasses can supply the model id and parameter number another way.
     */
    protected Long getCustomModelId() {
        return LongUtil.toLong(this.getFormCustomParam("modelId"));
    }

    protected String geCustomtNumber() {
        return (String) this.getFormCustomParam("paramNumber");
    }
}
