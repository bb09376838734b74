/*
 * Shared steps for dataset edit forms. It checks that dimension members are set, then runs
 * DatasetCheckUtil validation. It also checks that a whole-table template belongs to the data
 * source, then adds or edits the dataset through DatasetServiceHelper with the form's model.
 */
package kd.epm.far.formplugin.common.dataset;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetCheckUtil;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

/**
 * 数据集编辑表单基类：校验并新增或修改数据集。
 */
public class CommonDatasetEdit extends AbstractBaseDMFormPlugin {

    /**
     * @param checkExtend 是否校验拓展模型的维度
     * @param memberNumSet 维度设了成员时为 true（未设维度也为 true）
     */
    protected void validDto(DatasetDto dto, boolean checkExtend, boolean memberNumSet) {
        // The member check runs first, so a missing member is reported before any DatasetCheckUtil
        // error.
        if (!memberNumSet) {
            throw new KDBizException(ResManager.loadKDString("请选择维度成员。", "CommonDatasetEdit_0", "epm-far-formplugin"));
        }
        DatasetCheckUtil.valid(dto, checkExtend);
    }

    /**
     * 整表模板须是数据来源体系的启用模板。
     */
    protected void checkSameApp(DatasetDto dto) {
        // The templates of the data source come back keyed by template id, and a missing key is
        // rejected.
        if (!BCMMsServiceHelper.getTemplate(dto.getDataSrcId()).containsKey(dto.getTemplateId())) {
            throw new KDBizException(ResManager.loadKDString("所选模板不属于数据来源体系。", "CommonDatasetEdit_1", "epm-far-formplugin"));
        }
    }

    protected void editDataset(DatasetDto dto) {
        // This and initDataset don't validate anything; only validDto and checkSameApp do.
        DatasetServiceHelper.editDataset(dto, this.getModel());
    }

    protected void initDataset(DatasetDto dto) {
        DatasetServiceHelper.addDataset(dto, this.getModel());
    }
}
