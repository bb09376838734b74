package kd.epm.far.business.common.other;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.other.dto.CopyFormParam;
import kd.epm.far.business.common.other.dto.CopyFormResult;

/**
 * Copies an object of a model under a new number and name.
 */
public class GeneralCopyHepler {

    /**
     * Copies the object the parameter names; the number must be new in the model. Null when the
     * object no longer exists.
     */
    public static CopyFormResult copyData(CopyFormParam input, String newNumber, String newName) {
        if (StringUtils.isBlank(newNumber) || StringUtils.isBlank(newName)) {
            throw new KDBizException(ResManager.loadKDString("请输入编码和名称。", "GeneralCopyHepler_0", "epm-far-business"));
        }
        String entity = input.getType();
        DynamicObject source = BusinessDataServiceHelper.loadSingle(input.getSoucreId(), entity);
        if (source == null) {
            return null;
        }
        if (QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("model", "=", input.getDmModelId()),
                new QFilter("number", "=", newNumber)})) {
            throw new KDBizException(ResManager.loadKDString("已存在相同编码的数据，请修改。", "GeneralCopyHepler_1", "epm-far-business"));
        }
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(entity);
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            if (!"id".equals(property.getName())) {
                copy.set(property.getName(), source.get(property.getName()));
            }
        }
        copy.set("number", newNumber);
        copy.set("name", newName);
        SaveServiceHelper.save(new DynamicObject[]{copy});
        CopyFormResult result = new CopyFormResult();
        result.setNewId(copy.getLong("id"));
        return result;
    }
}
