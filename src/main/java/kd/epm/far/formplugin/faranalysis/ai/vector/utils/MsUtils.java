/*
 * Gathers the members of a model's dimensions and turns each one into a JSON chunk string.
 * getAllChunks reads the dimension list through ModelStrategyEx, optionally keeps only the
 * dimension with a given short number, and pages through each dimension's member entity 10000 rows
 * at a time. Each member whose number has not yet been seen in that dimension becomes a DimMember,
 * which is serialized into a ChunkModel, and that ChunkModel is serialized again with fastjson.
 */
package kd.epm.far.formplugin.faranalysis.ai.vector.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.formplugin.faranalysis.ai.vector.ChunkModel;
import kd.epm.far.formplugin.faranalysis.ai.vector.DimMember;


public class MsUtils {
    public static void main(String[] args) {
        Long modelId = 1822504428175925322L;
    }

    public static List<String> getAllChunks(Long modelId, String modelType, String dimension) {
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId, modelType);
        List<DimensionInfo> dimList = modelStrategyEx.getDim().getDimList();
        List<String> chunkModels = new ArrayList<>(10000);
        Set<String> numbers = new HashSet<>(10000);
        int pageNum = 0;
        final int pageSize = 10000;

        for (DimensionInfo dimensionInfo : dimList) {
            // A null or empty dimension selects all dimensions; otherwise only the one whose short
            // number matches it is read.
            if (StringUtils.isNotEmpty(dimension) && !StringUtils.equals(dimension, dimensionInfo.getShortNumber())) {
                continue;
            }
            // Paging and the seen-number set restart for each dimension, so the same number in two
            // dimensions yields two chunks.
            pageNum = 0;
            numbers.clear();
            Long id = dimensionInfo.getId();
            while (true) {
                DataSet ds = QueryServiceHelper.queryDataSet("", dimensionInfo.getEntityName(), "id,name,number", new QFilter[]{new QFilter("model", "=", modelId).and(new QFilter("dimension", "=", id))}, "")
                        .limit(pageNum * pageSize, pageSize);
                // The loop ends only on an empty page, so a dimension with exactly 10000 members
                // costs one extra empty query.
                if (!ds.hasNext()) {
                    ds.close();
                    break;
                }
                ORMImpl orm = new ORMImpl();
                DynamicObjectCollection dys = orm.toPlainDynamicObjectCollection(ds);
                ds.close();
                for (DynamicObject dy : dys) {
                    Long fid = dy.getLong("id");
                    String number = dy.getString("number");
                    String name = dy.getString("name");
                    // HashSet.add returns false for a number already seen, so only the first row
                    // with that number is kept.
                    if (numbers.add(number)) {
                        DimMember member = new DimMember(fid, name, number, dimensionInfo.getShortNumber());
                        // The chunk's text is the member name and its content is the member
                        // serialized as JSON.
                        ChunkModel chunkModel = new ChunkModel(modelId, member.getName(), JSONObject.toJSONString(member));
                        chunkModels.add(JSONObject.toJSONString(chunkModel));
                    }
                }
                pageNum++;
            }
        }
        return chunkModels;
    }


}
