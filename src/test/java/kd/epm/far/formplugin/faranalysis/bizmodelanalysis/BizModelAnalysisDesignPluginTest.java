package kd.epm.far.formplugin.faranalysis.bizmodelanalysis;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.epm.far.formplugin.HostTestBase;

/** The designer of a business-model (EMR) board and its filter dialog. */
public class BizModelAnalysisDesignPluginTest extends HostTestBase {

    private static final String CANVAS = "customcontrolap";

    private FormView designer() {
        long model = rowId(save("fidm_model", "number", "M1", "name", "Model 1", "modeltype", DisModelTypeEnum.EMR.getType(), "status", "1"));
        long board = rowId(save("fidm_template_emr", "number", "B1", "name", "Board 1", "model", model, "bizmodel", 500L));
        FormShowParameter param = new FormShowParameter();
        param.setFormId("far_analysisdesign_emr");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("templateID", board);
        param.setCustomParam("dmmodelid", model);
        param.setCustomParam("modelId", model);
        param.setCustomParam("bizModelId", 500L);
        param.setCustomParam("appId", "epm");
        return Host.open(param, Host.open("fidm_apphome", null));
    }

    private static long rowId(DynamicObject row) {
        return DynamicObject.toLong(row.getPkValue());
    }

    private static JSONObject sent(FormView designer) {
        return JSON.parseObject(JSON.toJSONString(((CustomControl) designer.getControl(CANVAS)).getData()));
    }

    private static FormView child(FormView view, String formId) {
        return view.getChildren().values().stream().filter(c -> formId.equals(c.getEntityId()) && !c.isClosed())
                .reduce((a, b) -> b).orElse(null);
    }

    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    @Test
    public void opensTheChoiceOfQueryConditionFieldsOfTheBusinessModel() {
        FormView designer = designer();
        save("emr_field", "id", 601L, "bizmodel", 500L, "number", "f1", "name", "F1", "seq", 1);
        save("emr_field", "id", 602L, "bizmodel", 500L, "number", "f2", "name", "F2", "seq", 2);
        save("emr_field", "id", 603L, "bizmodel", 501L, "number", "g1", "name", "G1", "seq", 1);
        Host.customEvent(designer, CANVAS, "EVENT_EMR_OPENPAGECONDITION", "[{\"id\":\"601\"}]");
        FormView select = child(designer, "emr_selectdims");
        assertEquals(2, select.getModel().getEntryEntity("entryentity").size());
        assertTrue((Boolean) select.getModel().getValue("select", 0));
        assertFalse((Boolean) select.getModel().getValue("select", 1));
        Host.setValue(select, "select", true, 1);
        Host.click(select, "btnok");
        // the designer maps the ids through the business model's field list, which the first commit leaves empty (a todo)
        assertEquals("EVENT_EMR_OPENPAGECONDITION_RESULT", sent(designer).getString("dataType"));
        assertEquals(0, sent(designer).getJSONArray("dimList").size());
    }

    @Test
    public void editsTheFilterRowsOfAComponentRefusingADuplicateField() {
        FormView designer = designer();
        Host.customEvent(designer, CANVAS, "EVENT_DS_FILTER", "{\"itemId\":\"9\",\"dtoFilterItems\":[{\"number\":\"f1\",\"link\":\"and\","
                + "\"condition\":\"=\",\"value\":\"a\"},{\"number\":\"f2\",\"link\":\"or\",\"condition\":\"is null\",\"value\":\"\"}]}");
        FormView filter = child(designer, "far_modelanlysis_filter");
        assertEquals("f2", filter.getModel().getValue("dimension", 1));
        assertTrue(filter.getEnabled().get("value[0]"));
        assertFalse(filter.getEnabled().get("value[1]"));

        Host.setValue(filter, "dimension", "f1", 1);
        assertEquals("tip: 筛选器中不允许出现重复的筛选字段。", last(filter));
        assertNull(filter.getModel().getValue("dimension", 1));

        Host.setValue(filter, "condition", "=", 1);
        assertTrue(filter.getEnabled().get("value[1]"));
        Host.setValue(filter, "condition", "is not null", 0);
        assertFalse(filter.getEnabled().get("value[0]"));
        assertNull(filter.getModel().getValue("value", 0));
    }

    @Test
    public void previewsTheDesignOutOfDesignModeAndResetsItToTheStoredBoard() {
        FormView designer = designer();
        long module = rowId(save("fidm_modulerepository", "number", "T", "name", "T", "type", "table",
                "properties", "{\"id\":\"3\",\"name\":\"T\",\"type\":\"analysis_table\"}"));
        // the board's default chapter holds the stored component
        DynamicObject chapter = Store.query("fidm_chapter", new QFilter[0]).get(0);
        chapter.getDynamicObjectCollection("entryentity").addNew().set("module", module);
        Store.save(chapter);
        Host.customEvent(designer, CANVAS, "EVENT_PREVIEW", "{\"itemList\":[{\"id\":\"3\"},{\"id\":\"4\"}],\"queryConfig\":{\"dimList\":[]}}");
        assertEquals(2, sent(designer).getJSONArray("itemList").size());
        assertFalse(sent(designer).getBoolean("designMode"));
        assertFalse(designer.getVisible().get("btn_save"));

        Host.itemClick(designer, "btn_reset");
        assertEquals(0, sent(designer).getJSONArray("itemList").size());
        Host.itemClick(designer, "btn_refresh");
        assertEquals("3", sent(designer).getJSONArray("itemList").getJSONObject(0).getString("id"));
    }
}
