/*
 * Save operation plugin whose transaction hook only delegates to the base class, so saving keeps
 * the platform's default behaviour.
 */
package kd.epm.far.formplugin.common.dataset;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * @Desc: 数据集分组保存操作插件
 */
public class DatasetCSVSaveOperatePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }
}
