package kd.epm.far.formplugin.common.dataset;

import static org.junit.Assert.assertEquals;

import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class DatasetTemplateTest extends DatasetDesignerBase {

    private static final String PAGE = "{\"dim\":[{\"shortNumber\":\"E\",\"dimNumber\":\"Entity\",\"number\":\"E01\"},"
            + "{\"shortNumber\":\"FY\",\"dimNumber\":\"Year\",\"number\":\"FY2024\"},{\"shortNumber\":\"P\",\"dimNumber\":\"Period\",\"number\":\"M12\"},"
            + "{\"shortNumber\":\"S\",\"dimNumber\":\"Scenario\",\"number\":\"Actual\"},{\"shortNumber\":\"C\",\"dimNumber\":\"Currency\",\"number\":\"CNY\"},"
            + "{\"shortNumber\":\"A\",\"dimNumber\":\"Account\",\"number\":\"A01\"}],\"custom\":[]}";

    private long template;

    /** Model M1 with scenario and currency too, and its report template T1 (page dimension Account, columns c1, c2). */
    private FormView newTemplateDataset() {
        model();
        save("bcm_dimension", "model", modelId, "number", "Scenario", "name", "Scenario", "shortnumber", "S", "membermodel", "bcm_scenemembertree", "dseq", 7);
        save("bcm_dimension", "model", modelId, "number", "Currency", "name", "Currency", "shortnumber", "C", "membermodel", "bcm_currencymembertree", "dseq", 8);
        template = id(save("bcm_templateentity", "model", modelId, "number", "T1", "name", "Balance sheet", "status", "1",
                "data", "{\"pageDim\":{\"Account\":[]},\"columnHeader\":{\"c1\":\"Opening\",\"c2\":\"Closing\"}}"));
        save("bcm_templateentity", "model", modelId, "number", "T0", "name", "Disabled", "status", "0");
        FormView list = openList();
        Host.itemClick(list, "btn_newtemplate");
        return child(list, "far_dataset_template");
    }

    private static String options(FormView view, String key) {
        return ((ComboEdit) view.getControl(key)).getComboItems().stream().map(i -> i.getValue()).sorted().collect(Collectors.joining(","));
    }

    @Test
    public void offersTheModelsTemplatesAndItsPageDimensions() {
        FormView designer = newTemplateDataset();
        assertEquals(String.valueOf(template), options(designer, "template"));

        Host.setValue(designer, "template", String.valueOf(template));

        TreeView tree = designer.getControl("treeviewap");
        assertEquals("Account", tree.getNode(String.valueOf(dimIds[1])).getText());
        assertEquals(6, tree.getNodes().get(0).getChildren().size());
    }

    @Test
    public void previewOffersTheTemplatesColumnsAsValues() {
        FormView designer = newTemplateDataset();
        Host.setValue(designer, "template", String.valueOf(template));
        Host.itemClick(designer, "querybutton");
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_QUERY", "{\"dim\":[]}");
        assertEquals("error: 请完善必填字段。", last(designer));

        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_QUERY", PAGE);

        assertEquals("c1,c2", options(designer, "mulvalue"));
    }

    @Test
    public void savesTheTemplateDatasetAfterAPreview() {
        FormView designer = newTemplateDataset();
        Host.setValue(designer, "template", String.valueOf(template));
        Host.setValue(designer, "mulvalue", ",c2,");
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_SAVEDATASET", PAGE);
        assertEquals("error: 请先预览后再生成数据集。", last(designer));

        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_QUERY", PAGE);
        Host.setValue(designer, "mulvalue", ",c2,");
        Host.itemClick(designer, "savedataset");
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_SAVEDATASET", PAGE);
        FormView info = child(designer, "far_dataset_info");
        Host.setValue(info, "number", "TDS");
        Host.setValue(info, "name", "Closing");
        Host.click(info, "btnok");

        DynamicObject single = Store.query("fidm_dataset_single", null).get(0);
        assertEquals("CM_TEMPLATE_NEW", single.getString("datasrctype"));
        assertEquals("P.M12,A.A01,C.CNY,S.Actual,FY.FY2024,E.E01", single.getString("expression"));
        assertEquals(",c2,", single.getString("value"));
    }
}
