package kd.epm.epbs.business.spi;

import kd.bos.form.IFormView;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;

/** EPM base module replacement: a page plug-in that sends messages to the pages of a form. */
public interface IPluginProviderService {
    IFormView getView();

    default EpbsOperationResult sendMessage(String targetFormId, IContext context) {
        return InteractivePageUtil.sendMessage(getView(), targetFormId, context);
    }

    /** A message to the page that opened this one; when it takes no messages, to the pages embedded in this one. */
    default EpbsOperationResult sendMessage(IContext context) {
        EpbsOperationResult result = sendMessage("", context);
        for (kd.bos.mvc.form.FormView child : ((kd.bos.mvc.form.FormView) getView()).getChildren().values()) {
            if (!result.isSuccess() && !child.isClosed() && child.getPlugins().stream().anyMatch(p -> p instanceof IConsumerService)) {
                result = sendMessage(child.getEntityId(), context);
            }
        }
        return result;
    }
}
