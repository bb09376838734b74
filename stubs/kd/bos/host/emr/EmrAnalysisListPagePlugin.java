/*
 * Approves every action by echoing the op key and data back unchanged.
 */
package kd.bos.host.emr;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * Stand-in for the EMR app's pages that hold the analysis lists (forms emr_modelanalysis_list and
 * emr_themeanalysis_list). The embedded list asks the page about each action (op key "itemClick" or
 * "click" with the "sign" of the button, or "modelChange"); the page approves it: it answers with the
 * op key as op code and the data it was sent, so the list runs the action it asked for.
 */
public class EmrAnalysisListPagePlugin extends AbstractFormPlugin implements IConsumerService {

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public EpbsOperationResult receiveMessage(IContext context) {
        EpbsOperationResult result = new EpbsOperationResult();
        result.setOpCode(context.getOpKey());
        result.setData(context.getData());
        return result;
    }
}
