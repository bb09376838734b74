package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/** Host stand-in: an open form as its plug-ins see it. */
public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    String getPageId();

    String getEntityId();

    IFormView getParentView();

    IFormView getMainView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener listener);

    void setEnable(Boolean enable, String... keys);

    /** Enables or locks fields of one entry row. */
    void setEnable(Boolean enable, int row, String... keys);

    /** A confirm box whose buttons are named by the answers' numbers (MessageBoxResult.getValue). */
    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener listener, java.util.Map<Integer, String> buttonNames);

    /** Opens a URL in the browser (a download). */
    void openUrl(String url);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    void close();

    void returnDataToParent(Object data);

    void setReturnData(Object data);

    OperationResult invokeOperation(String operateKey);

    <T> T getService(Class<T> type);

    /** Brings the form to the front: its tab becomes the current one. */
    void activate();

    /** Sends what another view changed to the browser along with this view's answer. */
    void sendFormAction(IFormView view);

    /** A notification shown for some milliseconds. */
    void showTipNotification(String message, int millis);

    /** A message box; closing it (the user's answer) reaches the listener's plug-in, as a confirm does. */
    void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener);

    void showMessage(String title, String message, MessageTypes type);

    /** What the view has still to send to the browser (its actions). */
    java.util.List<Object> getActionResult();

    /** Declares controls whose browser events reach the plug-ins' customEvent. */
    void addCustomControls(String... keys);
}
