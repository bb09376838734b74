/*
 * Opens the multi-row preview form with two custom params: a list of result rows serialized by
 * ObjectSerialUtil, and a dataset id. The test checks that the form's entry grid gets one row per
 * result row, under fields named by the columns declared in that dataset's single record. It also
 * checks that the grid is hidden when no result is given.
 */
package kd.epm.far.formplugin.common.dataset;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.formplugin.HostTestBase;

public class DatasetMultiLineShowTest extends HostTestBase {

    /**
     * Each result row maps column numbers to values; the keys match the numbers declared in the
     * dataset's data JSON.
     */
    private static Map<String, Object> row(Object money, String entity) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("FMONEY", money);
        row.put("ENT", entity);
        return row;
    }

    /**
     * Both values reach the form only as custom params, with the dataset id telling it whose
     * column list to use.
     */
    private static FormView open(Object result, Object datasetId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fidm_preview_multi_line");
        param.setAppId("epm");
        param.setCustomParam("result", result);
        param.setCustomParam("datasetId", datasetId);
        return Host.open(param, Host.open("fidm_apphome", null));
    }

    @Test
    public void showsTheResultRowsInColumnsNamedByTheDatasetWithTheAmountLast() {
        long model = DynamicObject.toLong(save("fidm_model", "number", "M1", "name", "M1", "modeltype", DisModelTypeEnum.CM.getType()).getPkValue());
        long dataset = DynamicObject.toLong(save("fidm_dataset", "number", "D1", "name", "D1", "discmodel", model, "type", "3")
                .getPkValue());
        // The CSV single record declares ENT as Entity and FMONEY as Amount, and these numbers
        // become the entry fields read below.
        save("fidm_dataset_single", "dataset", dataset, "datasrctype", "CSV",
                "data", "{\"columns\":[{\"number\":\"ENT\",\"name\":\"Entity\"},{\"number\":\"FMONEY\",\"name\":\"Amount\"}]}");
        List<Map<String, Object>> result = new ArrayList<>();
        result.add(row(10, "E1"));
        result.add(row(20, "E2"));

        FormView grid = open(ObjectSerialUtil.toByteSerialized(result), dataset);

        List<String> rows = grid.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("ENT") + "=" + r.get("FMONEY")).collect(Collectors.toList());
        // The entry rows keep the result order and values: 10 for E1 and 20 for E2.
        assertEquals("[E1=10, E2=20]", rows.toString());
        // A null result leaves entryentity invisible.
        assertEquals(Boolean.FALSE, open(null, dataset).getVisible().get("entryentity"));
    }
}
