// Stand-in for the host platform's IFormView: an open form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    IFormView getParentView();

    FormShowParameter getFormShowParameter();

    void showMessage(String message);

    void showTipNotification(String message);

    void showTipNotification(String message, int duration);

    void showSuccessNotification(String message, int duration);

    void updateView(String key);

    void updateView(String key, int row);

    void download(String url);

    String getPageId();

    String getEntityId();

    Control getControl(String key);

    IPageCache getPageCache();

    Object invokeOperation(String operationKey);

    Object getService(Class<?> serviceType);
}
