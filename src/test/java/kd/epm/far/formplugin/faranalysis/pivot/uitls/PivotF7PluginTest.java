/*
 * Opens the pivot scheme parameter panel modally, passing the model, the dataset, the scheme and
 * the serialised single-dataset description as custom parameters. It then checks that the entity
 * field offers the model's members and that setting it to null keeps the member already picked.
 */
package kd.epm.far.formplugin.faranalysis.pivot.uitls;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.formplugin.common.dataset.DatasetDesignerBase;

/** The parameter panel of a pivot scheme (far_pivot_f7): a member field per dimension of its dataset. */
public class PivotF7PluginTest extends DatasetDesignerBase {

    @Test
    public void offersTheMembersOfEachDimensionOfTheDataset() {
        model();
        // $Cur makes the entity a parameter; the other members are fixed.
        long ds = single("E.$Cur,A.A01,FY.FY2024,P.M12,AT.ATTotal,BP.Rpt");
        long scheme = id(save("far_pivot_scheme", "number", "S1", "name", "Scheme 1", "model", modelId, "dataset", ds));
        FormShowParameter param = new FormShowParameter();
        param.setFormId("far_pivot_f7");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("modelId", modelId);
        param.setCustomParam("datasetId", ds);
        param.setCustomParam("scheme", scheme);
        param.setCustomParam("DataSetDto", SerializationUtils.toJsonString(DatasetUtil.getSingleDataSetDto(ds)));
        FormView panel = Host.open(param, Host.open("fidm_apphome", null));
        // The entity lookup offers the two entity members that model() creates.
        assertEquals(2, Host.f7(panel, "entity").size());
        Object picked = Host.f7(panel, "entity").get(1).getPkValue();
        Host.setValue(panel, "entity", picked);
        // Clearing the field to null leaves the previous member, as the assert below shows.
        Host.setValue(panel, "entity", null);
        assertEquals(picked, ((kd.bos.dataentity.entity.DynamicObject) panel.getModel().getValue("entity")).getPkValue());
    }
}
