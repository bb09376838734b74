package kd.epm.far.business.common.dataset.util;

import java.util.LinkedHashSet;
import java.util.Set;

import com.google.common.collect.Sets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.common.common.enums.DimTypesEnum;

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
        Set<String> dims = new LinkedHashSet<>();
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
        dims.removeAll(PRESET_DIMS);
        return dims;
    }
}
