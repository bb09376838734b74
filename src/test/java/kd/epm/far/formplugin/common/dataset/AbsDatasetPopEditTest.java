/*
 * Tests the dataset guide editor over a consolidation model source and a CSV source. Static
 * helpers seed model M1 as the remembered working model, a consolidation model CM01 with
 * dimensions Entity and Year, and a CSV source with region and amount, then open the editor
 * modally from the home with a dataset DTO. Tree node clicks add columns to entryentity, whose
 * rows the tests read back field by field.
 */
package kd.epm.far.formplugin.common.dataset;

import kd.epm.far.business.common.enums.DataSrcTypeEnum;

import kd.epm.far.common.common.enums.ApplicationTypeEnum;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import static kd.epm.far.formplugin.common.dataset.DataSetCSVListTest.child;
import static kd.epm.far.formplugin.common.dataset.DataSetCSVListTest.id;
import static kd.epm.far.formplugin.common.dataset.DataSetCSVListTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

/**
 * The dataset guide editor (fidm_dataset_single_edit, opened as `open fidm_dataset_single_edit app=epm datasetDto='{...}'
 * needPermClass=false`) as its base plug-in runs it for each source, with the condition dialog.
 */
public class AbsDatasetPopEditTest extends HostTestBase {

    /**
     * region is held in textfield and amount in textfield1, so far_csv_entity rows and tree node
     * keys use those names.
     */
    static final String CSV_CARDS = "[{\"cardIndex\":0,\"cardSequence\":1,\"cardShowName\":\"region\",\"cardTureName\":\"region\","
            + "\"cardType\":2,\"tableNumber\":\"textfield\"},{\"cardIndex\":1,\"cardSequence\":2,\"cardShowName\":\"amount\","
            + "\"cardTureName\":\"amount\",\"cardType\":1,\"tableNumber\":\"textfield1\"}]";

    /** Model M1 (the user's working model, type CM) and consolidation model CM01 with dimensions Entity, Year. */
    static long models() {
        long modelId = id(save("fidm_model", "number", "M1", "name", "Model 1", "modeltype", DisModelTypeEnum.CM.getType(), "status", "1"));
        // Remembering M1 for user 1 makes it the working model the editor opens on.
        save("far_usermemory", "modifier", 1L, "appsign", "1", "modelid", modelId);
        // Each dimension's membermodel names the member picker its condition opens, and its short
        // number is what expressions use.
        long cm = id(save("bcm_model", "number", "CM01", "shownumber", "CM01", "name", "Group", "reporttype", ApplicationTypeEnum.CM.getOIndex()));
        save("bcm_dimension", "model", cm, "number", "Entity", "name", "Entity", "shortnumber", "E", "membermodel", "bcm_userdefinedmembertree", "dseq", 1);
        save("bcm_dimension", "model", cm, "number", "Year", "name", "Year", "shortnumber", "FY", "membermodel", "bcm_userdefinedmembertree", "dseq", 2);
        return cm;
    }

    /** A CSV source of model M1 with the fields region and amount (a number). */
    static long csvSource() {
        // Takes the first stored fidm_model, so models() must run first.
        long modelId = id(Store.query("fidm_model", null).get(0));
        return id(save("far_csv_baseinfo", "number", "CSV1", "name", "Sales", "model", modelId, "status", "1", "data", CSV_CARDS));
    }

    static JSONObject dto(String srcType, Long srcId) {
        JSONObject dto = new JSONObject();
        dto.put("dataSrcType", srcType);
        dto.put("dataSrcId", srcId);
        dto.put("type", "2");
        dto.put("number", "DS1");
        dto.put("nameStr", "Dataset 1");
        // The working model is read the same way; callers wanting a stored dataset add the save
        // flag.
        dto.put("discmodelId", id(Store.query("fidm_model", null).get(0)));
        return dto;
    }

    static FormView openPop(JSONObject dto) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fidm_dataset_single_edit");
        param.setAppId("epm");
        param.setCustomParam("datasetDto", dto.toJSONString());
        param.setCustomParam("needPermClass", false);
        param.getOpenStyle().setShowType(ShowType.Modal);
        return Host.open(param, Host.open("fidm_apphome", null));
    }

    static List<String> rows(FormView pop, String field) {
        return pop.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    /** The guide editor on model CM01 with the columns Entity-名称 (under Entity), Entity, Year and the measure. */
    private FormView mergePop(boolean save) {
        JSONObject dto = dto(DataSrcTypeEnum.MERGE_MODEL.getType(), models());
        dto.put("save", save);
        FormView pop = openPop(dto);
        // name@Entity@1 is the name column under Entity and also brings in the Entity dimension
        // column; fmoney is the measure.
        for (String node : new String[]{"name@Entity@1", "Year", "fmoney"}) {
            Host.treeNodeClick(pop, "treeviewap", node);
        }
        return pop;
    }

    @Test
    public void addsColumnsFromTheTreeWithTheirParentDimensionOnce() {
        FormView pop = mergePop(false);
        // Clicking Entity again adds no row, because the name column already brought it in.
        Host.treeNodeClick(pop, "treeviewap", "Entity");

        assertEquals("[Entity-名称, Entity, Year, 度量值]", rows(pop, "namefield").toString());
        assertEquals("[Entity, root, root, root]", rows(pop, "parentfield").toString());
    }

    @Test
    public void setsAColumnConditionInTheDialogOrOpensTheMemberPickerForADimension() {
        models();
        long csv = csvSource();
        FormView pop = openPop(dto("CSV", null));
        Host.setValue(pop, "csv", csv);
        Host.treeNodeClick(pop, "treeviewap", "textfield");

        // A bare >= on row 0 is refused with an error when the condition field is clicked.
        Host.setValue(pop, "conditionfield", ">=", 0);
        // takeShown drains what was shown so far, so the next take holds only that refusal.
        Host.takeShown();
        Host.click(pop, "conditionfield");
        assertEquals("[fidm_dataset_condition error: “>=”条件请设置具体值。]", Host.takeShown().toString());
        // Three comma-separated conditions split into dialog rows with the operators >=, like and
        // in.
        Host.setValue(pop, "conditionfield", ">=10,%ab,x", 0);
        Host.click(pop, "conditionfield");
        FormView condition = child(pop, "fidm_dataset_condition");
        assertEquals("region", condition.getModel().getValue("name"));
        assertEquals("[>=, like, in]", condition.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("combofield")).collect(Collectors.toList()).toString());
        Host.setValue(condition, "textfield", "5", 0);
        // Emptying the like row's value drops it, so the dialog returns >=5,x.
        Host.setValue(condition, "textfield", "", 1);
        Host.click(condition, "btnok");
        assertEquals("[>=5,x]", rows(pop, "conditionfield").toString());

        FormView merge = mergePop(false);
        // Row 1 is the Entity dimension column, whose condition opens the member picker of its
        // membermodel instead of the dialog.
        Host.rowClick(merge, "entryentity", 1);
        Host.click(merge, "conditionfield");
        assertEquals("bcm_userdefinedmembertree", child(merge, "bcm_userdefinedmembertree").getEntityId());
    }

    @Test
    public void keepsConditionCurrentAndDynamicPeriodExclusiveOnADimensionColumn() {
        FormView pop = mergePop(false);
        Host.setValue(pop, "conditionfield", "2024", 2);

        // Checking cur on the Year row clears its typed condition.
        Host.setValue(pop, "cur", true, 2);
        assertEquals("", rows(pop, "conditionfield").get(2));
        // Checking curs then clears cur, leaving curs alone on that row.
        Host.setValue(pop, "curs", true, 2);
        assertEquals("[null, null, null, null]", rows(pop, "cur").toString());
        assertEquals("true", rows(pop, "curs").get(2));
        // cur is disabled on row 3, the measure column.
        assertEquals(Boolean.FALSE, pop.getEnabled().get("cur[3]"));
    }

    @Test
    public void keepsADimensionColumnWhileColumnsUnderItRemain() {
        FormView pop = mergePop(false);

        // Entity in row 1 cannot be removed while its name column remains, and a tip is shown.
        Host.deleteEntryRows(pop, "entryentity", 1);
        assertEquals("tip: 移除主实体之前请先移除下方子节点。", last(pop));
        // Removing the name column first frees Entity, which is then row 0.
        Host.deleteEntryRows(pop, "entryentity", 0);
        Host.deleteEntryRows(pop, "entryentity", 0);
        assertEquals("[Year, fmoney]", rows(pop, "numberfield").toString());
    }

    @Test
    public void previewsTheEditedDataset() {
        models();
        long csv = csvSource();
        save("far_csv_entity", "csvinfo", csv, "textfield", "east", "textfield1", "10");
        save("far_csv_entity", "csvinfo", csv, "textfield", "west", "textfield1", "20");
        FormView pop = openPop(dto("CSV", 0L));
        Host.setValue(pop, "csv", csv);
        Host.treeNodeClick(pop, "treeviewap", "textfield");
        Host.treeNodeClick(pop, "treeviewap", "textfield1");

        // Preview refuses until returnvalues is set.
        Host.click(pop, "btnpreview");
        assertEquals("error: 请完善必填字段。", last(pop));
        Host.setValue(pop, "returnvalues", "textfield1");
        Host.click(pop, "btnpreview");

        // The preview shows its rows in fidm_preview_multi_line, opened under fidm_previewds_inh;
        // each row joins region and amount.
        FormView shown = child(child(pop, "fidm_previewds_inh"), "fidm_preview_multi_line");
        assertEquals("[east10, west20]", shown.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("textfield") + r.getString("textfield1")).collect(Collectors.toList()).toString());
    }

    @Test
    public void returnsTheDatasetToTheCallerOrValidatesAndSavesIt() {
        FormView pop = mergePop(false);
        Host.setValue(pop, "conditionfield", "E1,E2", 1);
        Host.setValue(pop, "cur", true, 2);
        // Without save, OK closes the editor, returns the dataset as JSON and stores nothing.
        Host.click(pop, "btnok");
        assertTrue(pop.isClosed());
        JSONObject returned = JSONObject.parseObject((String) pop.getReturnData());
        // Short numbers build the expression: Entity E with members {E1;E2} and Year FY with $Cur;
        // the measure becomes FMONEY.
        assertEquals("E.{E1;E2},FY.$Cur", returned.getString("expression"));
        assertEquals("FMONEY", returned.getString("value"));
        assertTrue(Store.query("fidm_dataset", null).isEmpty());

        // startHost wipes the store so the saving run starts from an empty store.
        startHost();
        pop = mergePop(true);
        Host.click(pop, "btnok");
        // With save, OK demands a condition on the Entity column before anything is stored.
        assertEquals("error: ”Entity”字段请设置过滤条件（包含参数）或移除。", last(pop));
        Host.setValue(pop, "conditionfield", "E1", 1);
        Host.setValue(pop, "curs", true, 2);
        Host.setValue(pop, "groupbyfield", true);
        Host.click(pop, "btnok");

        assertTrue(pop.isClosed());
        DynamicObject dataset = Store.query("fidm_dataset", null).get(0);
        assertEquals("DS1", dataset.getString("number"));
        DynamicObject single = Store.query("fidm_dataset_single", null).get(0);
        assertEquals("E.{E1},FY.$Curs", single.getString("expression"));
        // Checking groupbyfield stores the dimension short numbers E,FY.
        assertEquals("E,FY", single.getString("groupby"));
        assertNull(single.get("extendsmodelid"));
    }

    @Test
    public void theEditorRefusedByTheVersionGateStopsBeforeReadingItsModel() {
        FormView home = Host.open("fidm_apphome", null);
        // Opening under app fidm is refused by the version gate: no view comes back and the
        // refusal goes to the home's messages.
        assertNull(openFrom(home, "fidm_dataset_single_edit", "fidm"));
        assertEquals("[refused: 请升级平台版本到5.0.011.0及以上后，获取许可重试。]", home.getMessages().toString());
    }
}
