// Stand-in for the Kingdee Cosmic platform (kd.bos): the view of a form: its controls, operations, notifications,
// messages and the pages and forms it opens.
package kd.bos.form;

public interface IFormView {
    Object getControl(String key);

    void invokeOperation(String operationKey);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void openUrl(String url);

    void showForm(FormShowParameter parameter);
}
