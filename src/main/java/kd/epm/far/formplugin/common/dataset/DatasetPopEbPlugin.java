package kd.epm.far.formplugin.common.dataset;

/**
 * 数据集编辑弹窗（EB 数据来源）：编辑、预览和保存都由基类完成，基类按本类区分 EB 的数据集参数。
 */
public class DatasetPopEbPlugin extends AbsDatasetPopEditPlugin {
}
