/*
 * Holds the static checks and dimension lookups that the other dataset helpers share. The
 * dimension lookups load an extend model and collect the short numbers of its dimension entries;
 * one variant then removes the preset dimensions. valid checks a dataset's fields in a fixed order
 * and raises KDBizException with the first message that applies.
 */
package kd.epm.far.business.common.dataset.util;

import java.util.LinkedHashSet;
import java.util.Set;

import com.google.common.collect.Sets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.common.common.util.LongUtil;

/**
 * Checks of what a dataset reads: the dimensions of extend models.
 */
public class DatasetCheckUtil {

    /** The preset dimensions every extend model has. */
    private static final Set<String> PRESET_DIMS = Sets.newHashSet(DimTypesEnum.ENTITY.getShortNumber(),
            DimTypesEnum.YEAR.getShortNumber(), DimTypesEnum.PERIOD.getShortNumber(), DimTypesEnum.SCENARIO.getShortNumber(),
            DimTypesEnum.CURRENCY.getShortNumber(), DimTypesEnum.PROCESS.getShortNumber(), DimTypesEnum.AUDITTRIAL.getShortNumber());

    /** The short numbers of an extend model's dimensions; none without the model. */
    public static Set<String> getExtendsDims(Long extendId) {
        // Insertion ordered, so the short numbers come back in the order of the model's dimension
        // entries.
        Set<String> dims = new LinkedHashSet<>();
        // A missing model gives an empty set rather than null.
        DynamicObject model = BusinessDataServiceHelper.loadSingle(extendId, "bcm_extendsmodel");
        if (model != null) {
            for (DynamicObject dim : model.getDynamicObjectCollection("dimentry")) {
                dims.add(dim.getString("shortnumber"));
            }
        }
        return dims;
    }

    /** The short numbers of an extend model's dimensions other than the preset ones. */
    public static Set<String> getOtherExtendsDims(Long extendId) {
        Set<String> dims = getExtendsDims(extendId);
        // Removes the preset dimensions from the fresh set that getExtendsDims returned, so no
        // shared set is changed.
        dims.removeAll(PRESET_DIMS);
        return dims;
    }

    /**
     * Refuses a dataset without number, name, type or source, a model source without expression
     * and, with checkExtend, an extend model that does not exist.
     */
    public static void valid(DatasetDto dto, boolean checkExtend) {
        if (StringUtils.isBlank(dto.getNumber())) {
            throw new KDBizException(ResManager.loadKDString("编码不能为空。", "DatasetCheckUtil_0", "epm-far-business"));
        }
        if (StringUtils.isBlank(dto.getName())) {
            throw new KDBizException(ResManager.loadKDString("名称不能为空。", "DatasetCheckUtil_1", "epm-far-business"));
        }
        if (StringUtils.isBlank(dto.getType())) {
            throw new KDBizException(ResManager.loadKDString("请选择数据集类型。", "DatasetCheckUtil_2", "epm-far-business"));
        }
        if (StringUtils.isBlank(dto.getDataSrcType())) {
            throw new KDBizException(ResManager.loadKDString("请选择数据来源。", "DatasetCheckUtil_3", "epm-far-business"));
        }
        // Only sources that DataSrcTypeEnum.isModel accepts need an expression.
        if (DataSrcTypeEnum.isModel(dto.getDataSrcType()) && StringUtils.isBlank(dto.getExpression())) {
            throw new KDBizException(ResManager.loadKDString("数据集表达式不能为空。", "DatasetCheckUtil_4", "epm-far-business"));
        }
        // An id that LongUtil.isValidLong accepts is checked by loading that extend model.
        // Otherwise the check is whether any extend model has the dataset's extend model number.
        if (checkExtend && (LongUtil.isValidLong(dto.getExtendsModelId())
                ? BusinessDataServiceHelper.loadSingle(dto.getExtendsModelId(), "bcm_extendsmodel") == null
                : !QueryServiceHelper.exists("bcm_extendsmodel", new QFilter[]{new QFilter("number", "=", dto.getExtendsModelNumber())}))) {
            throw new KDBizException(ResManager.loadKDString("拓展模型不存在。", "DatasetCheckUtil_5", "epm-far-business"));
        }
    }
}
