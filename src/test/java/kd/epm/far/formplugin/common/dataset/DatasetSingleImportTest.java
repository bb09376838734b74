/*
 * Imports single-dataset files into the dataset list. openList seeds model M1 of the CM type,
 * gives user 1 rights on it, adds category C1 and focuses C1. openImport goes through the
 * import-type dialog to the single-dataset import dialog, which receives the focused category.
 * file writes a DataSetSingleImportDto serialized as the export writes it. The tests check the
 * success and failure counts, refusal of another model type, the failure detail form, and round
 * trips through the list's own export, including a voucher source whose id changes between export
 * and import. modelId and category are set by openList and read afterwards.
 */
package kd.epm.far.formplugin.common.dataset;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.formplugin.HostTestBase;

public class DatasetSingleImportTest extends HostTestBase {

    /**
     * Each test gets its own temporary folder for the files it writes, and JUnit deletes it after
     * the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private long modelId;

    private long category;

    /** Model M1 (CM, from a consolidation model, administered by the user) with a category C1 under its root. */
    private FormView openList() {
        modelId = DynamicObject.toLong(save("fidm_model", "number", "M1", "name", "Model 1", "modeltype", DisModelTypeEnum.CM.getType(), "status", "1",
                "modelsourcetype", "bcm_model").getPkValue());
        // The user memory row and a permission entry for user 1 tie M1 to that user.
        save("far_usermemory", "modifier", 1L, "appsign", "1", "modelid", modelId);
        DynamicObject perm = save("bcm_modelperm", "fidmmodel", modelId, "app", "fidm");
        perm.getDynamicObjectCollection("entryentity").addNew().set("user", 1L);
        Store.save(perm);
        // longnumber root!C1 and the parent link place C1 under the root category.
        long root = DynamicObject.toLong(save("far_datasetcategory", "number", "root", "name", "root", "model", modelId,
                "longnumber", "root", "sequence", 0).getPkValue());
        category = DynamicObject.toLong(save("far_datasetcategory", "number", "C1", "name", "C1", "model", modelId, "parent", root,
                "longnumber", "root!C1", "sequence", 1).getPkValue());
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("fidm_dataset");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        FormView list = Host.open(param, Host.open("fidm_apphome", null));
        // Focusing C1 makes it the category the import dialog receives.
        Host.treeNodeClick(list, "treeview_group", String.valueOf(category));
        return list;
    }

    /** The import dialog, opened from the list's import button with the single-dataset way. */
    private static FormView openImport(FormView list) {
        Host.itemClick(list, "btn_import");
        FormView type = child(list, "far_dataset_import");
        // Type 1 in the first dialog selects the single-dataset import, which opens as another
        // child of the list.
        Host.setValue(type, "type", "1");
        Host.click(type, "btnok");
        return child(list, "far_singledataset_import");
    }

    private static FormView child(FormView view, String formId) {
        // Closed children are skipped, so a dialog opened again is found in place of an old closed
        // one; null is returned when none is open.
        return view.getChildren().values().stream().filter(c -> formId.equals(c.getEntityId()) && !c.isClosed())
                .findFirst().orElse(null);
    }

    /**
     * Each row points at a DM source by number, with the expression ENT.E1,ACC.A1 and the default
     * 0; only the dataset and source numbers vary.
     */
    private static DatasetSingleTmpModel row(String number, String srcNumber) {
        DatasetSingleTmpModel row = new DatasetSingleTmpModel();
        row.setDatasetNumber(number);
        row.setDatasetName(number);
        row.setDatasetType("1");
        row.setDataSrcType("DM");
        row.setDataSrcNumber(srcNumber);
        row.setExpression("ENT.E1,ACC.A1");
        row.setDefValue("0");
        return row;
    }

    /** An exported file (as the list's export writes it) holding the rows. */
    private String file(String modelType, DatasetSingleTmpModel... rows) throws IOException {
        File file = folder.newFile();
        // The dto pairs the model type with the rows. Its serialized string is written as UTF-8
        // bytes, and the returned path is what Host.upload takes.
        DataSetSingleImportDto dto = new DataSetSingleImportDto(modelType, new ArrayList<>(Arrays.asList(rows)));
        Files.write(file.toPath(), ObjectSerialUtil.toByteSerialized(dto).getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    public void importsTheDatasetsOfAnUploadedFileIntoTheFocusedCategoryAndCountsTheFailures() throws IOException {
        FormView list = openList();
        FormView dialog = openImport(list);
        assertEquals((Object) category, dialog.getFormShowParameter().getCustomParam("categoryId"));

        // OK before any upload only raises a tip.
        Host.click(dialog, "btn_ok");
        assertEquals("tip: 请先上传导入数据。", dialog.getMessages().get(0));

        // D2 names the source OTHER, which matches no stored model, so it counts as the one
        // failure beside D1's success.
        Host.upload(dialog, "attachmentpanelap", file(DisModelTypeEnum.CM.getType(), row("D1", "M1"), row("D2", "OTHER")));
        Host.click(dialog, "btn_ok");

        assertEquals("1", dialog.getModel().getValue("success"));
        assertEquals("1", dialog.getModel().getValue("fail"));
        DynamicObject d1 = Store.query("fidm_dataset", null).get(0);
        // D1 is stored with type 1 from its row and with the focused category.
        assertEquals("D1/1/" + category, d1.getString("number") + "/" + d1.getString("type") + "/" + d1.getLong("category.id"));
        DynamicObject single = Store.query("fidm_dataset_single", null).get(0);
        // The source number M1 is resolved to modelId, and the expression and default value are
        // kept as given.
        assertEquals(modelId + " ENT.E1,ACC.A1 0", single.getLong("datasrcid") + " " + single.getString("expression") + " " + single.getString("defvalue"));
    }

    @Test
    public void refusesAFileOfAnotherModelType() throws IOException {
        FormView dialog = openImport(openList());

        // An EB-type file is refused whole against the CM model, and no dataset is stored.
        Host.upload(dialog, "attachmentpanelap", file(DisModelTypeEnum.EB.getType(), row("D1", "M1")));
        Host.click(dialog, "btn_ok");

        assertEquals("tip: 导入模板数据与目标体系类型不一致，暂不支持导入。", dialog.getMessages().get(0));
        assertTrue(Store.query("fidm_dataset", null).isEmpty());
    }

    @Test
    public void showsTheFailuresOfTheImportInTheListsResultForm() throws IOException {
        FormView list = openList();
        // An existing D1 makes the imported D1 a duplicate, and D-2 fails the code check because
        // of its hyphen.
        save("fidm_dataset", "number", "D1", "name", "D1", "discmodel", modelId, "type", "1", "scope", "1", "status", "1");
        save("fidm_dataset_single", "dataset", Store.query("fidm_dataset", null).get(0).getPkValue(), "datasrctype", "DM");
        FormView dialog = openImport(list);
        Host.upload(dialog, "attachmentpanelap", file(DisModelTypeEnum.CM.getType(), row("D1", "M1"), row("D-2", "M1")));
        Host.click(dialog, "btn_ok");

        // The detail button closes the dialog and opens far_import_info under the list, with one
        // row per failure.
        Host.click(dialog, "btn_detail");

        assertTrue(dialog.isClosed());
        FormView info = child(list, "far_import_info");
        List<String> rows = info.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("number") + ": " + r.getString("desption")).sorted().collect(Collectors.toList());
        assertEquals("[D-2: 编码只能由英文字母、数字和下划线组成。, D1: 本条数据已存在，无法新增。]", rows.toString());
    }

    @Test
    public void importsTheFileThatTheListExportedWithTheSameCounts() throws IOException {
        FormView list = openList();
        // A bcm_model with M1's id gives the merge-model sources a model that the export can name.
        save("bcm_model", "id", modelId, "number", "M1", "shownumber", "M1", "reporttype", ApplicationTypeEnum.CM.getOIndex());
        // One single-valued and one multi-row dataset, both on the merge model, in C1.
        for (String type : new String[]{DataSetTypeEnum.SINGLE_VALUED.getType(), DataSetTypeEnum.MULTIPLE_ROW.getType()}) {
            Object id = save("fidm_dataset", "number", "D" + type, "name", "D" + type, "discmodel", modelId, "type", type, "scope", "1",
                    "status", "1", "category", category).getPkValue();
            save("fidm_dataset_single", "dataset", id, "datasrctype", DataSrcTypeEnum.MERGE_MODEL.getType(), "datasrcid", modelId,
                    "expression", "ENT.E1", "defvalue", "0", "top", 0);
        }
        // a template dataset names its source model through the template's model
        long template = DynamicObject.toLong(save("bcm_templateentity", "model", modelId, "number", "T1", "status", "1").getPkValue());
        Object tds = save("fidm_dataset", "number", "DT", "name", "DT", "discmodel", modelId, "type", "2", "scope", "1", "status", "1",
                "category", category).getPkValue();
        save("fidm_dataset_single", "dataset", tds, "datasrctype", DataSrcTypeEnum.CM_TEMPLATE.getType(), "datasrcid", modelId,
                "expression", "ENT.E1", "top", 0, "data", "{\"template\":{\"templateId\":" + template + "}}");
        Host.treeNodeClick(list, "treeview_group", String.valueOf(category));
        // The export's action is "download " followed by a temp-file-cache URL, and the file is
        // copied out of that cache before the stored data is removed.
        Host.itemClick(list, "btn_export");
        String url = list.getActions().get(0).substring("download ".length());
        File file = folder.newFile();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The three datasets are disabled, then deleted with the deletion confirmed, so the import
        // starts from an empty store.
        Host.selectRows(list, 0, 1, 2);
        Host.itemClick(list, "btn_disable");
        Host.selectRows(list, 0, 1, 2);
        Host.itemClick(list, "btn_del");
        Host.confirm(list, true);
        assertTrue(Store.query("fidm_dataset", null).isEmpty());

        FormView dialog = openImport(list);
        Host.upload(dialog, "attachmentpanelap", file.getPath());
        Host.click(dialog, "btn_ok");
        // All three exported datasets import again, the template one included, with no failures.
        assertEquals("3 0", dialog.getModel().getValue("success") + " " + dialog.getModel().getValue("fail"));
        assertEquals(3, Store.query("fidm_dataset_single", null).size());
    }

    @Test
    public void importsTheExportOfAVoucherDatasetWhereItsDataModelHasAnotherId() throws IOException {
        FormView list = openList();
        // The snapshot taken before the vouchers lets the test drop them after the export and
        // create them again under new ids.
        Map<String, LinkedHashMap<Long, DynamicObject>> withoutVouchers = Store.snapshot();
        long v1 = IntegrationServiceDatasetTest.vouchers();
        Object id = save("fidm_dataset", "number", "VD1", "name", "VD1", "discmodel", modelId, "type", DataSetTypeEnum.MULTIPLE_ROW.getType(),
                "scope", "1", "status", "1", "category", category, "datasrctype", DataSrcTypeEnum.EPM_VOUCHER.getType(), "chapterid", 0L).getPkValue();
        // The data JSON repeats the voucher id v1 inside datasetVoucherVo, next to its number V1
        // and type.
        save("fidm_dataset_single", "dataset", id, "datasrctype", DataSrcTypeEnum.EPM_VOUCHER.getType(), "datasrcid", v1, "value", "debit",
                "groupby", ",account,", "orderby", "account", "asc", "1", "top", 0, "expression", "", "data", "{\"columns\":[{\"id\":\"account\",\"number\":\"account\",\"name\":\"Account\"},"
                        + "{\"id\":\"debit\",\"number\":\"debit\",\"name\":\"Debit\"}],\"datasetVoucherVo\":{\"id\":" + v1 + ",\"voucherNumber\":\"V1\",\"voucherType\":\"1\"}}");
        Host.treeNodeClick(list, "treeview_group", String.valueOf(category));
        Host.itemClick(list, "btn_export");
        File file = folder.newFile();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(list.getActions().get(0).substring("download ".length()))) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Restoring the snapshot removes the vouchers, and vouchers() creates them again with a
        // different id.
        Store.restore(withoutVouchers);
        long otherV1 = IntegrationServiceDatasetTest.vouchers();

        FormView dialog = openImport(list);
        Host.upload(dialog, "attachmentpanelap", file.getPath());
        Host.click(dialog, "btn_ok");
        // The file still names the old voucher id, yet the dataset imports without failure.
        assertEquals("1 0", dialog.getModel().getValue("success") + " " + dialog.getModel().getValue("fail"));
        Host.treeNodeClick(list, "treeview_group", String.valueOf(category));
        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_preview");
        FormView preview = child(list, "fidm_previewds_inh");
        Host.click(preview, "btnok");
        assertTrue(otherV1 != v1);
        // The preview shows debit by account, Bank 7 and Cash 15, read from the recreated
        // vouchers.
        assertEquals("Bank=7,Cash=15", IntegrationServiceDatasetTest.shown(preview, "account", "debit"));
    }
}
