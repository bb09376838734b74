package kd.epm.epbs.business.spi.inet;

import kd.epm.epbs.business.spi.IConsumerService;

/** EPM base module replacement: a page plug-in that takes messages from the pages around it. */
public interface InetConsumerService extends IConsumerService {
}
