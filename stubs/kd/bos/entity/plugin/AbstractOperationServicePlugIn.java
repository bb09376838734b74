package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * Host stand-in: the base of an operation plug-in, named by an operation's "plugins" in the form's
 * metadata; kd.bos.host.Host calls it as the operation runs on the store.
 */
public abstract class AbstractOperationServicePlugIn {

    /** The operation's transaction starts, before the data entities are stored. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
