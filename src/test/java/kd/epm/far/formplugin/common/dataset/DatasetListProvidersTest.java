/*
 * Checks that the general dataset list and the dataset source list both show a refined source type
 * in place of the stored one. Each fixture is a dataset header plus one source row. The refined
 * type depends on the model type, the dataset type and whether the source row has a non-zero
 * extended model id. The general list leaves out the disabled D5, while the source list still
 * shows it.
 */
package kd.epm.far.formplugin.common.dataset;

import kd.epm.far.business.common.enums.DataSrcTypeEnum;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

/** The dataset lists of DatasetList and DatasetSingleList, with their refined source types. */
public class DatasetListProvidersTest extends HostTestBase {

    /**
     * Turns the list's current page into "number=datasrctype" strings, so one assertion checks
     * both the order and the refined types. The source list reaches the number through its dataset
     * reference, so the caller passes "dataset.number" there.
     */
    private static List<String> shown(FormView list, String numberField) {
        return ((BillList) list.getControl("billlistap")).getPageData().stream()
                .map(r -> r.getString(numberField) + "=" + r.getString("datasrctype")).collect(Collectors.toList());
    }

    /**
     * Saves the header and its source row with the same stored source type. extendModel goes only
     * to the source row, and it is the only input that separates D1 from D2 below.
     */
    private static long dataset(long model, String number, String type, String srcType, String status, long extendModel) {
        long id = DynamicObject.toLong(save("fidm_dataset", "number", number, "name", number, "discmodel", model, "type", type,
                "datasrctype", srcType, "status", status).getPkValue());
        save("fidm_dataset_single", "dataset", id, "datasrctype", srcType, "extendsmodelid", extendModel);
        return id;
    }

    @Test
    public void listTheEnabledDatasetsAndTheSourcesWithRefinedSourceTypes() {
        long cm = DynamicObject.toLong(save("fidm_model", "number", "M1", "name", "M1", "modeltype", DisModelTypeEnum.CM.getType()).getPkValue());
        long eb = DynamicObject.toLong(save("fidm_model", "number", "M2", "name", "M2", "modeltype", DisModelTypeEnum.EB.getType()).getPkValue());
        // A non-zero extended model id (5) shows as BCM_EXTEND, while D2 with 0 shows as
        // BCM_DIMENSION, although both store MERGE_MODEL.
        dataset(cm, "D1", "1", DataSrcTypeEnum.MERGE_MODEL.getType(), "1", 5L);
        dataset(cm, "D2", "1", DataSrcTypeEnum.MERGE_MODEL.getType(), "1", 0L);
        dataset(eb, "D3", "2", "DM", "1", 0L);
        // Type "3" with an empty stored source type shows as MULTI in the general list but stays
        // empty in the source list.
        dataset(cm, "D4", "3", "", "1", 0L);
        // Status "0" keeps D5 out of the first list only.
        dataset(cm, "D5", "1", DataSrcTypeEnum.MERGE_MODEL.getType(), "0", 0L);

        FormView datasets = Host.open("fidm_datasetlist", "epm");
        assertEquals("[D1=BCM_EXTEND, D2=BCM_DIMENSION, D3=" + DataSrcTypeEnum.EB_MODEL.getType() + ", D4=MULTI]", shown(datasets, "number").toString());

        FormView sources = Host.open("fidm_datasetsinglelist", "epm");
        assertEquals("[D1=BCM_EXTEND, D2=BCM_DIMENSION, D3=" + DataSrcTypeEnum.EB_MODEL.getType() + ", D4=, D5=BCM_DIMENSION]", shown(sources, "dataset.number").toString());
    }
}
