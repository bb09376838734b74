/*
 * Checks the copy dialog fidm_data_copy, which opens modally with a CopyFormParam passed as JSON
 * in formInputParam. The dialog prefills number and name from the init values. It rejects an empty
 * name and rejects a number already used in the model. On success it stores a copy of the source
 * row and returns CopyFormResult JSON that carries the new id. Every confirm attempt is written to
 * the operation log under fidm_apphome.
 */
package kd.epm.far.formplugin.common.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.epm.far.business.common.other.dto.CopyFormParam;
import kd.epm.far.business.common.other.dto.CopyFormResult;
import kd.epm.far.formplugin.HostTestBase;

public class DisclosureDataCopyTest extends HostTestBase {

    /**
     * Returns the latest message; throws IndexOutOfBoundsException when the view has none.
     */
    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    @Test
    public void anObjectIsCopiedUnderANewNumberAndName() {
        long m1 = DynamicObject.toLong(save("fidm_model", "number", "M1", "status", "1").getPkValue());
        long c1 = DynamicObject.toLong(save("fidm_modulerepository", "model", m1, "number", "C01", "name", "Revenue", "type", "table").getPkValue());
        // C02 exists so that entering it as the new number triggers the duplicate check.
        save("fidm_modulerepository", "model", m1, "number", "C02", "name", "Cost");
        CopyFormParam input = new CopyFormParam();
        input.setDmModelId(m1);
        input.setType("fidm_modulerepository");
        input.setSoucreId(c1);
        input.setInitNumber("C01_copy");
        input.setInitName("Revenue copy");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fidm_data_copy");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("formInputParam", JSON.toJSONString(input));
        FormView dialog = Host.open(param, Host.open("fidm_apphome", null));
        assertEquals("C01_copy", dialog.getModel().getValue("number"));
        assertEquals("Revenue copy", dialog.getModel().getValue("name"));

        // An empty name fails the required check before any number is compared.
        Host.setValue(dialog, "name", "");
        Host.click(dialog, "btnok");
        assertEquals("tip: 请输入编码和名称。", last(dialog));
        Host.setValue(dialog, "name", "Revenue 2024");
        Host.setValue(dialog, "number", "C02");
        Host.click(dialog, "btnok");
        // A duplicate number only adds a tip, and the dialog stays open for another try.
        assertEquals("tip: 已存在相同编码的数据，请修改。", last(dialog));
        assertFalse(dialog.isClosed());

        Host.setValue(dialog, "number", "C03");
        Host.click(dialog, "btnok");
        assertTrue(dialog.isClosed());
        // The return data is a JSON string, not a row, so the new id is read through
        // CopyFormResult.
        long copyId = JSON.parseObject((String) dialog.getReturnData(), CopyFormResult.class).getNewId();
        DynamicObject copy = Store.loadSingle("fidm_modulerepository", copyId);
        // The copy takes the new number and name but keeps the source's type, table, and its
        // model.
        assertEquals("C03 Revenue 2024 table", copy.getString("number") + " " + copy.getString("name") + " " + copy.getString("type"));
        assertEquals(m1, copy.getLong("model"));
        // Log rows for bizobj fidm_apphome come in attempt order: the empty name, the duplicate
        // number, then the success.
        List<DynamicObject> logs = Store.query("bos_operationlog", new QFilter[]{new QFilter("bizobj", "=", "fidm_apphome")});
        assertEquals("[FAILURE, FAILURE, SUCCESS]", logs.stream().map(l -> l.getString("opresult")).collect(java.util.stream.Collectors.toList()).toString());
    }
}
