/*
 * Exercises the EMR default-member editor, opened both directly from a MemberDefaultEditInput and
 * from the default-dimension list. The editor holds two pickers: emr_f7_area for each field's
 * default member and emr_f7_area_second for its range defaults. Pressing btnok writes one
 * far_dimdefaultvalue row per field, then closes with TRUE as return data so the list can
 * redisplay names.
 */
package kd.epm.far.formplugin.emr.dimension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.epm.far.business.common.dimension.dto.MemberDefaultEditInput;
import kd.epm.far.business.common.model.dto.ModelDisplayInfo;
import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;
import kd.epm.far.business.far.model.DimDefaultValueVo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.formplugin.emr.EmrTestBase;

public class EMRDimDefaultValueTest extends EmrTestBase {

    @Test
    public void setsTheDefaultAndRangeDefaultMembersOfEachField() {
        emrModel();
        ModelDisplayInfoEx info = new ModelDisplayInfoEx();
        info.setModelDisplayInfo(new ModelDisplayInfo(model, "EM", "EMR model", "EMR"));
        info.setEmrBizModel(biz);
        List<DimDefaultValueVo> vos = new ArrayList<>();
        // The third id names no field of the model, and the second picker's item count of two
        // shows that it is left out.
        for (long field : new long[]{unit, year, 12345L}) {
            DimDefaultValueVo vo = new DimDefaultValueVo();
            vo.setDimId(field);
            // Only Unit starts with a default member (BU1); the other entries get 0L.
            vo.setMemberId(field == unit ? bu1 : 0L);
            vos.add(vo);
        }
        FormShowParameter param = DisclosureFormHelper.createFormParam(new MemberDefaultEditInput(info, vos));
        param.setFormId("fidm_default_dim_edit_emr");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.Modal);
        FormView edit = Host.open(param, Host.open("fidm_apphome", null));
        // The first picker shows the preset default by name.
        assertEquals("Unit 1", child(edit, "emr_f7_area").getModel().getEntryEntity("items").get(0).getString("picked"));
        assertEquals(2, child(edit, "emr_f7_area_second").getModel().getEntryEntity("items").size());

        pick(edit, "emr_f7_area", unit, "BU2");
        // The range picker takes several members as a comma-separated list, which is saved to
        // curmembers as ids joined by commas.
        pick(edit, "emr_f7_area_second", unit, "BU1,BU2");
        Host.click(edit, "btnok");
        assertTrue(edit.isClosed());
        assertEquals(Boolean.TRUE, edit.getReturnData());
        List<DynamicObject> rows = Store.query("far_dimdefaultvalue", new QFilter[]{new QFilter("dimension", "=", unit)});
        assertEquals(bu2, rows.get(0).getLong("member"));
        assertEquals(bu1 + "," + bu2, rows.get(0).getString("curmembers"));
        // Year was never picked, so it is saved with member 0.
        assertEquals(0L, Store.query("far_dimdefaultvalue", new QFilter[]{new QFilter("dimension", "=", year)}).get(0).getLong("member"));
    }

    @Test
    public void theListShowsTheBusinessModelsFieldsWhoseDefaultsAreEdited() {
        emrModel();
        FormView list = openFrom(Host.open("fidm_apphome", null), "far_default_dim_list", "epm");
        // Choosing the model fills the extension control with its business model and lists that
        // model's fields as rows.
        Host.setValue(list, "model", model);
        assertEquals(biz, DynamicObject.toLong(child(list, "fidm_model_extendcontrol").getModel().getValue("emrbizmodel")));
        assertEquals("[Unit, Year]", list.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("name"))
                .collect(java.util.stream.Collectors.toList()).toString());
        Host.selectEntryRows(list, "entryentity", 0);
        Host.itemClick(list, "btn_edit");
        FormView edit = child(list, "fidm_default_dim_edit_emr");
        pick(edit, "emr_f7_area", unit, "BU2");
        Host.click(edit, "btnok");
        // Once the editor closes, the list row shows the new default by name.
        assertEquals("Unit 2", list.getModel().getEntryEntity("entryentity").get(0).getString("defaultvalue"));
    }

    @Test
    public void defaultsTheUserLeavesUntouchedAreKept() {
        emrModel();
        // A stored default (BU1) and range default (BU2) for Unit, which OK without edits must
        // write back unchanged.
        save("far_dimdefaultvalue", "model", model, "dimension", unit, "member", bu1, "curmembers", String.valueOf(bu2));
        FormView list = openFrom(Host.open("fidm_apphome", null), "far_default_dim_list", "epm");
        Host.selectEntryRows(list, "entryentity", 0);
        Host.itemClick(list, "btn_edit");
        Host.click(child(list, "fidm_default_dim_edit_emr"), "btnok");
        DynamicObject row = list.getModel().getEntryEntity("entryentity").get(0);
        assertEquals("Unit 1|Unit 2", row.getString("defaultvalue") + "|" + row.getString("defaultcurs"));
    }
}
