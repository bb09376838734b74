/*
 * Form plug-in that edits one variable record of the current model, shared between add and edit
 * mode. When the custom parameter id is a valid long, creation copies the listed fields from that
 * record into the form. On btnok, it validates number and name, checks that the number is unique
 * in the model, writes the form fields back to either the loaded record or a new one, and returns
 * its id. The FIELDS array drives both the load and the save, so a field added there is read and
 * written alike.
 */
package kd.epm.far.formplugin.disclosure.base;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

/**
 * 变量（fidm_disc_variable）新增和编辑：编辑时带出变量（参数 id）；确定时校验编码（表达式中写作 $编码$）
 * 和名称，编码在体系内唯一，保存变量（范围 "2" 为当前章节 chapterId 的变量）并把变量id返回给设计器。
 */
public class VariableEditPlugin extends AbstractBaseDMFormPlugin {

    private static final String ENTITY = "fidm_disc_variable";

    /**
     * The same list is copied into the form on load and back onto the record on save; any field
     * missing from it is neither shown nor saved here.
     */
    private static final String[] FIELDS = {"number", "name", "valuetype", "defaultvalue", "scope"};


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long id = this.getVariableId();
        // Without a valid id the form stays blank, which is add mode.
        if (LongUtil.isvalidLong(id)) {
            DynamicObject variable = BusinessDataServiceHelper.loadSingle(id, ENTITY);
            for (String field : FIELDS) {
                this.getModel().setValue(field, variable.get(field));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String number = (String) this.getModel().getValue("number");
        String name = (String) this.getModel().getValue("name");
        // Both entries are tested untrimmed, so spaces alone count as filled in.
        if (StringUtils.isEmpty(number) || StringUtils.isEmpty(name)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入编码和名称。", "VariableEditPlugin_0", "epm-far-formplugin", new Object[0]));
            return;
        }
        Long id = this.getVariableId();
        // Searches the current model for the number while excluding the edited record, so an
        // unchanged number on edit is not reported as taken.
        if (QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("model", "=", this.getDMModelId()),
                new QFilter("number", "=", number), new QFilter("id", "!=", id)})) {
            this.getView().showTipNotification(ResManager.loadKDString("编码已存在。", "VariableEditPlugin_2", "epm-far-formplugin", new Object[0]));
            return;
        }
        // A valid id reloads the stored record, so fields outside FIELDS keep their values;
        // otherwise a new empty record is created.
        DynamicObject variable = LongUtil.isvalidLong(id) ? BusinessDataServiceHelper.loadSingle(id, ENTITY)
                : BusinessDataServiceHelper.newDynamicObject(ENTITY);
        for (String field : FIELDS) {
            variable.set(field, this.getModel().getValue(field));
        }
        variable.set("model", this.getDMModelId());
        // Only scope "2" ties the variable to the chapter from the chapterId parameter; every
        // other scope stores chapter 0, so switching away from "2" also clears an earlier chapter
        // link.
        variable.set("chapterid", "2".equals(variable.getString("scope")) ? LongUtil.toLong(this.getFormCustomParam("chapterId")) : 0L);
        SaveServiceHelper.save(new DynamicObject[]{variable});
        // The key is read after save, so a newly created variable returns its freshly assigned id.
        this.returnDataToParent(String.valueOf(variable.getPkValue()));
        this.getView().close();
    }

    private Long getVariableId() {
        return LongUtil.toLong(this.getFormCustomParam("id"));
    }
}
