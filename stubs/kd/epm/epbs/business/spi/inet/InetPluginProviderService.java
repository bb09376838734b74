package kd.epm.epbs.business.spi.inet;

import kd.epm.epbs.business.spi.IPluginProviderService;

/** EPM base module replacement: a page plug-in that sends messages to the pages around it. */
public interface InetPluginProviderService extends IPluginProviderService {
}
