/*
 * Default messaging between form plugins. An implementer supplies its view, and sendMessage calls
 * the receiveMessage method on a target form through InteractivePageUtil, passing the context as
 * the only argument. The first result is returned when it is an EpbsOperationResult.
 */
package kd.epm.far.formplugin.faranalysis.bizmodelanalysis;

import kd.bos.form.IFormView;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.CommandParam;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.page.dispatcher.CustomEventDispatcher;
import kd.epm.epbs.common.util.EpbsOperationResult;

public interface FarInetPluginProviderService<T, K> {

    IFormView getView();


    //发送消息
    default EpbsOperationResult<K> sendMessage(String targetFormId, IContext context) {
        CommandParam commandParam = createCommandParam(targetFormId, context);
        InteractivePageUtil.invoke(getView(), commandParam);
        // An empty result list, or a first result of another type, gives a failed result with the
        // text "not found method!".
        if (!commandParam.getResult().isEmpty() && commandParam.getResult().get(0) instanceof EpbsOperationResult) {
            return (EpbsOperationResult<K>) commandParam.getResult().get(0);
        }
        return new EpbsOperationResult<>(false, "not found method!");
    }


    default CommandParam createCommandParam(String targetFormId, IContext context) {
        // The command uses the current view's entity id as its source and carries a
        // CustomEventDispatcher.
        CommandParam cmdParam = new CommandParam(getView().getEntityId(), targetFormId, "receiveMessage", new Object[]{context});
        cmdParam.setDispatcher(new CustomEventDispatcher());
        return cmdParam;
    }

    default EpbsOperationResult<K> sendMessage(IContext<T> context) {
        // The one-argument form sends with an empty target form id.
        return sendMessage("", context);
    }
}
