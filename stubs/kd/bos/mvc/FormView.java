// Part of the host stand-in: an open form (a view with its model over one data entity). It keeps
// what the code asked it to show (messages, notifications, downloads) for reading back.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.IFormController;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
    private final String pageId = UUID.randomUUID().toString();
    private final FormShowParameter formShowParameter;
    private final FormDataModel model;
    private final IFormView parentView;
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();

    /** Opens a form over its data entity, as a child of parentView (or null). */
    public FormView(FormShowParameter formShowParameter, DynamicObject dataEntity, IFormView parentView) {
        this.formShowParameter = formShowParameter;
        this.model = new FormDataModel(dataEntity);
        this.parentView = parentView;
        SessionManager.getCurrent().addView(this);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /**
     * Only records the text for getMessages; the platform shows it to the user.
     */
    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showTipNotification(String message, int duration) {
        messages.add(message);
    }

    @Override
    public void showSuccessNotification(String message, int duration) {
        messages.add(message);
    }

    /**
     * Does nothing here; the platform sends the field's current value to the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    /**
     * Any key gives an EntryGrid here, one kept per key; the platform gives the control that the
     * form's layout defines.
     */
    @Override
    public Control getControl(String key) {
        return controls.computeIfAbsent(key, EntryGrid::new);
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    /**
     * Only save runs here, saving the whole data entity; the platform runs whatever operation the
     * form defines and returns its result.
     */
    @Override
    public Object invokeOperation(String operationKey) {
        if (!"save".equals(operationKey)) {
            throw new UnsupportedOperationException(operationKey);
        }
        SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
        return Boolean.TRUE;
    }

    @Override
    public Object getService(Class<?> serviceType) {
        if (serviceType != IFormController.class) {
            throw new UnsupportedOperationException(serviceType.getName());
        }
        return (IFormController) () -> {
        };
    }

    /** The messages and notifications shown so far, for reading back. */
    public List<String> getMessages() {
        return messages;
    }

    /** The URLs the form was asked to download, for reading back. */
    public List<String> getDownloads() {
        return downloads;
    }
}
