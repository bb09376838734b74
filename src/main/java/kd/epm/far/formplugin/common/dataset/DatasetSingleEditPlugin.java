/*
 * Before the form opens, turns the open parameters of the list or the designer into a serialized
 * DatasetDto; on closing, it finds the saved dataset by model and number and returns its id.
 * preOpenForm builds the dto from the stored dataset when dataset_id is valid, and otherwise from
 * the type, model, category and chapter parameters. It then marks the page cache, and beforeClosed
 * acts only when that mark is present.
 */
package kd.epm.far.formplugin.common.dataset;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DatasetStyleEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;
import kd.epm.far.formplugin.common.util.DataSetDisplayUtil;

/**
 * 向导式数据集编辑（fidm_dataset_single_edit）：数据集列表新增（参数 dmmodelid、type、categoryid）或设计器新增章节数据集（参数 chapterId）、编辑或复制（参数 dataset_id、isCopy）
 * 单值、多行数据集时，把参数转成弹出编辑插件（AbsDatasetPopEditPlugin 系列）要的数据集 datasetDto（保存、带权限分类）；
 * 保存后关闭时把数据集id返回给列表。
 */
public class DatasetSingleEditPlugin extends AbstractBaseFormPlugin {

    /**
     * Page cache key marking that preOpenForm built the dto; openers that pass their own
     * datasetDto never set it, so nothing is returned to them on close.
     */
    private static final String FROM_LIST = "fromlist";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter param = this.getView().getFormShowParameter();
        // 其他入口（如数据分析）自带 datasetDto
        if (e.isCancel() || param.getCustomParam("datasetDto") != null) {
            return;
        }
        Long datasetId = LongUtil.toLong(param.getCustomParam("dataset_id"));
        DatasetDto dto;
        if (LongUtil.isValidLong(datasetId)) {
            dto = DatasetUtil.getSingleDataSetDto(datasetId);
            dto.setNameStr(dto.getName());
            if (Boolean.TRUE.equals(param.getCustomParam("isCopy"))) {
                // 复制按新增保存
                dto.setId(null);
                param.setStatus(OperationStatus.ADDNEW);
            }
        } else {
            Long modelId = LongUtil.toLong(param.getCustomParam("dmmodelid"));
            dto = new DatasetDto();
            dto.setType((String) param.getCustomParam("type"));
            dto.setDiscmodelId(modelId);
            dto.setCategoryId(LongUtil.toLong(param.getCustomParam("categoryid")));
            dto.setChapterId(LongUtil.toLong(param.getCustomParam("chapterId")));
            // A valid chapterId makes the scope "2"; without one the scope is "1".
            dto.setScope(LongUtil.isValidLong(dto.getChapterId()) ? "2" : "1");
            // The data source is the model itself, with the source type looked up from the model
            // id.
            dto.setDataSrcType(DataSetDisplayUtil.getSrcType(modelId));
            dto.setDataSrcId(modelId);
        }
        dto.setStyle(DatasetStyleEnum.GUIDE.getType());
        dto.setSave(true);
        param.setCustomParam("datasetDto", SerializationUtils.toJsonString(dto));
        param.setCustomParam("needPermClass", true);
        this.getPageCache().put(FROM_LIST, "true");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (this.getPageCache().get(FROM_LIST) == null) {
            return;
        }
        // The saved dataset is found again through dmmodelid and the form's number field; when no
        // record matches, the parent gets no data.
        DynamicObject dataset = QueryServiceHelper.queryOne("fidm_dataset", "id", new QFilter[]{
                new QFilter("discmodel", "=", LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("dmmodelid"))),
                new QFilter("number", "=", this.getModel().getValue("number"))});
        if (dataset != null) {
            this.getView().returnDataToParent(dataset.getString("id"));
        }
    }
}
