package kd.epm.far.formplugin.common.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.epm.far.business.common.dataset.dto.ColumnParamTypeEnum;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.epbs.enums.VoucherModelTypeEnum;

public class IntegrationServiceDatasetTest extends DatasetDesignerBase {

    private static final String CUSTOM = "{\"dim\":[],\"custom\":[{\"id\":\"region\",\"number\":\"region\",\"name\":\"Region\"},"
            + "{\"id\":\"amount\",\"number\":\"amount\",\"name\":\"Amount\"}]}";

    /** An integration object SALES (an entity) with a text field region and a measure amount. */
    private long iscObject() {
        DynamicObject object = Store.newObject("isc_metadata_schema");
        object.set("number", "SALES");
        object.set("name", "Sales table");
        object.set("type", "ENTITY");
        return savedWithFields(object, new String[][]{{"region", "Region", "varchar"}, {"amount", "Amount", "decimal"}});
    }

    /** A source saved with its fields in entryentity (number, name, datatype; a decimal one a measure); its id. */
    private static long savedWithFields(DynamicObject source, String[][] fields) {
        DynamicObjectCollection entries = source.getDynamicObjectCollection("entryentity");
        for (String[] f : fields) {
            DynamicObject field = entries.addNew();
            field.set("number", f[0]);
            field.set("name", f[1]);
            field.set("datatype", f[2]);
            field.set("ismeasure", "decimal".equals(f[2]));
        }
        return id(Store.save(source));
    }

    /** A new multi-row dataset on the integration object, its fields ticked. */
    private FormView onObject(long object) {
        FormView designer = newQuery(openList(), "2");
        Host.setValue(designer, "sourcefrom", "ISC");
        Host.setValue(designer, "metadatatype", "1");
        Host.setValue(designer, "iscmetadata", object);
        Host.treeNodeCheck(designer, "treeviewap", "region", "amount");
        return designer;
    }

    @Test
    public void buildsADatasetOnAnIntegrationObjectWithNumericValuesOnly() {
        model();
        long object = iscObject();
        FormView designer = newQuery(openList(), "2");
        Host.setValue(designer, "sourcefrom", "ISC");
        assertEquals(0, Host.f7(designer, "iscmetadata").size());
        assertEquals("tip: 请先选择集成对象类型。", last(designer));
        designer = onObject(object);

        assertEquals("region,amount", ((ComboEdit) designer.getControl("groupby")).getComboItems().stream().map(i -> i.getValue())
                .collect(Collectors.joining(",")));
        Host.setValue(designer, "mulvalue", ",region,amount,");
        assertEquals("amount", designer.getModel().getValue("mulvalue"));
        assertTrue(last(designer).endsWith("不是数值型类型，请选择数值类型度量值"));
        Host.setValue(designer, "groupby", ",region,");
        assertEquals("region", designer.getModel().getValue("orderfield"));
    }

    @Test
    public void opensTheGeneralFormulaOfTheObjectFromTheFormulaButton() {
        model();
        long object = iscObject();
        FormView designer = newQuery(openList(), "2");
        Host.setValue(designer, "sourcefrom", "ISC");
        Host.click(designer, "btn_cat_formula");
        assertTrue(String.valueOf(((CustomControl) designer.getControl("customcontrolap")).getData()).contains("CASCADER_CAT_FORMULA"));
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_CAT_FORMULA", CUSTOM);
        assertEquals("error: 请先选择集成对象类型。", last(designer));

        designer = onObject(object);
        Host.setValue(designer, "mulvalue", ",amount,");
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_CAT_FORMULA", CUSTOM);

        assertEquals("\"amount\", \"\", \"\", \"\", \"1\", \"\"", child(designer, "far_dataset_formula").getModel().getValue("formula_tag"));
    }

    /** The rows of the result shown under a form: region=amount. */
    static String shown(FormView view) {
        return shown(view, "region", "amount");
    }

    /** The rows of the result shown under a form: key=value of the two columns. */
    static String shown(FormView view, String key, String value) {
        return child(view, "fidm_preview_multi_line").getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.get(key) + "=" + r.get(value)).collect(Collectors.joining(","));
    }

    /** The object's rows East 710, West 290, East 55, and a row of another object. */
    private static void objectRows(long object) {
        Store.loadJson("{\"isc_objectdata\":[{\"object\":" + object + ",\"region\":\"East\",\"amount\":710},"
                + "{\"object\":" + object + ",\"region\":\"West\",\"amount\":290},{\"object\":" + object + ",\"region\":\"East\",\"amount\":55},"
                + "{\"object\":" + (object + 1) + ",\"region\":\"East\",\"amount\":1}]}");
    }

    @Test
    public void queriesSavesAndPreviewsADatasetFromTheObjectsRows() {
        model();
        long object = iscObject();
        objectRows(object);
        FormView designer = onObject(object);
        Host.setValue(designer, "mulvalue", ",amount,");
        Host.setValue(designer, "groupby", ",region,");

        Host.itemClick(designer, "querybutton");
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_QUERY", CUSTOM);
        assertEquals("East=765,West=290", shown(designer));
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_QUERY", CUSTOM.replace("\"Amount\"}", "\"Amount\",\"filters\":[{\"condition\":\">\",\"value\":\"100\"}]}"));
        assertEquals("East=710,West=290", shown(designer));
        Host.itemClick(designer, "savedataset");
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_SAVEDATASET", CUSTOM);
        FormView info = child(designer, "far_dataset_info");
        Host.setValue(info, "number", "SALES1");
        Host.setValue(info, "name", "Sales");
        Host.click(info, "btnok");

        FormView list = openList();
        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_preview");
        FormView preview = child(list, "fidm_previewds_inh");
        Host.click(preview, "btnok");
        assertEquals("East=765,West=290", shown(preview));
    }

    @Test
    public void theGuidePopUpPreviewsTheObjectsRowsGrouped() {
        model();
        long object = iscObject();
        objectRows(object);
        FormView pop = AbsDatasetPopEditTest.openPop(AbsDatasetPopEditTest.dto(DataSrcTypeEnum.ISC_METADATA.getType(), 0L));
        Host.setValue(pop, "metadatatype", "1");
        Host.setValue(pop, "iscmetadata", object);
        Host.treeNodeClick(pop, "treeviewap", "region");
        Host.treeNodeClick(pop, "treeviewap", "amount");
        Host.setValue(pop, "returnvalues", "amount");
        Host.setValue(pop, "groupbyfield", true);
        Host.click(pop, "btnpreview");
        assertEquals("East=765,West=290", shown(child(pop, "fidm_previewds_inh")));
    }

    /** A saved single value of an object with two parameter fields sums only the rows of both fields' own values. */
    @Test
    public void previewsASavedObjectValueForTheValueOfEachOfItsParameterFields() {
        model();
        long object = id(save("isc_metadata_schema", "number", "MOVES", "name", "Moves", "type", "ENTITY"));
        Store.loadJson("{\"isc_objectdata\":[{\"object\":" + object + ",\"sender\":\"East\",\"receiver\":\"West\",\"amount\":710},"
                + "{\"object\":" + object + ",\"sender\":\"West\",\"receiver\":\"East\",\"amount\":290},"
                + "{\"object\":" + object + ",\"sender\":\"East\",\"receiver\":\"East\",\"amount\":55}]}");
        long ds = id(save("fidm_dataset", "number", "MV1", "name", "Moves", "discmodel", modelId, "type", "1", "scope", "1", "status", "1",
                "category", 0L, "datasrctype", DataSrcTypeEnum.ISC_METADATA.getType(), "chapterid", 0L));
        save("fidm_dataset_single", "dataset", ds, "datasrctype", DataSrcTypeEnum.ISC_METADATA.getType(), "datasrcid", object, "value", "amount",
                "expression", "", "data", "{\"columns\":[{\"number\":\"sender\",\"name\":\"Sender\",\"paramType\":" + ColumnParamTypeEnum.CUR.getCode() + "},"
                        + "{\"number\":\"receiver\",\"name\":\"Receiver\",\"paramType\":" + ColumnParamTypeEnum.CUR.getCode() + "},"
                        + "{\"number\":\"amount\",\"name\":\"Amount\"}]}");
        FormView list = openList();
        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_preview");
        FormView preview = child(list, "fidm_previewds_inh");
        Host.setValue(preview, "sender", "East");
        Host.setValue(preview, "receiver", "West");
        Host.click(preview, "btnok");

        assertEquals("710", child(preview, "fidm_preview_multi_line").getModel().getValue("amount", 0).toString());
    }

    /** Data models V1 (GL; account, measure debit; rows Cash 10, Cash 5, Bank 7) and V2 (BCM); V1's id. */
    static long vouchers() {
        long[] types = new long[2];
        for (VoucherModelTypeEnum type : VoucherModelTypeEnum.values()) {
            types[type.ordinal()] = id(save("epdm_dmtype", "number", type.getNumber(), "name", type.getNumber()));
        }
        DynamicObject v1 = Store.newObject("epdm_dm");
        v1.set("number", "V1");
        v1.set("name", "Ledger");
        v1.set("type", types[VoucherModelTypeEnum.GL.ordinal()]);
        long id = savedWithFields(v1, new String[][]{{"account", "Account", "varchar"}, {"debit", "Debit", "decimal"}});
        save("epdm_dm", "number", "V2", "name", "Group", "type", types[VoucherModelTypeEnum.BCM.ordinal()]);
        Store.loadJson("{\"isc_objectdata\":[{\"object\":" + id + ",\"account\":\"Cash\",\"debit\":10},"
                + "{\"object\":" + id + ",\"account\":\"Cash\",\"debit\":5},{\"object\":" + id + ",\"account\":\"Bank\",\"debit\":7}]}");
        return id;
    }

    @Test
    public void queriesSavesAndReopensADatasetFromAVouchersDataModel() {
        model();
        long v1 = vouchers();
        String custom = "{\"dim\":[],\"custom\":[{\"id\":\"account\",\"number\":\"account\",\"name\":\"Account\"},"
                + "{\"id\":\"debit\",\"number\":\"debit\",\"name\":\"Debit\"}]}";
        FormView designer = newQuery(openList(), "2");
        Host.setValue(designer, "sourcefrom", DataSrcTypeEnum.EPM_VOUCHER.getType());
        Host.setValue(designer, "vouchertype", "1");
        assertEquals("[V1]", Host.f7(designer, "voucher").stream().map(v -> v.getString("number")).collect(Collectors.toList()).toString());
        Host.setValue(designer, "voucher", v1);
        Host.treeNodeCheck(designer, "treeviewap", "account", "debit");
        Host.setValue(designer, "mulvalue", ",debit,");
        Host.setValue(designer, "groupby", ",account,");

        Host.itemClick(designer, "querybutton");
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_QUERY", custom);
        assertEquals("Bank=7,Cash=15", shown(designer, "account", "debit"));
        Host.itemClick(designer, "savedataset");
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_DATA_SAVEDATASET", custom);
        FormView info = child(designer, "far_dataset_info");
        Host.setValue(info, "number", "VD1");
        Host.setValue(info, "name", "Vouchers");
        Host.click(info, "btnok");

        DynamicObject single = Store.query("fidm_dataset_single", null).get(0);
        assertEquals(DataSrcTypeEnum.EPM_VOUCHER.getType() + " " + v1, single.getString("datasrctype") + " " + single.getLong("datasrcid"));
        assertTrue(single.getString("data"), single.getString("data").contains("\"datasetVoucherVo\":{\"id\":" + v1 + ",\"voucherNumber\":\"V1\",\"voucherType\":\"1\"}"));
        FormView reopened = openQuery(openList());
        assertEquals("V1", ((DynamicObject) reopened.getModel().getValue("voucher")).getString("number"));
        assertEquals("[account, debit]", ((TreeView) reopened.getControl("treeviewap")).getTreeState().getCheckedNodeIds().toString());
    }
}
