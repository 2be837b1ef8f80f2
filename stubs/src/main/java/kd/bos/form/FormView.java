// Stand-in for the Kingdee Cosmic platform (kd.bos): a plain form view that keeps its controls, the operations
// invoked ("refresh" refreshes its report lists), the notifications and messages shown and the urls and forms opened.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.report.ReportList;

public class FormView implements IFormView {
    private final Map<String, Object> controls = new HashMap<>();
    private final List<String> operations = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();
    private final List<FormShowParameter> forms = new ArrayList<>();

    public FormView addControl(String key, Object control) {
        controls.put(key, control);
        return this;
    }

    @Override
    public Object getControl(String key) {
        return controls.get(key);
    }

    @Override
    public void invokeOperation(String operationKey) {
        operations.add(operationKey);
        if ("refresh".equals(operationKey)) {
            controls.values().stream().filter(ReportList.class::isInstance).forEach(c -> ((ReportList) c).refresh());
        }
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip:" + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success:" + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error:" + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(message + "\n" + detail);
    }

    @Override
    public void openUrl(String url) {
        urls.add(url);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        forms.add(parameter);
    }

    public List<String> getOperations() {
        return operations;
    }

    /** The notifications shown, each as kind:text (tip, success, error). */
    public List<String> getNotifications() {
        return notifications;
    }

    /** The message boxes shown, each as title, a line break and the detail. */
    public List<String> getMessages() {
        return messages;
    }

    public List<String> getUrls() {
        return urls;
    }

    public List<FormShowParameter> getForms() {
        return forms;
    }
}
