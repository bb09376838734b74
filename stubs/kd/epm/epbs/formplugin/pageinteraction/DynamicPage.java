package kd.epm.epbs.formplugin.pageinteraction;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.OnGetControlArgs;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Element;

/**
 * EPM base module replacement: a plug-in whose form gets controls at run time, in areas (containers)
 * of the form. The areas are kept in the page cache; their elements join the form's entity type
 * (getDynamicEntityType, updateDynamicPage) and give the form their controls (getDynamicControl),
 * which each request binds (dynamicInit).
 */
public interface DynamicPage {
    String DYNAMIC_AREAS = "epbs_dynamic_areas";

    IFormView getView();

    default List<Area> getDynamicAreas() {
        String areas = getView().getPageCache().get(DYNAMIC_AREAS);
        return areas == null ? new ArrayList<>() : SerializationUtils.deserialize(Base64.getDecoder().decode(areas));
    }

    /** Puts the areas on the page, each in place of the area of the same key. */
    default void updateDynamicPage(List<Area> areas) {
        List<Area> all = getDynamicAreas();
        for (Area area : areas) {
            all.removeIf(a -> a.getKey().equals(area.getKey()));
            all.add(area);
        }
        getView().getPageCache().put(DYNAMIC_AREAS, Base64.getEncoder().encodeToString(SerializationUtils.serialize(new ArrayList<>(all))));
        addDynamicProperties(getView().getModel().getDataEntityType());
    }

    default void dynamicInit() {
        for (Area area : getDynamicAreas()) {
            area.getElements().forEach(e -> getView().getControl(e.getSign()));
        }
    }

    default void getDynamicEntityType(GetEntityTypeEventArgs e) {
        try {
            MainEntityType copy = (MainEntityType) e.getOriginalEntityType().clone();
            addDynamicProperties(copy);
            e.setNewEntityType(copy);
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    default void getDynamicControl(OnGetControlArgs e) {
        for (Area area : getDynamicAreas()) {
            for (Element element : area.getElements()) {
                if (element.getSign().equalsIgnoreCase(e.getKey())) {
                    e.setControl(element.createControl());
                }
            }
        }
    }

    default void addDynamicProperties(DynamicObjectType type) {
        for (Area area : getDynamicAreas()) {
            for (Element element : area.getElements()) {
                if (type.getProperty(element.getSign()) == null) {
                    type.addProperty(element.createProperty());
                }
            }
        }
    }
}
