package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * Host stand-in: the base of an operation plug-in, named by an operation's "plugins" in the form's
 * metadata; kd.bos.host.Host calls it as the operation runs on the store, in the platform's order:
 * onPreparePropertys, onAddValidators (the validators run), beforeExecuteOperationTransaction,
 * beginOperationTransaction, (the store), endOperationTransaction, afterExecuteOperationTransaction.
 */
public abstract class AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    /** The operation's transaction starts, before the data entities are stored. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
