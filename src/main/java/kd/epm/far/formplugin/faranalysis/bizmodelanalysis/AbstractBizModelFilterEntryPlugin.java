/*
 * Keeps, for one page, a map from dimension number to the F7 selection made for it, serialized
 * into the page cache under a single key. initDimSelectCache replaces the whole map from a list of
 * filter items. updateDimSelectCache reads the map, changes one entry and writes the map back.
 * getDimSelectCache returns an empty map when nothing is cached.
 */
package kd.epm.far.formplugin.faranalysis.bizmodelanalysis;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.util.StringUtils;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

/**
 * 业务模型分析过滤项的维度选择缓存处理
 */
public class AbstractBizModelFilterEntryPlugin extends AbstractBaseDMFormPlugin {

    protected static final String CACHE_DIM_SELECET = "cache_dim_select";

    @SuppressWarnings("unchecked")
    protected void updateDimSelectCache(String dimNumber, EmrF7Result dimensionScope) {
        // A missing map starts a fresh one. Putting a number that is already present overwrites
        // its earlier selection.
        Map<String, EmrF7Result> dimSelect = (Map<String, EmrF7Result>) deSerializedBytes(getPageCache().get(CACHE_DIM_SELECET));
        if (Objects.isNull(dimSelect)) {
            dimSelect = Maps.newHashMapWithExpectedSize(16);
        }
        dimSelect.put(dimNumber, dimensionScope);
        getPageCache().put(CACHE_DIM_SELECET, toByteSerialized(dimSelect));
    }

    protected void initDimSelectCache(List<EmrFilterItem> filterItemList) {
        Map<String, EmrF7Result> dimSelect = Maps.newHashMapWithExpectedSize(filterItemList.size());
        for (EmrFilterItem filterItem : filterItemList) {
            final EmrF7Result emrF7Result = filterItem.getEmrF7Result();
            // Items without an F7 result are left out, so looking up their number later yields
            // null.
            if (Objects.nonNull(emrF7Result)) {
                dimSelect.put(filterItem.getNumber(), filterItem.getEmrF7Result());
            }
        }
        getPageCache().put(CACHE_DIM_SELECET, toByteSerialized(dimSelect));
    }

    @SuppressWarnings("unchecked")
    protected Map<String, EmrF7Result> getDimSelectCache() {
        String cache = getPageCache().get(CACHE_DIM_SELECET);
        if (StringUtils.isEmpty(cache)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        return (Map<String, EmrF7Result>) deSerializedBytes(cache);
    }

}
