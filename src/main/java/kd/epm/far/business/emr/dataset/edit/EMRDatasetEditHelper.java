/*
 * Moves EMR dataset content between the edit form's DTOs and the stored DatasetDto.
 * createEditInfoDto opens the form either from a saved dataset through getModel or from a new
 * model choice. checkAndUpdateDisplayInfo prunes the display settings after the range rows change.
 * save runs checkBeforeSave, turns the range rows into an expression and the group-by, order-by
 * and currency lists into comma-joined text, then adds or edits the dataset. getModel and split
 * read those stored values back.
 */
package kd.epm.far.business.emr.dataset.edit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.dataset.catalog.DatasetCatalogHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;
import kd.epm.far.business.emr.EMRDataReader;
import kd.epm.far.business.emr.EMRFieldHelper;
import kd.epm.far.business.emr.EMRMemberHelper;
import kd.epm.far.business.emr.dataset.edit.dto.BaseInfoAreaDto;
import kd.epm.far.business.emr.dataset.edit.dto.DataRangeRowDto;
import kd.epm.far.business.emr.dataset.edit.dto.DisplayInfoDto;
import kd.epm.far.business.emr.dataset.edit.dto.EMRDatasetEditFormInput;
import kd.epm.far.business.emr.dataset.edit.dto.EMRDatasetSaveInfo;
import kd.epm.far.business.emr.dataset.edit.dto.EditInfoDto;
import kd.epm.far.business.emr.dataset.expression.DatasetExpressionHelper;
import kd.epm.far.business.emr.dataset.expression.DatasetExpressionSplitHelper;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.enums.FacTabFieldDefEnum;
import kd.epm.far.common.common.util.LongUtil;

/**
 * Edits and saves EMR datasets. An EMR dataset is a fidm_dataset (datasrctype "EMR") with its
 * source fidm_dataset_single: datasrcid the EMR model, ebdataset the business model id, expression
 * the range (see DatasetExpressionHelper), value the measure field, defvalue, groupby and orderby
 * (field numbers comma-joined), asc, top, dimnum the currency field and membernum its member
 * numbers comma-joined.
 */
public class EMRDatasetEditHelper {

    /** The content the edit form opens with: a saved dataset's, or a new one's (a copy's range and display when it reads the same business model). */
    public static EditInfoDto createEditInfoDto(EMRDatasetEditFormInput formInput) {
        // A valid dataset id means edit mode, and every other input field is then ignored.
        if (LongUtil.isvalidLong(formInput.getDsId())) {
            EditInfoDto saved = getModel(formInput.getDsId(), true);
            if (saved == null) {
                throw new KDBizException(ResManager.loadKDString("数据集不存在或已被删除。", "EMR_Dataset_6", "epm-far-business"));
            }
            return saved;
        }
        ModelDisplayInfoEx modelInfo = formInput.getModelInfo();
        if (modelInfo == null || !LongUtil.isvalidLong(modelInfo.getEmrBizModel())) {
            throw new KDBizException(ResManager.loadKDString("请选择数据模型。", "EMR_Dataset_7", "epm-far-business"));
        }
        BaseInfoAreaDto baseInfo = new BaseInfoAreaDto();
        // Zero marks the content as not yet saved; save decides between new and edit from the save
        // info's id, not from this value.
        baseInfo.setDsId(0L);
        baseInfo.setDmModelId(formInput.getDmModelId());
        baseInfo.setEmrModelId(modelInfo.getModelDisplayInfo().getId());
        baseInfo.setEmrBizmodelId(modelInfo.getEmrBizModel());
        // A null or empty type falls back to multiple-row.
        baseInfo.setType(formInput.getDataSetType() == null || formInput.getDataSetType().isEmpty()
                ? DataSetTypeEnum.MULTIPLE_ROW.getType() : formInput.getDataSetType());
        EditInfoDto editInfo = new EditInfoDto();
        editInfo.setBaseInfo(baseInfo);
        // New content sorts ascending unless a copy's display info replaces this below.
        editInfo.getDisplayInfo().setOrderbyType("asc");
        EditInfoDto copy = LongUtil.isvalidLong(formInput.getCopyDsId()) ? getModel(formInput.getCopyDsId(), true) : null;
        // The copy is used only when it reads the same business model. When it reads another
        // model, or is missing, the new content keeps its defaults.
        if (copy != null && Objects.equals(copy.getBaseInfo().getEmrBizmodelId(), baseInfo.getEmrBizmodelId())) {
            editInfo.setDataRangeRows(copy.getDataRangeRows());
            editInfo.setDisplayInfo(copy.getDisplayInfo());
        }
        return editInfo;
    }

    /** The content of a saved EMR dataset; null when there is no such dataset or it reads no EMR model. */
    public static EditInfoDto getModel(Long dsId, boolean fromCache) {
        // Existence is checked with DatasetDataReader before the full DatasetDto is built, so a
        // deleted id returns null instead of reaching getSingleDataSetDto.
        if (!LongUtil.isvalidLong(dsId) || DatasetDataReader.getDataSet(dsId) == null) {
            return null;
        }
        DatasetDto dataset = DatasetUtil.getSingleDataSetDto(dsId);
        // Datasets of other source types also return null, and createEditInfoDto turns that null
        // into its error.
        if (!DataSrcTypeEnum.EMR_MODEL.getType().equals(dataset.getDataSrcType())) {
            return null;
        }
        return getModel(dataset);
    }

    /** The content of an EMR dataset, saved or built by its caller (e.g. a business-model board component). */
    public static EditInfoDto getModel(DatasetDto dataset) {
        BaseInfoAreaDto baseInfo = new BaseInfoAreaDto();
        baseInfo.setDsId(dataset.getId());
        baseInfo.setDmModelId(dataset.getDiscmodelId());
        baseInfo.setEmrModelId(dataset.getDataSrcId());
        // The business model id is stored as text in ebdataset and parsed back here; save writes
        // it with String.valueOf.
        baseInfo.setEmrBizmodelId(LongUtil.toLong(dataset.getEbDataset()));
        baseInfo.setType(dataset.getType());
        DisplayInfoDto display = new DisplayInfoDto();
        display.setMeasure(dataset.getValue());
        display.setDefvalue(dataset.getDefValue());
        display.setGroupbyList(split(dataset.getGroupBy()));
        display.setOrderbyList(split(dataset.getOrderBy()));
        display.setOrderbyType(dataset.getAsc());
        // A missing top count reads as 0, the value that shows all rows.
        display.setTop(dataset.getTop() == null ? 0 : dataset.getTop());
        display.setrTcDimNumber(dataset.getDimNum());
        // The currency field is found by the number stored in dimnum, and its dimension is what
        // the member numbers are resolved against.
        DimensionInfo currency = EMRFieldHelper.getDimension(EMRFieldHelper.getFieldBeanByNumber(baseInfo.getEmrModelId(),
                baseInfo.getEmrBizmodelId(), dataset.getDimNum()));
        // Without a currency dimension, all saved member numbers are ignored. Numbers not found as
        // members are dropped one by one: for example, "M1,M2" with an unknown M2 keeps only M1.
        for (String number : currency == null ? new ArrayList<String>() : split(dataset.getMemberNum())) {
            DimMemberInfo member = EMRMemberHelper.getMemberByNumber(currency, number);
            if (member != null) {
                display.getrTcMemberNumberList().add(member);
            }
        }
        EditInfoDto editInfo = new EditInfoDto();
        editInfo.setBaseInfo(baseInfo);
        // The range rows are parsed from the saved expression by DatasetExpressionSplitHelper;
        // save writes that expression with DatasetExpressionHelper.convertToExpression.
        editInfo.setDataRangeRows(DatasetExpressionSplitHelper.convertToDataRangeRowDto(baseInfo.getEmrModelId(),
                baseInfo.getEmrBizmodelId(), dataset.getExpression()));
        editInfo.setDisplayInfo(display);
        return editInfo;
    }

    /**
     * The display settings kept to the range rows: group-by, order-by and currency fields that are
     * no longer rows are dropped, and so is a measure that is neither a row nor the amount.
     */
    public static DisplayInfoDto checkAndUpdateDisplayInfo(List<DataRangeRowDto> rows, DisplayInfoDto display) {
        // Changes the given display in place and returns the same object. A set of the rows' field
        // numbers serves as the membership test: for example, rows A and B with group-by [A, C]
        // leave [A].
        Set<String> numbers = rows.stream().map(DataRangeRowDto::getFieldNumber).collect(Collectors.toSet());
        display.setGroupbyList(display.getGroupbyList().stream().filter(numbers::contains).collect(Collectors.toList()));
        display.setOrderbyList(display.getOrderbyList().stream().filter(numbers::contains).collect(Collectors.toList()));
        // Dropping the currency field also clears its members, so no members stay behind without
        // their field.
        if (display.getrTcDimNumber() != null && !numbers.contains(display.getrTcDimNumber())) {
            display.setrTcDimNumber(null);
            display.setrTcMemberNumberList(new ArrayList<>(1));
        }
        // The amount field is kept as the measure even though it is no range row. Any other
        // measure outside the rows is cleared, and checkBeforeSave then refuses the content until
        // a new measure is picked.
        if (display.getMeasure() != null && !numbers.contains(display.getMeasure())
                && !FacTabFieldDefEnum.FIELD_MONEY.getField().equals(display.getMeasure())) {
            display.setMeasure(null);
        }
        return display;
    }

    /** Refuses content without a model, range rows or measure, or with a negative top count. */
    public static void checkBeforeSave(EditInfoDto editInfo) {
        // The checks run in this order, and the first failure throws a KDBizException with a
        // localized message; nothing is changed.
        if (editInfo == null || editInfo.getBaseInfo() == null || !LongUtil.isvalidLong(editInfo.getBaseInfo().getEmrBizmodelId())) {
            throw new KDBizException(ResManager.loadKDString("请选择数据模型。", "EMR_Dataset_7", "epm-far-business"));
        }
        if (editInfo.getDataRangeRows() == null || editInfo.getDataRangeRows().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择数据范围。", "EMR_Dataset_8", "epm-far-business"));
        }
        DisplayInfoDto display = editInfo.getDisplayInfo();
        if (display == null || display.getMeasure() == null || display.getMeasure().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择度量。", "EMR_Dataset_9", "epm-far-business"));
        }
        // Zero is allowed and means all rows.
        if (display.getTop() < 0) {
            throw new KDBizException(ResManager.loadKDString("TOP值不能小于0。", "EMR_Dataset_10", "epm-far-business"));
        }
    }

    /** Saves the dataset (a new one when it has no id yet) with its content; its id. */
    public static Long save(String appId, EMRDatasetSaveInfo saveInfo) {
        // The dataset takes its name, number, model, catalog and id from saveInfo, and everything
        // else from the edit content.
        EditInfoDto editInfo = saveInfo.getEditInfoDto();
        if (editInfo == null) {
            throw new KDBizException(ResManager.loadKDString("数据集的详情信息不存在。", "EMR_Dataset_11", "epm-far-business"));
        }
        checkBeforeSave(editInfo);
        if (!LongUtil.isvalidLong(saveInfo.getDmModelId())) {
            // the list's base-info dialog of a saved dataset names no model: the dataset keeps its own
            saveInfo.setDmModelId(editInfo.getBaseInfo().getDmModelId());
        }
        // Name and number are both trimmed. A null name counts as empty and is refused, while a
        // null number is passed on as empty text.
        String name = saveInfo.getName() == null ? "" : saveInfo.getName().trim();
        if (name.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("名称不能为空。", "EMR_Dataset_12", "epm-far-business"));
        }
        boolean isNew = !LongUtil.isvalidLong(saveInfo.getDsId());
        String number = saveInfo.getNumber() == null ? "" : saveInfo.getNumber().trim();
        // Passes 0 for a new dataset and its own id otherwise, so the number check knows which
        // dataset is being saved.
        DatasetServiceHelper.checkDatasetNumber(number, saveInfo.getDmModelId(), isNew ? 0L : saveInfo.getDsId());
        BaseInfoAreaDto baseInfo = editInfo.getBaseInfo();
        DisplayInfoDto display = editInfo.getDisplayInfo();
        // Read only for its number; a missing EMR model saves a null source number without
        // failing.
        DynamicObject emrModel = EMRDataReader.getModel(baseInfo.getEmrModelId());
        DatasetDto dto = new DatasetDto();
        // addDataset receives a null id for a new dataset, while an edit keeps the existing id.
        dto.setId(isNew ? null : saveInfo.getDsId());
        dto.setNumber(number);
        dto.setName(name);
        dto.setDiscmodelId(saveInfo.getDmModelId());
        // Without a valid catalog, the dataset goes under the disclosure model's chapter catalog
        // root, obtained from DatasetCatalogHelper.
        dto.setCategoryId(LongUtil.isvalidLong(saveInfo.getCatelog()) ? saveInfo.getCatelog()
                : DatasetCatalogHelper.getAndCreateChapterCatalogRoot(saveInfo.getDmModelId()).getLong("id"));
        dto.setType(baseInfo.getType());
        dto.setDataSrcType(DataSrcTypeEnum.EMR_MODEL.getType());
        dto.setDataSrcId(baseInfo.getEmrModelId());
        dto.setDataSrcNumber(emrModel == null ? null : emrModel.getString("number"));
        dto.setEbDataset(String.valueOf(baseInfo.getEmrBizmodelId()));
        dto.setExpression(DatasetExpressionHelper.convertToExpression(editInfo.getDataRangeRows()));
        dto.setValue(display.getMeasure());
        dto.setDefValue(display.getDefvalue());
        // Empty group-by or order-by lists are saved as empty text, which split reads back as
        // empty lists.
        dto.setGroupBy(String.join(",", display.getGroupbyList()));
        dto.setOrderBy(String.join(",", display.getOrderbyList()));
        dto.setAsc(display.getOrderbyType());
        dto.setTop(display.getTop());
        dto.setDimNum(display.getrTcDimNumber());
        // Only the member numbers are stored; getModel resolves them back to members through the
        // currency dimension.
        dto.setMemberNum(display.getrTcMemberNumberList().stream().map(DimMemberInfo::getNumber).collect(Collectors.joining(",")));
        if (isNew) {
            DatasetServiceHelper.addDataset(dto, null);
        } else {
            DatasetServiceHelper.editDataset(dto, null);
        }
        // For a new dataset, the id is read back from the dto after addDataset.
        return dto.getId();
    }

    /** The non-blank parts of a comma-joined text. */
    private static List<String> split(String text) {
        // Trims each part and skips blank ones, and null gives an empty list; for example, " A,
        // ,B," gives [A, B].
        List<String> list = new ArrayList<>();
        for (String s : text == null ? new String[0] : text.split(",")) {
            if (!s.trim().isEmpty()) {
                list.add(s.trim());
            }
        }
        return list;
    }
}
