/*
 * Edits the filter conditions for one dataset field and returns them to the caller as a single
 * comma-joined string. On open, the string in the conditionfield custom parameter is split into
 * operator and value pairs that fill the grid rows; on click, the rows are encoded back into the
 * same format. In that format a comparison is the operator followed by the value, a like condition
 * is '%' followed by the value, and a piece with no prefix is an 'in' item. For example
 * '>=5,%abc,x,y' loads as the rows (>=,5), (like,abc) and (in,'x,y') and encodes back to the same
 * string.
 */
package kd.epm.far.formplugin.common.dataset;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.epm.far.common.common.Pair;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Desc: 数据集字段的条件设置
 */
public class DatasetConditionPlugin extends AbstractBaseDMFormPlugin {

    private static final String CONDITION_FIELD = "conditionfield";
    private static final String COMBO_FIELD = "combofield";
    private static final String TEXT_FIELD = "textfield";
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        //实体行
        EntryGrid entryEntity = this.getControl("entryentity");
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dataEntity : entryEntity.getEntryData().getDataEntitys()) {
            String condition = dataEntity.getString(COMBO_FIELD);
            String value = dataEntity.getString(TEXT_FIELD);
            // A row with a blank operator or a blank value is dropped from the result.
            if (StringUtils.isBlank(condition) || StringUtils.isBlank(value)) {
                continue;
            }
            if (Objects.equals(condition, "like")) {
                // A like row is encoded with a '%' prefix and an in row with no prefix, so that
                // getListFromCondition can tell them apart on the next open.
                sb.append("%").append(value).append(",");
            } else if (Objects.equals(condition, "in")) {
                sb.append(value).append(",");
            } else {
                sb.append(condition).append(value).append(",");
            }
        }
        String returStr = "";
        // Drops the trailing comma; with no usable rows the caller receives an empty string.
        if (sb.length() > 0) returStr = sb.substring(0, sb.length() - 1);
        this.getView().setReturnData(returStr);
        this.getView().returnDataToParent(returStr);
        this.getView().close();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        final String name = (String) (getFormCustomParam("name"));
        this.getModel().setValue("name", name);

        final String condition = (String) (getFormCustomParam(CONDITION_FIELD));
        final List<Pair<String, String>> listFromCondition = getListFromCondition(condition);
        createEntryEntity(listFromCondition);
    }

    private void createEntryEntity(List<Pair<String, String>> listFromCondition) {
        // With no conditions no rows are created.
        if (CollectionUtils.isEmpty(listFromCondition)) return;
        // All rows are created in one batch first and then filled by index, so row i holds pair i.
        this.getModel().batchCreateNewEntryRow("entryentity", listFromCondition.size());
        for (int i = 0; i < listFromCondition.size(); i++) {
            Pair<String, String> pair = listFromCondition.get(i);
            this.getModel().setValue(COMBO_FIELD, pair.p1, i);
            this.getModel().setValue(TEXT_FIELD, pair.p2, i);
        }
    }

    private List<Pair<String, String>> getListFromCondition(String condition) {
        // Null or blank input gives an empty list, so the grid gets no rows.
        if (StringUtils.isBlank(condition)) return Collections.emptyList();
        String[] split = condition.split(",");
        StringBuilder sb = new StringBuilder();
        //大于， >=
        //小于， <=
        //等于
        List<Pair<String, String>> list = Lists.newArrayListWithExpectedSize(16);
        // The order of checks matters: '>=' and '<=' must be tested before '>' and '<', or '>=5'
        // would become '>' with the value '=5'.
        for (String s : split) {
            if (s.startsWith("=")) {
                String value = getValueWithOutCondition(s, "=");
                list.add(new Pair<>("=", value));
            } else if (s.startsWith(">=")) {
                String value = getValueWithOutCondition(s, ">=");
                list.add(new Pair<>(">=", value));
            } else if (s.startsWith("<=")) {
                String value = getValueWithOutCondition(s, "<=");
                list.add(new Pair<>("<=", value));
            } else if (s.startsWith(">")) {
                String value = getValueWithOutCondition(s, ">");
                list.add(new Pair<>(">", value));
            } else if (s.startsWith("<")) {
                String value = getValueWithOutCondition(s, "<");
                list.add(new Pair<>("<", value));
            } else if (s.startsWith("%")) {
                String value = getValueWithOutCondition(s, "%");
                list.add(new Pair<>("like", value));
            } else {
                // Pieces with no prefix collect into a single 'in' pair added after all the
                // others, so 'a,>1,b' gives (>,1) and then (in,'a,b').
                sb.append(s).append(",");
            }
        }
        if (sb.length() > 0) {
            list.add(new Pair<>("in", sb.substring(0, sb.length() - 1)));
        }
        return list;
    }

    private String getValueWithOutCondition(String s, String qcp) {
        // A piece that is only the operator, such as '>=' or '%', has no value, and the load fails
        // with a message that names that piece.
        if (s.length() <= qcp.length()) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”条件请设置具体值。", "DatasetConditionPlugin_0", "epm-far-formplugin", new Object[0]), s));
        }
        return s.substring(qcp.length());
    }
}
