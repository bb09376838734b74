package kd.epm.epbs.business.spi;

import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

/** EPM base module replacement: a page plug-in that takes the messages other pages send it. */
public interface IConsumerService {
    EpbsOperationResult receiveMessage(IContext context);

    /** A custom event of the page; messages come to receiveMessage directly in the stand-in, so it has none to take. */
    default void customEvent(kd.bos.form.events.CustomEventArgs evt) {
    }
}
