package kd.epm.far.formplugin.common.dataset;

import kd.epm.far.common.common.enums.DatasetModelTypeEnum;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import static kd.epm.far.formplugin.common.dataset.AbsDatasetPopEditTest.dto;
import static kd.epm.far.formplugin.common.dataset.AbsDatasetPopEditTest.models;
import static kd.epm.far.formplugin.common.dataset.AbsDatasetPopEditTest.openPop;
import static kd.epm.far.formplugin.common.dataset.AbsDatasetPopEditTest.rows;
import static kd.epm.far.formplugin.common.dataset.DataSetCSVListTest.id;
import static kd.epm.far.formplugin.common.dataset.DataSetCSVListTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

/** The guide editor on a consolidation or report model. */
public class DatasetPopMergeTest extends HostTestBase {

    @Test
    public void restoresASavedDatasetAndRebuildsForAnotherSourceAndModel() {
        models();
        long rpt = id(save("bcm_model", "number", "RPT01", "shownumber", "RPT01", "name", "Report", "reporttype", "4"));
        save("bcm_dimension", "model", rpt, "number", "Account", "name", "Account", "shortnumber", "A", "dseq", 1);
        JSONObject dto = dto(DataSrcTypeEnum.MERGE_MODEL.getType(), id(Store.query("bcm_model", null).get(0)));
        dto.put("expression", "E.{E1;E2},FY.$Cur");
        dto.put("groupBy", "E,FY");
        dto.put("data", "{\"columns\":[{\"filters\":[],\"name\":\"名称\",\"number\":\"name\",\"source\":\"Entity\",\"type\":1}],\"hideColumns\":[\"Year\"]}");

        FormView pop = openPop(dto);
        assertEquals("[Entity, Year, name]", rows(pop, "numberfield").toString());
        assertEquals("[E1,E2, , ]", rows(pop, "conditionfield").toString());
        assertEquals("[null, true, null]", rows(pop, "cur").toString());
        assertEquals("[true, false, true]", rows(pop, "showfield").toString());
        assertEquals(DatasetModelTypeEnum.DEFAULT.getIndex(), pop.getModel().getValue("typeselect"));
        assertEquals(Boolean.TRUE, pop.getModel().getValue("groupbyfield"));

        Host.setValue(pop, "sourcefrom", "RPT");
        assertTrue(rows(pop, "numberfield").isEmpty());
        assertNull(pop.getModel().getValue("modelselect"));
        Host.setValue(pop, "modelselect", String.valueOf(rpt));
        assertEquals("[Account, fmoney]", ((TreeView) pop.getControl("treeviewap")).getNode("root").getChildren().stream()
                .map(n -> n.getId()).collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    public void keepsAColumnHiddenUnderADimensionHiddenWhenTheDatasetIsReopened() {
        models();
        FormView pop = openPop(dto(DataSrcTypeEnum.MERGE_MODEL.getType(), id(Store.query("bcm_model", null).get(0))));
        Host.treeNodeClick(pop, "treeviewap", "name@Entity@1");
        Host.treeNodeClick(pop, "treeviewap", "Year");
        Host.setValue(pop, "conditionfield", "E1", 1);
        Host.setValue(pop, "cur", true, 2);
        Host.setValue(pop, "showfield", false, 0);
        Host.click(pop, "btnok");

        FormView reopened = openPop(JSONObject.parseObject((String) pop.getReturnData()));
        assertEquals("[Entity, Year, name]", rows(reopened, "numberfield").toString());
        assertEquals("[true, true, false]", rows(reopened, "showfield").toString());
    }

    @Test
    public void keepsEachOpenFormsOwnSourceOrganisations() {
        long cm = models();
        JSONObject a = dto(DataSrcTypeEnum.MERGE_MODEL.getType(), cm);
        a.put("expression", "FY.2024");
        a.put("data", "{\"sourceEntityVo\":{\"members\":[{\"number\":\"E1\",\"range\":10}]}}");
        JSONObject b = dto(DataSrcTypeEnum.MERGE_MODEL.getType(), cm);
        b.put("data", "{\"sourceEntityVo\":{\"members\":[{\"number\":\"E2\",\"range\":10}]}}");
        FormView popA = openPop(a);
        openPop(b);

        Host.click(popA, "btnok");
        JSONObject data = JSONObject.parseObject(JSONObject.parseObject((String) popA.getReturnData()).getString("data"));
        assertEquals("[E1]", data.getJSONObject("sourceEntityVo").getJSONArray("members").stream()
                .map(m -> ((JSONObject) m).getString("number")).collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    public void refusesDimensionVariablesOfAnotherApplicationsModel() {
        models();
        Store.query("fidm_model", null).forEach(m -> {
            m.set("modeltype", DisModelTypeEnum.EB.getType());
            Store.save(m);
        });
        JSONObject dto = dto(DataSrcTypeEnum.MERGE_MODEL.getType(), id(Store.query("bcm_model", null).get(0)));
        dto.put("expression", "FY.$Cur");
        FormView pop = openPop(dto);

        Host.click(pop, "btnok");
        assertEquals("error: 非当前体系相同数据来源应用，不支持维度变量。", last(pop));
        Host.setValue(pop, "cur", false, 0);
        Host.setValue(pop, "conditionfield", "2024", 0);
        Host.click(pop, "btnok");
        assertTrue(pop.isClosed());
    }
}
