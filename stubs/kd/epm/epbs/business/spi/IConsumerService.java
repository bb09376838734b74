package kd.epm.epbs.business.spi;

import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

/** EPM base module replacement: a page plug-in that takes the messages other pages send it. */
public interface IConsumerService {
    EpbsOperationResult receiveMessage(IContext context);
}
