/*
 * Validates one imported dataset row against lookup tables prepared by the import service, and
 * rewrites the row's source, metadata and extension ids to the ids found in the target
 * environment. The constructor maps each supported data source type string to a validator method.
 * invalidData picks a validator by the row's type and rejects any type without one. Validators
 * read shared maps from dsImpService, write resolved ids back onto the row, and throw
 * KDBizException at the first failed check. The consolidation validator goes on to build a
 * DatasetDto and run the shared dataset checks.
 */
package kd.epm.far.formplugin.common.dataset;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetMetadataVo;
import kd.epm.far.business.common.dataset.util.DatasetCheckUtil;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DatasetStyleEnum;
import kd.epm.far.business.far.calculate.CalculateHelper;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.Tuple;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ImportValid {

    /**
     * Dispatch table from data source type to validator; several types share one validator, and a
     * type with no entry cannot be imported.
     */
    public Map<String, Consumer<DatasetSingleTmpModel>> actionMap = new HashMap<>(12);

    public DatasetSingleImportService dsImpService = null;

    /**
     * The service must already hold its lookup maps and current model, since every validator reads
     * them without loading anything.
     */
    public ImportValid(DatasetSingleImportService dsImpService) {
        this.dsImpService = dsImpService;
        actionMap.put(DataSrcTypeEnum.MERGE_MODEL.getType(), this::bcmInvalid);
        actionMap.put(DataSrcTypeEnum.BCM_DIMENSION.getType(), this::bcmInvalid);
        actionMap.put(DataSrcTypeEnum.BCM_EXTEND.getType(), this::bcmInvalid);
        actionMap.put(DataSrcTypeEnum.BCM_ISC_METADATA.getType(), this::bcmIscInvalid);
        actionMap.put(DataSrcTypeEnum.CM_TEMPLATE.getType(), this::bcmTmpInvalid);
        actionMap.put(DataSrcTypeEnum.RPT_MODEL.getType(), this::rptInvalid);
        actionMap.put(DataSrcTypeEnum.RPT_DIMENSION.getType(), this::rptInvalid);
        actionMap.put(DataSrcTypeEnum.RPT_TEMPLATE.getType(), this::rptInvalid);
        actionMap.put(DataSrcTypeEnum.EB_MODEL.getType(), this::ebInvalid);
        actionMap.put(DataSrcTypeEnum.CURRENT_MODEL.getType(), this::bcmInvalid);
        actionMap.put(DataSrcTypeEnum.ISC_METADATA.getType(), this::iscInvalid);
        actionMap.put(DataSrcTypeEnum.CSV.getType(), this::csvInvalid);
        actionMap.put(DataSrcTypeEnum.EPM_VOUCHER.getType(), this::epmInvalid);
    }


    /**
     * A null or unregistered type finds no consumer (HashMap.get returns null) and ends in an
     * exception whose message carries the type text.
     */
    public void invalidData(DatasetSingleTmpModel ds) {
        String dataSrcType = ds.getDataSrcType();
        Consumer<DatasetSingleTmpModel> consumer = actionMap.get(dataSrcType);
        if (Objects.nonNull(consumer)) {
            consumer.accept(ds);
        } else {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("暂不支持该数据集来源类型 %s 的导入。", "ImportValid_1", "epm-far-formplugin"), dataSrcType));
        }
    }


    /**
     * A current-model row must name the open model. A type in the consolidation model group must
     * find its model, and that model's recorded type must match. Then access, the extension model
     * and the dataset itself are checked in that order. modelAdmin stores pair.p1 as the source
     * id, so the final id comes from bcmModelMap.
     */
    public void bcmInvalid(DatasetSingleTmpModel single) {
        Map<String, Pair<Long, String>> bcmModelMap = dsImpService.bcmModelMap;
        DynamicObject model = dsImpService.model;
        // 当前体系特殊处理
        if (Objects.equals(DataSrcTypeEnum.CURRENT_MODEL.getType(), single.getDataSrcType())) {
            if (!Objects.equals(model.getString("number"), single.getDataSrcNumber())) {
                throw new KDBizException(ResManager.loadKDString("来源编码和数据来源类型不匹配，请修改后重新导入。", "DataSetImportPlugin_3", "epm-far-formplugin"));
            }
            single.setDataSrcId(model.getLong("id"));
        }
        // Keyed by source number; p1 is the model id and p2 its recorded source type.
        Pair<Long, String> pair = bcmModelMap.get(single.getDataSrcNumber());
        if (DataSrcTypeEnum.getBcmModelType().contains(single.getDataSrcType())) {
            if (Objects.isNull(pair)) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("未查询到“%s”体系。", "DataSetImportPlugin_4", "epm-far-formplugin"), single.getDataSrcNumber()));
            }
            // A component-type row is compared against the merge model type; other types are
            // compared as they are.
            String type = Objects.equals(single.getDataSrcType(), DataSrcTypeEnum.COMPONENT.getType()) ?
                    DataSrcTypeEnum.MERGE_MODEL.getType() : single.getDataSrcType();
            if (!pair.p2.equals(type)) {
                throw new KDBizException(ResManager.loadKDString("来源编码和数据来源类型不匹配，请修改后重新导入。", "DataSetImportPlugin_3", "epm-far-formplugin"));
            }
        }
        // cmExtendInvalid reads the source id that modelAdmin stores, so this order is required,
        // and checkDto runs last so it sees the resolved ids.
        modelAdmin(single, pair);
        cmExtendInvalid(single);
        checkDto(single);
    }

    /**
     * The model id must be in bcmAdminModels; only after this check passes is it written to the
     * row as its source id.
     */
    private void modelAdmin(DatasetSingleTmpModel single, Pair<Long, String> pair) {
        Set<Long> bcmAdminModels = dsImpService.bcmAdminModels;
        // 校验是否有该体系的使用权
        if (!bcmAdminModels.contains(pair.p1)) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("没有“%s”体系使用权导入失败。", "DataSetImportPlugin_5", "epm-far-formplugin"), single.getDataSrcNumber()));
        }
        single.setDataSrcId(pair.p1);
    }


    /**
     * Rows that share a source id reuse the extension list cached in extendsModel, so the
     * dimension service is queried once per source. If no tuple's p1 matches the extension number,
     * the row's extension id stays as it was.
     */
    public void cmExtendInvalid(DatasetSingleTmpModel single) {
        Map<Long, List<Tuple<String, String, String>>> extendsModel = dsImpService.extendsModel;

        // 校验拓展模型
        String extendsmodelnumber = single.getExtendModelNumber();
        if (StringUtils.isNotBlank(extendsmodelnumber)) {
            List<Tuple<String, String, String>> tuples;
            if (extendsModel.containsKey(single.getDataSrcId())) {
                tuples = extendsModel.get(single.getDataSrcId());
            } else {
                tuples = dsImpService.fidmDimService.getExtendsModel(single.getDataSrcType(), single.getDataSrcId());
                extendsModel.put(single.getDataSrcId(), tuples);
            }
            // p1 is the extension number and p3 its id as text; Long.valueOf throws
            // NumberFormatException if p3 is not numeric.
            Optional<Tuple<String, String, String>> any = tuples.stream().filter(t -> Objects.equals(t.p1, extendsmodelnumber)).findAny();
            any.ifPresent(extendTuple -> single.setExtendModelId(Long.valueOf(extendTuple.p3)));
        }
        if (Objects.nonNull(single.getExtendModelId())) {
            // 校验拓展模型度量
            Map<String, String> extSelects = dsImpService.fidmDimService.getExtendsFields(single.getDataSrcType(),
                    single.getDataSrcId(), single.getExtendModelId(), "");
            // Every comma-separated measure must be a field key of the extension model. Tokens are
            // not trimmed, so "m1, m2" needs the key " m2", and an empty value yields one empty
            // token.
            String[] split = single.getValue().split(",");
            if (!extSelects.keySet().containsAll(Arrays.stream(split).collect(Collectors.toSet()))) {
                throw new KDBizException(ResManager.loadKDString("度量值必须为当前拓展模型下的成员。", "DataSetImportPlugin_2", "epm-far-formplugin"));
            }
        }
    }


    /**
     * Resolves the model by source number, then the integration object id by meta number within
     * that model's map; no access check runs on this path.
     */
    public void bcmIscInvalid(DatasetSingleTmpModel single) {
        Pair<Long, String> modelP = dsImpService.bcmModelMap.get(single.getDataSrcNumber());
        if (modelP == null) {
            throw new KDBizException(ResManager.loadKDString("来源体系不存在。", "ImportValid_2", "epm-far-formplugin"));
        }
        single.setDataSrcId(modelP.p1);

        // A missing per-model map and a missing or zero id raise the same message.
        Map<String, Long> bcmIsc = dsImpService.bcmIscMap.get(modelP.p1);
        if (bcmIsc == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("合并来源体系下不存在该%s集成对象。", "ImportValid_3", "epm-far-formplugin"), single.getMetaNumber()));
        }
        Long iscId = bcmIsc.get(single.getMetaNumber());
        if (iscId == null || iscId == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("合并来源体系下不存在该%s集成对象。", "ImportValid_3", "epm-far-formplugin"), single.getMetaNumber()));
        }

        // String.replace swaps every literal occurrence of the exported id's text. For example,
        // with metaId 12 and resolved id 345, "id":12 becomes "id":345.
        String replace = single.getData().replace(String.valueOf(single.getMetaId()), String.valueOf(iscId));
        single.setData(replace);
        single.setMetaId(iscId);
    }


    /**
     * Resolves the model, checks access, finds the template id by template number, then runs the
     * extension checks.
     */
    public void bcmTmpInvalid(DatasetSingleTmpModel single) {
        Pair<Long, String> modelP = dsImpService.bcmModelMap.get(single.getDataSrcNumber());
        if (modelP == null) {
            throw new KDBizException(ResManager.loadKDString("来源体系不存在。", "ImportValid_2", "epm-far-formplugin"));
        }
        single.setDataSrcId(modelP.p1);
        modelAdmin(single, modelP);

        Map<String, Long> bcmIsc = dsImpService.bcmTmpMap.get(modelP.p1);
        if (bcmIsc == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("合并来源体系下不存在该%s整表模型。", "ImportValid_4", "epm-far-formplugin"), single.getTemplateNumber()));
        }
        Long tmpId = bcmIsc.get(single.getTemplateNumber());
        if (tmpId == null || tmpId == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("合并来源体系下不存在该%s整表模型。", "ImportValid_4", "epm-far-formplugin"), single.getTemplateNumber()));
        }

        // 校验拓展模型
        cmExtendInvalid(single);

        // The data text is rewritten from the exported templateId, but the resolved id is stored
        // through setMetaId.
        String replace = single.getData().replace(String.valueOf(single.getTemplateId()), String.valueOf(tmpId));
        single.setData(replace);
        single.setMetaId(tmpId);
    }


    /**
     * Report sources only resolve the source id from the same bcmModelMap; no type or access check
     * is made.
     */
    public void rptInvalid(DatasetSingleTmpModel single) {
        Pair<Long, String> modelP = dsImpService.bcmModelMap.get(single.getDataSrcNumber());
        if (modelP == null) {
            throw new KDBizException(ResManager.loadKDString("来源体系不存在。", "ImportValid_2", "epm-far-formplugin"));
        }
        single.setDataSrcId(modelP.p1);
    }


    public void ebInvalid(DatasetSingleTmpModel single) {
        Long modelId = dsImpService.ebModelMap.get(single.getDataSrcNumber());
        if (modelId == null || modelId == 0) {
            throw new KDBizException(ResManager.loadKDString("来源体系不存在。", "ImportValid_2", "epm-far-formplugin"));
        }
        single.setDataSrcId(modelId);
    }


    /**
     * Keys join the metadata type's number and the meta number with "|"; a type number T and meta
     * number M give "T|M".
     */
    public void iscInvalid(DatasetSingleTmpModel single) {
        String number = DatasetMetadataVo.MetadataTypeEnum.getMetaEnumByType(single.getMetaType()).getNumber();
        String unionKey = number + "|" + single.getMetaNumber();
        Long iscId = dsImpService.iscMap.get(unionKey);
        if (iscId == null || iscId == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("该%s集成对象不存在。", "ImportValid_5", "epm-far-formplugin"), single.getMetaNumber()));
        }
        String replace = single.getData().replace(String.valueOf(single.getMetaId()), String.valueOf(iscId));
        single.setData(replace);
        single.setMetaId(iscId);

    }


    /**
     * Same lookup-and-rewrite pattern as the integration path, keyed only by meta number in
     * csvMap; a null or zero id counts as missing.
     */
    public void csvInvalid(DatasetSingleTmpModel single) {
        Long csvId = dsImpService.csvMap.get(single.getMetaNumber());
        if (csvId == null || csvId == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("Csv对象%s不存在。", "ImportValid_6", "epm-far-formplugin"), single.getMetaNumber()));
        }
        String replace = single.getData().replace(String.valueOf(single.getMetaId()), String.valueOf(csvId));
        single.setData(replace);
        single.setMetaId(csvId);

    }


    public void epmInvalid(DatasetSingleTmpModel single) {
        Long epmId = dsImpService.epmMap.get(single.getMetaNumber());
        if (epmId == null || epmId == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("Epm对象%s不存在。", "ImportValid_7", "epm-far-formplugin"), single.getMetaNumber()));
        }
        String replace = single.getData().replace(String.valueOf(single.getMetaId()), String.valueOf(epmId));
        single.setData(replace);
        single.setMetaId(epmId);
    }


    /**
     * The second argument enables extension handling when the row carries a non-blank extension
     * number; any failed check surfaces as the validator's exception.
     */
    public void checkDto(DatasetSingleTmpModel ds) {
        DatasetDto dto = getDatasetDto(ds);
        DatasetCheckUtil.valid(dto, !StringUtils.isBlank(dto.getExtendsModelNumber()));
    }

    /**
     * Copies row fields into a DatasetDto tied to the open model's id. The number format check
     * runs right after the number is set. The top limit is parsed from trimmed text, and the style
     * is always query.
     */
    @NotNull
    public DatasetDto getDatasetDto(DatasetSingleTmpModel ds) {
        DynamicObject model = dsImpService.model;
        DatasetDto dto = new DatasetDto();
        dto.setDiscmodelId(model.getLong("id"));
        dto.setNumber(ds.getDatasetNumber());
        DatasetServiceHelper.checkDatasetNumberFormat(dto.getNumber());
        dto.setType(ds.getDatasetType());
        dto.setName(ds.getDatasetName());
        // 数据来源
        String dataSrcType = ds.getDataSrcType();
        dto.setDataSrcType(dataSrcType);
        dto.setDataSrcNumber(ds.getDataSrcNumber());
        dto.setDataSrcId(ds.getDataSrcId());
        // 拓展
        dto.setExtendsModelId(ds.getExtendModelId());
        dto.setExtendsModelNumber(ds.getExtendModelNumber());

        dto.setExpression(ds.getExpression());
        dto.setValue(ds.getValue());
        dto.setData(ds.getData());
        dto.setDefValue(ds.getDefValue());
        dto.setGroupBy(ds.getGroupBy());
        dto.setOrderBy(ds.getOrderBy());
        dto.setAsc(ds.getAsc());

        // 前几
        String top = ds.getTop();
        // A blank "top" means no limit and is stored as 0; a non-blank value must be 0 (as exported)
        // or a positive integer or the row fails.
        if (StringUtils.isBlank(top)) {
            dto.setTop(0);
        } else {
            if (!CalculateHelper.isPositiveInteger(top, true)) {
                throw new KDBizException(ResManager.loadKDString("“前几数据”必须是正整数。", "DataSetImportPlugin_1", "epm-far-formplugin"));
            }
            dto.setTop(Integer.parseInt(top.trim()));
        }

        dto.setDimNum(ds.getDimNum());
        String membernum = ds.getMemberNum();
        // A blank member number leaves the dto's own default in place.
        if (StringUtils.isNotBlank(membernum)) {
            dto.setMemberNum(membernum);
        }
        dto.setStyle(DatasetStyleEnum.QUERY.getType());
        return dto;
    }


}
