/*
 * Fluent holder for what goes into operation log records. The build methods set fields and return
 * this so that calls chain, and AnalysisOpLogHelper reads the values back through the getters.
 * formatParams feeds a single record and batchFormatParams feeds one record per array. The two
 * lists are independent; which one is used depends on the helper method called.
 */
package kd.epm.far.common.common.log.oplog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.IFormView;

/**
 * One operation log entry, or several of the same operation (one set of format parameters each).
 */
public class AnalysisOpLogParam {

    private OperationCategory opCategory;
    private OperationName opName;
    private OperationResult opResult;
    private String formNumber;
    private String appId;
    /**
     * Replaced by buildFormatParams and extended by appendFormatParams.
     */
    private final List<Object> formatParams = new ArrayList<>();
    /**
     * Each array becomes one record in a batch write.
     */
    private final List<Object[]> batchFormatParams;

    public AnalysisOpLogParam() {
        this(1);
    }

    public AnalysisOpLogParam(int capacity) {
        // Only the starting capacity; the list still grows past it.
        this.batchFormatParams = new ArrayList<>(capacity);
    }

    public AnalysisOpLogParam buildOpCategory(OperationCategory category) {
        this.opCategory = category;
        return this;
    }

    public AnalysisOpLogParam buildOpName(OperationName name) {
        this.opName = name;
        return this;
    }

    public AnalysisOpLogParam buildOpResult(OperationResult result) {
        this.opResult = result;
        return this;
    }

    public AnalysisOpLogParam buildFormNumber(String formNumber) {
        this.formNumber = formNumber;
        return this;
    }

    public AnalysisOpLogParam buildAppId(IFormView view) {
        // Reads the app from the view's show parameter at call time; a later change to the view
        // does not update it.
        this.appId = view.getFormShowParameter().getAppId();
        return this;
    }

    public AnalysisOpLogParam buildAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public AnalysisOpLogParam buildFormatParams(Object... params) {
        // Clears first, so calling it twice keeps only the second set. appendFormatParams adds
        // instead.
        formatParams.clear();
        formatParams.addAll(Arrays.asList(params));
        return this;
    }

    public AnalysisOpLogParam appendFormatParams(Object... params) {
        // A null array is ignored here and leaves the list unchanged.
        if (params != null) {
            formatParams.addAll(Arrays.asList(params));
        }
        return this;
    }

    public AnalysisOpLogParam buildBatchFormatParams(Object[] params) {
        // Adds the array itself, not its elements, as one batch entry. Later changes to that array
        // show up in the record.
        batchFormatParams.add(params);
        return this;
    }

    /** The parameters of each entry of a batch: one entry per array. */
    public AnalysisOpLogParam buildFormatParamsList(List<Object[]> paramsList) {
        // The arrays are appended after any already added, in list order.
        batchFormatParams.addAll(paramsList);
        return this;
    }

    public OperationCategory getOpCategory() {
        return opCategory;
    }

    public OperationName getOpName() {
        return opName;
    }

    public OperationResult getOpResult() {
        return opResult;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public String getAppId() {
        return appId;
    }

    public List<Object> getFormatParams() {
        // Returns the live list, not a copy, so changes made through it alter what is logged.
        return formatParams;
    }

    public List<Object[]> getBatchFormatParams() {
        return batchFormatParams;
    }
}
