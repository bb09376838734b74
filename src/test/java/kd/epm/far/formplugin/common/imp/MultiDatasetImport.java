package kd.epm.far.formplugin.common.imp;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The least import plug-in on AbsCommonImport: rows {number, name} of fidm_dataset_multi, matched
 * by number. The first commit names DataSetImportMultiPlugin for this import but does not hold it,
 * so the tests drive the base class through this one.
 */
public class MultiDatasetImport extends AbsCommonImport {

    @Override
    protected Optional<String> validateBillData(ImportBillData bill) {
        String number = bill.getData().getString("number");
        return number == null || number.isEmpty() ? Optional.of("number is empty") : Optional.empty();
    }

    @Override
    protected Optional<DynamicObject> getDbOld(ImportBillData bill) {
        return Optional.ofNullable(BusinessDataServiceHelper.loadSingle(entityName,
                new QFilter[]{new QFilter("number", "=", bill.getData().getString("number"))}));
    }

    @Override
    protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
        return billDataList.stream().map(bill -> {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entityName);
            row.set("id", bill.getData().get(EXT_ID));
            row.set("number", bill.getData().getString("number"));
            row.set("name", bill.getData().getString("name"));
            return row;
        }).toArray(DynamicObject[]::new);
    }

    @Override
    protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
        return billDataList.stream().map(bill -> {
            DynamicObject row = (DynamicObject) bill.getData().get(EXT_EXISTING_RECORD);
            row.set("name", bill.getData().getString("name"));
            return row;
        }).toArray(DynamicObject[]::new);
    }
}
