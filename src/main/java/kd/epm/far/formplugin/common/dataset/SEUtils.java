/*
 * Static helpers for the "SourceEntity" dimension, short number "SE", which is not stored as a
 * model dimension. They give it a fixed id, build its two dimension descriptors and its tree
 * nodes, and fill default member rows. They also build the member expression text chosen in a
 * popup and check whether dataset JSON refers to it.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.dto.DimInfo;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.formplugin.common.util.DataSetDisplayUtil;

/**
 *  SE对象
 */
public class SEUtils {


    /**
     * Fixed id that marks the SourceEntity dimension; getSEDimInfo also uses it in string form as
     * the dim id.
     */
    public static final Long SE_ID = 3141592653589L;

    /**
     *  构建树节点
     * @param root
     * @return
     */
    public static List<TreeNode> getSETreeNodes(TreeNode root){
        // SourceEntity
        DimInfo dimensionInfo = getSEDimInfo();
        // 生成该维度对应的树节点
        List<TreeNode> se = DataSetDisplayUtil.createDimensionNode(dimensionInfo, new DynamicObjectCollection(), root, false,false);
        // The node list is built with an empty member collection. Only the first node, if any, is
        // given "SE" as its parent id, and an empty list is returned unchanged.
        if(se.size()>0){
            TreeNode treeNode = se.get(0);
            // 给第一个节点指定父节点为SE
            treeNode.setParentid("SE");
        }
        return se;
    }

    /**
     *  校验是否包含组织
     * @param data
     * @return
     */
    public static boolean hasOrg(String data){
        // Null, empty or blank text gives false. Otherwise the JSON refers to the source
        // organization if it has a SourceEntity object or any column whose source is
        // "SourceEntity".
        if(!StringUtils.isEmpty(data) && StringUtils.isNotBlank(data)){
            DatasetDataVo datasetDataVo = JSONObject.parseObject(data, DatasetDataVo.class);
            if(datasetDataVo != null){
                // 判断组织数据有没有
                if(datasetDataVo.getSourceEntityVo() != null){
                    return true;
                }
                List<DatasetPropertyVo> columns = datasetDataVo.getColumns();
                if(columns != null  && !columns.isEmpty()){
                    List<DatasetPropertyVo> collect = columns.stream().filter(v -> "SourceEntity".equals(v.getSource())).collect(Collectors.toList());
                    if(!collect.isEmpty()){
                        //组织字段维度
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     *  校验编辑框中是否包含组织
     * @param data
     * @return
     */
    public static boolean hasOrgDim(String data){
        // Unlike hasOrg, only the SourceEntity object counts here; SourceEntity columns alone give
        // false.
        if(!StringUtils.isEmpty(data) && StringUtils.isNotBlank(data)){
            DatasetDataVo datasetDataVo = JSONObject.parseObject(data, DatasetDataVo.class);
            if(datasetDataVo != null){
                // 判断组织数据有没有
                if(datasetDataVo.getSourceEntityVo() != null){
                    return true;
                }
            }
        }
        return false;
    }

    public static List<Map<String, String>> buildInitData(List<DimMemberInfo> dims){
        List<Map<String, String>> rows = new ArrayList<>(12);
        // With no members, one default row is returned: number "$Cur", the current-member name and
        // an empty range. It has no "id" or "dimension" key.
        if(dims == null || dims.isEmpty()){
            //给个默认值
            Map<String, String> ms = new HashMap<>(12);
            ms.put("number", "$Cur");
            ms.put("shortNumber", "SE");
            ms.put("dimnumber", "SourceEntity");
            ms.put("name", ResManager.loadKDString("当前成员", "SourceEntity_Member", "epm-far-business", new Object[0]));
            ms.put("range", "");
            ms.put("rangename", "");
            rows.add(ms);
            return rows;
        }
        for (DimMemberInfo dim : dims) {
            // Each member row carries its id, the range number and range name from RangeEnum, and
            // "dimension" set to "SE", which the default row lacks.
            Map<String, String> ms = new HashMap<>(12);
            ms.put("id", String.valueOf(dim.getId()));
            ms.put("number", dim.getNumber());
            ms.put("shortNumber", "SE");
            ms.put("dimnumber", "SourceEntity");
            ms.put("name", dim.getName());
            ms.put("range", RangeEnum.getRangeByVal(dim.getRange()).getNumber());
            ms.put("rangename", RangeEnum.getRangeByVal(dim.getRange()).getName());
            ms.put("dimension", "SE");
            rows.add(ms);
        }
        return rows;
    }

    /**
     *  获取SE维度展示
     * @return
     */
    public static DimInfo getSEDimInfo(){
        DimInfo dimensionInfo = new DimInfo();
        dimensionInfo.setId(SE_ID);
        dimensionInfo.setDimId("3141592653589");
        dimensionInfo.setName(ResManager.loadKDString("来源组织", "SourceEntity", "epm-far-business", new Object[0]));
        dimensionInfo.setNumber("SourceEntity");
        dimensionInfo.setShortNumber("SE");
        dimensionInfo.setMemberModel("SE");
        return dimensionInfo;
    }
    /**
     *  获取SE维度展示
     * @return
     */
    public static DimensionInfo getSEDimensionInfo(){
        DimensionInfo dimensionInfo = new DimensionInfo();
        dimensionInfo.setId(SE_ID);
        dimensionInfo.setName(ResManager.loadKDString("来源组织", "SourceEntity", "epm-far-business", new Object[0]));
        dimensionInfo.setNumber("SourceEntity");
        dimensionInfo.setShortNumber("SE");
        dimensionInfo.setEntityName("Entity");
        return dimensionInfo;
    }

    /**
     *  弹窗返回
     * @param dims
     * @return
     */
    public static String getSEMsByPop(List<DimMemberInfo> dims){
        // With no members chosen, the expression falls back to "$Cur", the same default used by
        // buildInitData.
        if(dims == null || dims.isEmpty()){
            return "$Cur";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dims.size(); i++) {
            DimMemberInfo dim = dims.get(i);
            String number = dim.getNumber();
            sb.append(number);
            int range = dim.getRange();
            // Ranges 0 and 10 add no suffix; any other range adds "." and its RangeEnum number.
            // For example members A with range 0 and B with range r give "A,B." followed by r's
            // number.
            if(range !=0 && range != 10){
                sb.append(".").append(RangeEnum.getRangeByVal(range).getNumber());
            }
            // A comma goes between members, never after the last one.
            if(i != dims.size() - 1){
                sb.append(",");
            }
        }
        return sb.toString();
    }
}
