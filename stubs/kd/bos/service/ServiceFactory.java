package kd.bos.service;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.host.Meta;
import kd.bos.mservice.svc.attach.IAttachmentFieldModelProxy;

/** Host stand-in: the platform's services by interface; the stand-in has the attachment-field service. */
public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type != IAttachmentFieldModelProxy.class) {
            throw new IllegalArgumentException("no service " + type.getName());
        }
        return (T) new IAttachmentFieldModelProxy() {
            public boolean checkIfHasAttProp(String formId) {
                Meta meta = Meta.get(formId);
                return meta != null && meta.section("fields").values().stream()
                        .anyMatch(f -> "attachment".equals(((com.alibaba.fastjson.JSONObject) f).getString("type")));
            }

            public void removeTempAttachments(String pageId) {
                IFormView view = Host.findView(pageId);
                if (view != null) {
                    for (IDataEntityProperty p : view.getModel().getDataEntityType().getProperties()) {
                        if (p instanceof DynamicProperty && "attachment".equals(((DynamicProperty) p).getType())) {
                            view.getModel().getDataEntity().set(p.getName(), null);
                        }
                    }
                }
            }
        };
    }
}
