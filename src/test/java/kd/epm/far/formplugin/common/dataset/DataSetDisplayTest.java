/*
 * Tests the display logic of the query dataset designer. The source type, the model, the business
 * type (DEFAULT, EXTEND, INTEGRATION) and the extend, EB or EMR choices each rebuild the dimension
 * tree, the group and order combos, and the JSON sent to the customcontrolap cascader. Small
 * helpers read combo values and the last payload sent, and reportModel and epmModel seed other
 * source systems. Each test starts from the inherited model() setup and opens either a new
 * designer or a stored one. The payload checks look for dataType markers such as
 * CASCADER_DATA_INIT or CASCADER_DATA_MEMBER.
 */
package kd.epm.far.formplugin.common.dataset;

import kd.epm.far.common.common.enums.DatasetModelTypeEnum;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.TreeView;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class DataSetDisplayTest extends DatasetDesignerBase {

    private static String options(FormView view, String key) {
        return ((ComboEdit) view.getControl(key)).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.joining(","));
    }

    private static String sorted(String list) {
        // Sorts a comma list so an assertion does not depend on option order; for example "P,E,AT"
        // becomes "AT,E,P".
        return java.util.Arrays.stream(list.split(",")).sorted().collect(Collectors.joining(","));
    }

    private static String sent(FormView view) {
        // Last data handed to the custom control, as text; String.valueOf gives "null" if nothing
        // was sent.
        return String.valueOf(((CustomControl) view.getControl("customcontrolap")).getData());
    }

    /** A report model R1 with the entity, audit trail and process dimensions. */
    private long reportModel() {
        // Report model R1 (reporttype "4"). Entity is seeded at dseq 0 with no members. AuditTrail
        // and Process are seeded at dseq 1 with one member each, ATTotal and Rpt, saved in each
        // dimension's member entity.
        long r1 = id(save("bcm_model", "number", "R1", "name", "Report 1", "shownumber", "R1", "reporttype", "4"));
        save("bcm_dimension", "model", r1, "number", "Entity", "name", "Entity", "shortnumber", "E", "membermodel", "bcm_entitymembertree", "dseq", 0);
        for (String[] dim : new String[][]{{"AuditTrail", "AT", "bcm_audittrialmembertree", "ATTotal"}, {"Process", "BP", "bcm_processmembertree", "Rpt"}}) {
            long d = id(save("bcm_dimension", "model", r1, "number", dim[0], "name", dim[0], "shortnumber", dim[1], "membermodel", dim[2], "dseq", 1));
            save(dim[2], "dimension", d, "model", r1, "number", dim[3], "name", dim[3]);
        }
        return r1;
    }

    @Test
    public void setsUpANewQueryDatasetOnTheWorkingModelWithItsDimensionsTicked() {
        model();
        FormView designer = newQuery(openList(), "1");

        // A new "1" designer defaults to the MERGE_MODEL source and the working model, and ticks
        // seven tree nodes. The init payload must include the ATTotal member.
        assertEquals(DataSrcTypeEnum.MERGE_MODEL.getType(), designer.getModel().getValue("sourcefrom"));
        assertEquals(String.valueOf(modelId), designer.getModel().getValue("modelselect"));
        TreeView tree = designer.getControl("treeviewap");
        assertEquals(7, tree.getTreeState().getCheckedNodeIds().size());
        String init = String.valueOf(((CustomControl) designer.getControl("customcontrolap")).getData());
        assertTrue(init, init.contains("\"dataType\":\"CASCADER_DATA_INIT\"") && init.contains("\"number\":\"ATTotal\""));

        // Once the bcm_model row is deleted, the next designer gives the no-permission tip and
        // shows an empty tree.
        Store.delete("bcm_model", modelId);
        FormView refused = newQuery(openList(), "1");
        assertEquals("tip: 无当前体系使用权限。", last(refused));
        assertEquals(0, ((TreeView) refused.getControl("treeviewap")).getNodes().size());
    }

    @Test
    public void reopensAStoredDatasetWithItsExpressionGroupingAndTreeRestored() {
        model();
        multiRow();
        FormView designer = openQuery(openList());

        // The stored expression is restored as comma-joined shortnumber.member pairs, with E
        // holding a braced list of two members. Its grouping by E shows the groupby field.
        assertEquals("E.{E01;E02},A.A01,FY.FY2024,P.M12,AT.ATTotal,BP.Rpt", designer.getModel().getValue("textareafield"));
        assertEquals("E", designer.getModel().getValue("groupby"));
        assertEquals(7, ((TreeView) designer.getControl("treeviewap")).getTreeState().getCheckedNodeIds().size());
        assertTrue(designer.getVisible().get("groupby"));
        String init = String.valueOf(((CustomControl) designer.getControl("customcontrolap")).getData());
        assertTrue(init, init.contains("\"number\":\"E02\"") && init.contains("\"dimnumber\":\"Entity\""));
    }

    @Test
    public void changingTheSourceClearsTheDesignerAndOffersThatSourcesModels() {
        model();
        long r1 = reportModel();
        FormView designer = newQuery(openList(), "1");

        // Switching the source to RPT relabels modelselect and offers only R1. It also empties the
        // tree and sends a clear payload to the cascader.
        Host.setValue(designer, "sourcefrom", "RPT");

        assertEquals("财务体系", ((ComboEdit) designer.getControl("modelselect")).getCaption().getLocaleValue());
        assertEquals(String.valueOf(r1), options(designer, "modelselect"));
        assertEquals(0, ((TreeView) designer.getControl("treeviewap")).getNodes().size());
        assertTrue(sent(designer).contains("CASCADER_DATA_CLEAR"));
    }

    @Test
    public void pickingAModelRebuildsItsDimensionTreeAndTheCascader() {
        model();
        long r1 = reportModel();
        FormView designer = newQuery(openList(), "1");
        Host.setValue(designer, "sourcefrom", "RPT");

        Host.setValue(designer, "modelselect", String.valueOf(r1));

        // Picking R1 gives four checked nodes, resets the business type to DEFAULT and sends a
        // fresh init payload.
        assertEquals(4, ((TreeView) designer.getControl("treeviewap")).getTreeState().getCheckedNodeIds().size());
        assertEquals(DatasetModelTypeEnum.DEFAULT.getIndex(), designer.getModel().getValue("typeselect"));
        assertTrue(sent(designer).contains("CASCADER_DATA_INIT"));
    }

    @Test
    public void switchingTheBusinessTypeShowsItsOwnFields() {
        model();
        FormView designer = newQuery(openList(), "1");
        // The business type combo offers DEFAULT, EXTEND and INTEGRATION in that order.
        assertEquals(DatasetModelTypeEnum.DEFAULT.getIndex() + "," + DatasetModelTypeEnum.EXTEND.getIndex() + "," + DatasetModelTypeEnum.INTEGRATION.getIndex(), options(designer, "typeselect"));

        // EXTEND shows extendmodelselect and leaves the tree empty until an extend model is
        // picked. Going back to DEFAULT shows globalvarselect and ticks the seven nodes again.
        Host.setValue(designer, "typeselect", DatasetModelTypeEnum.EXTEND.getIndex());
        assertTrue(designer.getVisible().get("extendmodelselect"));
        assertEquals(0, ((TreeView) designer.getControl("treeviewap")).getNodes().size());

        Host.setValue(designer, "typeselect", DatasetModelTypeEnum.DEFAULT.getIndex());
        assertTrue(designer.getVisible().get("globalvarselect"));
        assertEquals(7, ((TreeView) designer.getControl("treeviewap")).getTreeState().getCheckedNodeIds().size());
    }

    @Test
    public void uncheckingADimensionTakesItOutOfTheGroupAndOrderOptions() {
        model();
        multiRow();
        FormView designer = openQuery(openList());

        // Unchecking dimIds[1] sends a tree-check payload and drops A from the group options. The
        // order options keep the rest plus FMONEY.
        Host.treeNodeCheck(designer, "treeviewap", String.valueOf(dimIds[1]));

        assertTrue(sent(designer).contains("\"dataType\":\"CASCADER_TREENODE_CHECK\",\"checkedNodes\""));
        // the options' order follows the dimension ids, which earlier tests move
        assertEquals("AT,BP,E,FY,P", sorted(options(designer, "groupby")));
        assertEquals("AT,BP,E,FMONEY,FY,P", sorted(options(designer, "orderfield")));
    }

    @Test
    public void loadsTheMembersOfADimensionForTheFilter() {
        model();
        FormView designer = newQuery(openList(), "1");

        // A member lookup on dimIds[1]'s account tree with search "A0" returns A01. Search "XX"
        // returns an empty member array, not an error.
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_EVENT_MEMBER",
                "{\"id\":" + dimIds[1] + ",\"memberModel\":\"bcm_accountmembertree\",\"search\":\"A0\"}");
        assertTrue(sent(designer), sent(designer).contains("CASCADER_DATA_MEMBER") && sent(designer).contains("\"number\":\"A01\""));

        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_EVENT_MEMBER",
                "{\"id\":" + dimIds[1] + ",\"memberModel\":\"bcm_accountmembertree\",\"search\":\"XX\"}");
        assertTrue(sent(designer).contains("\"member\":[]"));
    }

    @Test
    public void theGroupByFieldsBecomeTheOrderOptions() {
        model();
        multiRow();
        FormView designer = openQuery(openList());

        Host.setValue(designer, "groupby", ",E,A,");

        // Grouping by E then A makes the order options those fields in the same order plus FMONEY,
        // and all of them are selected.
        assertEquals("E,A,FMONEY", options(designer, "orderfield"));
        assertEquals("E,A,FMONEY", designer.getModel().getValue("orderfield"));
    }

    @Test
    public void rebuildsTheDesignerFromTheEditedGeneralFormula() {
        model();
        multiRow();
        FormView cm = openQuery(openList());
        // Under EXTEND with no extend model, the formula editor does not open and an error asks
        // for an extend model first.
        Host.setValue(cm, "typeselect", DatasetModelTypeEnum.EXTEND.getIndex());
        assertEquals(null, formula(cm));
        assertEquals("error: 请先选择拓展维模型。", last(cm));
        // a dataset on the model's own dimensions needs no extend model for its formula
        Host.setValue(cm, "typeselect", DatasetModelTypeEnum.DEFAULT.getIndex());
        assertTrue(formula(cm) != null);
        Host.close(cm);
        // The host is restarted and the inherited srcType is set to "RPT" before model() and
        // multiRow() reseed, so the rest of the test runs on the RPT source.
        startHost();
        srcType = "RPT";
        model();
        multiRow();
        FormView designer = openQuery(openList());
        FormView formula = formula(designer);

        // formula_tag is a quoted comma list. By the assertions, its third item "E,A" becomes
        // groupby, the fifth "0" becomes orderby and the sixth "5" becomes topfield.
        Host.setValue(formula, "formula_tag", "\"fmoney\",\"\",\"E,A\",\"E\",\"0\",\"5\"");
        Host.click(formula, "btnok");

        // The expression must match exactly, so the member order produced by the rebuild is part
        // of the check.
        assertEquals("P.M12,A.A01,AT.ATTotal,FY.FY2024,E.E01,BP.Rpt", designer.getModel().getValue("textareafield"));
        assertEquals("E,A", designer.getModel().getValue("groupby"));
        assertEquals("5", String.valueOf(designer.getModel().getValue("topfield")));
        assertEquals("0", designer.getModel().getValue("orderby"));
    }

    @Test
    public void anExtendedModelLimitsTheTreeToItsDimensionsAndFields() {
        model();
        // Extend model EX1 of the working model has the dimension entries E and A and one decimal
        // field, qty ("Quantity").
        kd.bos.dataentity.entity.DynamicObject extend = kd.bos.host.Store.newObject("bcm_extendsmodel");
        extend.set("model", modelId);
        extend.set("number", "EX1");
        extend.set("name", "Detail");
        for (String dim : new String[]{"E", "A"}) {
            extend.getDynamicObjectCollection("dimentry").addNew().set("shortnumber", dim);
        }
        kd.bos.dataentity.entity.DynamicObject field = extend.getDynamicObjectCollection("fieldentry").addNew();
        field.set("number", "qty");
        field.set("name", "Quantity");
        field.set("datatype", "decimal");
        long ex = id(kd.bos.host.Store.save(extend));
        FormView designer = newQuery(openList(), "2");

        Host.setValue(designer, "typeselect", DatasetModelTypeEnum.EXTEND.getIndex());
        assertEquals(String.valueOf(ex), options(designer, "extendmodelselect"));
        Host.setValue(designer, "extendmodelselect", String.valueOf(ex));

        TreeView tree = designer.getControl("treeviewap");
        assertEquals("Quantity", tree.getNode("qty").getText());
        // The tree shows the extend field qty and checks exactly the first two dimensions, E and
        // A. Their ids are compared as sorted strings.
        assertEquals(dimIds[0] + "," + dimIds[1], tree.getTreeState().getCheckedNodeIds().stream().sorted().collect(Collectors.joining(",")));
    }

    /** A disclosure model of a type (EB, EMR) on the source model (epm_model) of the same id, the user's working model. */
    private long epmModel(String type) {
        long id = id(save("fidm_model", "number", type, "name", type, "modeltype", type, "status", "1"));
        // The epm_model row is saved with the explicit id of the fidm_model row, so both share one
        // id.
        save("epm_model", "id", id, "number", type, "name", type, "shownumber", type);
        save("far_usermemory", "modifier", 1L, "appsign", "1", "modelid", id);
        // Each such model also gets its own far_datasetcategory root.
        save("far_datasetcategory", "number", "root", "name", "root", "model", id, "longnumber", "root", "sequence", 0);
        return id;
    }

    @Test
    public void aBudgetDatasetTicksTheMeasureAndSendsTheBudgetFields() {
        long eb = epmModel(DisModelTypeEnum.EB.getType());
        save("epm_dimension", "model", eb, "number", "Entity", "name", "Entity", "shortnumber", "E", "membermodel", "bcm_entitymembertree", "dseq", 0);
        save("epm_dataset", "model", eb, "number", "DS1", "name", "Actual");
        save("epm_dataset", "model", eb, "number", "DS2", "name", "Plan");
        FormView designer = newQuery(openList(), "2");
        assertEquals(DataSrcTypeEnum.EB_MODEL.getType(), designer.getModel().getValue("sourcefrom"));
        // On the EB source the designer lists DS1 and DS2 in that order. Choosing DS2 ticks only
        // fmoney, and the init payload sends FMONEY marked with source "extend".
        assertEquals("DS1,DS2", options(designer, "ebdataset"));

        Host.setValue(designer, "ebdataset", "DS2");

        assertEquals("[fmoney]", String.valueOf(((TreeView) designer.getControl("treeviewap")).getTreeState().getCheckedNodeIds()));
        assertTrue(sent(designer), sent(designer).contains("CASCADER_DATA_INIT") && sent(designer).contains("\"number\":\"FMONEY\",\"source\":\"extend\""));
    }

    @Test
    public void anEmrBusinessModelOpensItsFieldsInTheEmbeddedEditor() {
        long emr = epmModel("EMR");
        for (String bm : new String[]{"BM1", "BM2"}) {
            long biz = id(save("emr_bizmodel", "model", emr, "number", bm, "name", bm));
            // Each business model gets one field, "f"+bm, named "Field "+bm, with dimension 0 and
            // seq 1.
            save("emr_field", "bizmodel", biz, "number", "f" + bm, "name", "Field " + bm, "dimension", 0L, "seq", 1);
        }
        FormView designer = newQuery(openList(), "2");
        assertEquals("BM1,BM2", options(designer, "emrbizmodel"));
        // BM1 is preselected. Switching to BM2 reloads the dimtree of the embedded
        // fidm_dataset_detail_emr form with "Field BM2".
        assertEquals("BM1", designer.getModel().getValue("emrbizmodel"));

        Host.setValue(designer, "emrbizmodel", "BM2");

        TreeView fields = child(designer, "fidm_dataset_detail_emr").getControl("dimtree");
        assertEquals("Field BM2", fields.getNodes().get(0).getText());
    }

    @Test
    public void picksSeveralMembersOfADimensionForTheFilter() {
        model();
        FormView designer = newQuery(openList(), "1");
        String pick = "{\"dimensionInfo\":{\"id\":" + dimIds[0] + ",\"number\":\"Entity\",\"shortNumber\":\"E\",\"entityName\":\"bcm_entitymembertree\"},"
                + "\"selectedMembers\":[{\"number\":\"E01\",\"name\":\"E01\",\"range\":\"Self\"}],\"selectedMemberNumbers\":[\"E01\"]}";
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_MULTI_MEMBER_F7", pick);
        // Closing the first picker without a selection only resends the init payload.
        Host.close(child(designer, "bcm_entitymembertree"));
        assertTrue(sent(designer).contains("CASCADER_DATA_INIT"));

        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_MULTI_MEMBER_F7", pick);
        FormView picker = child(designer, "bcm_entitymembertree");
        // With range "30" and both rows picked, the reply carries E02 with range "IDescendant".
        Host.setValue(picker, "range", "30");
        Host.selectRows(picker, 0, 1);
        Host.close(picker);

        assertTrue(sent(designer), sent(designer).contains("CASCADER_DATA_MEMBER_F7")
                && sent(designer).contains("\"number\":\"E02\"") && sent(designer).contains("\"range\":\"IDescendant\""));
    }

    @Test
    public void theAccountAndYearPickersReturnThePickedMembers() {
        model();
        FormView designer = newQuery(openList(), "1");
        for (int d = 1; d <= 2; d++) {
            // Each run builds the picker payload from DIMS[d]: index 0 is the short number, 1 the
            // dimension number, 2 the member entity, and 3 the member expected after picking row
            // 0.
            Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_MULTI_MEMBER_F7", "{\"dimensionInfo\":{\"id\":" + dimIds[d]
                    + ",\"number\":\"" + DIMS[d][1] + "\",\"shortNumber\":\"" + DIMS[d][0] + "\",\"entityName\":\"" + DIMS[d][2]
                    + "\"},\"selectedMembers\":[],\"selectedMemberNumbers\":[]}");
            FormView picker = child(designer, DIMS[d][2]);
            Host.selectRows(picker, 0);
            Host.close(picker);
            assertTrue(sent(designer), sent(designer).contains("CASCADER_DATA_MEMBER_F7") && sent(designer).contains("\"number\":\"" + DIMS[d][3] + "\""));
        }
    }

    @Test
    public void entityMembersWithoutAnEntityPartAreOfferedAndOffsetEntriesAreNot() {
        model();
        // E09 is flagged as an offset entry, so the init payload must leave it out while still
        // offering E02.
        save("bcm_entitymembertree", "dimension", dimIds[0], "model", modelId, "number", "E09", "name", "E09", "entitypart.isoffsetentry", true);
        String init = sent(newQuery(openList(), "1"));
        assertTrue(init, init.contains("\"number\":\"E02\"") && !init.contains("E09"));
    }
}
