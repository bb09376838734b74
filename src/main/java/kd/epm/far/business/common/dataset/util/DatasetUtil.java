package kd.epm.far.business.common.dataset.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.common.common.util.LongUtil;

/**
 * Reading datasets: a saved dataset (fidm_dataset with its source fidm_dataset_single) as a
 * DatasetDto, its details and the kinds of its source.
 */
public class DatasetUtil {

    /** The sources read as tables of fields rather than through the dimensions of a model. */
    public static final List<String> DATASET_SOURCEFROM_LIST = Collections.unmodifiableList(Arrays.asList(
            DataSrcTypeEnum.ISC_METADATA.getType(), DataSrcTypeEnum.BCM_ISC_METADATA.getType(),
            DataSrcTypeEnum.CSV.getType(), DataSrcTypeEnum.EPM_VOUCHER.getType()));

    /** The type of an entity; the platform refuses an entity it does not know. */
    public static MainEntityType getEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /** Whether the dataset's source is read as a table of fields (see DATASET_SOURCEFROM_LIST). */
    public static Boolean isMetadtaSrcType(DatasetDto dto) {
        return DATASET_SOURCEFROM_LIST.contains(dto.getDataSrcType());
    }

    /**
     * Whether saved data describes what the dataset reads: columns, or a metadata object, template
     * or voucher with an id.
     */
    public static boolean checkDataSetVoExist(DatasetDataVo vo) {
        return vo != null && (vo.getColumns() != null && !vo.getColumns().isEmpty()
                || vo.getMetadata() != null && LongUtil.isValidLong(vo.getMetadata().getMetadataId())
                || vo.getTemplate() != null && LongUtil.isValidLong(vo.getTemplate().getTemplateId())
                || vo.getDatasetVoucherVo() != null && LongUtil.isValidLong(vo.getDatasetVoucherVo().getId()));
    }

    /**
     * A saved dataset with its source; for an EMR model the business model is the one its ebdataset
     * holds.
     */
    public static DatasetDto getSingleDataSetDto(Long datasetId) {
        DynamicObject dataset = DatasetDataReader.getDataSet(datasetId);
        DatasetDto dto = new DatasetDto();
        dto.setId(datasetId);
        dto.setNumber(dataset.getString("number"));
        dto.setName(dataset.getString("name"));
        dto.setDiscmodelId(dataset.getLong("discmodel.id"));
        dto.setCategoryId(dataset.getLong("category.id"));
        dto.setType(dataset.getString("type"));
        dto.setStyle(dataset.getString("currentstyle"));
        dto.setScope(dataset.getString("scope"));
        DynamicObject single = DatasetDataReader.getSingleDS(datasetId);
        if (single == null) {
            return dto;
        }
        dto.setDataSrcType(single.getString("datasrctype"));
        dto.setDataSrcId(single.getLong("datasrcid"));
        dto.setDataSrcNumber(single.getString("datasrcnumber"));
        dto.setExpression(single.getString("expression"));
        dto.setTempExpression(single.getString("expression"));
        dto.setValue(single.getString("value"));
        dto.setDefValue(single.getString("defvalue"));
        dto.setGroupBy(single.getString("groupby"));
        dto.setOrderBy(single.getString("orderby"));
        dto.setAsc(single.getString("asc"));
        String top = single.getString("top");
        dto.setTop(StringUtils.isBlank(top) ? null : Integer.valueOf(top));
        dto.setDimNum(single.getString("dimnum"));
        dto.setMemberNum(single.getString("membernum"));
        dto.setData(single.getString("data"));
        dto.setEbDataset(single.getString("ebdataset"));
        dto.setExtendsModelId(single.getLong("extendsmodelid"));
        dto.setExtendsModelNumber(single.getString("extendsmodelnumber"));
        if (DataSrcTypeEnum.EMR_MODEL.getType().equals(dto.getDataSrcType()) && LongUtil.isValidLong(dto.getEbDataset())) {
            dto.setBizModelId(LongUtil.toLong(dto.getEbDataset()));
        }
        if (StringUtils.isNotBlank(dto.getData())) {
            DatasetDataVo vo = JSON.parseObject(dto.getData(), DatasetDataVo.class);
            if (vo.getMetadata() != null) {
                dto.setMetadataId(vo.getMetadata().getMetadataId());
                dto.setMetadataType(vo.getMetadata().getMetadataType());
            }
            if (vo.getTemplate() != null) {
                dto.setTemplateId(vo.getTemplate().getTemplateId());
                dto.setArea(vo.getTemplate().getArea());
            }
            if (vo.getDatasetVoucherVo() != null) {
                dto.setVoucherId(vo.getDatasetVoucherVo().getId());
                dto.setVoucherNumber(vo.getDatasetVoucherVo().getVoucherNumber());
                dto.setVoucherType(vo.getDatasetVoucherVo().getVoucherType());
            }
        }
        return dto;
    }

    /**
     * Sets the details of a dataset: one "dimension: members" part per item of its expression (the
     * temporary one when set), the dimension named as in the source model.
     */
    public static void buildDetails(DatasetDto dto) {
        String expression = StringUtils.isNotBlank(dto.getTempExpression()) ? dto.getTempExpression() : dto.getExpression();
        if (StringUtils.isBlank(expression)) {
            dto.setDetails("");
            return;
        }
        Map<String, String> names = Collections.emptyMap();
        if (DataSrcTypeEnum.isModel(dto.getDataSrcType()) && LongUtil.isValidLong(dto.getDataSrcId())) {
            String modelType = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId()).getType();
            names = new ModelStrategyEx(dto.getDataSrcId(), modelType).getDim().getDimList().stream()
                    .collect(Collectors.toMap(DimensionInfo::getShortNumber, DimensionInfo::getName, (a, b) -> a));
        }
        StringBuilder details = new StringBuilder();
        for (String item : expression.split(",")) {
            String[] parts = DatasetExpressionHelper.splitDimAndMemb(item.trim());
            if (details.length() > 0) {
                details.append("; ");
            }
            if (parts.length < 2) {
                details.append(parts[0]);
                continue;
            }
            String members = parts[1].startsWith("{") ? parts[1].substring(1, parts[1].length() - 1) : parts[1];
            details.append(names.getOrDefault(parts[0], parts[0])).append(": ").append(members.replace(";", ", "));
        }
        dto.setDetails(details.toString());
    }
}
