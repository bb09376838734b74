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
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.TextEditElement;

/**
 * EPM base module replacement: a plug-in whose form gets controls at run time, in areas (containers)
 * of the form. The areas are kept in the page cache; their elements join the form's entity type
 * (getDynamicEntityType, updateDynamicPage) and give the form their controls (getDynamicControl),
 * which each request binds (dynamicInit). A page (Page, also in the page cache) adds entry columns.
 */
public interface DynamicPage {
    String DYNAMIC_AREAS = "epbs_dynamic_areas";

    IFormView getView();

    String DYNAMIC_PAGE = "epbs_dynamic_page";

    default AbstractFormPlugin getPlugin() {
        return (AbstractFormPlugin) this;
    }

    default Page getPage(IFormView view) {
        String page = view.getPageCache().get(DYNAMIC_PAGE);
        return page == null ? null : SerializationUtils.deserialize(Base64.getDecoder().decode(page));
    }

    default void setPage(IFormView view, Page page) {
        view.getPageCache().put(DYNAMIC_PAGE, Base64.getEncoder().encodeToString(SerializationUtils.serialize(page)));
    }

    /** A new element of a class (with a constructor taking the sign), captioned by name. */
    default Element getDynamicElememt(String name, String sign, String entity, Class<? extends Element> type, Boolean mustInput) {
        try {
            Element element = type.getConstructor(String.class).newInstance(sign);
            if (element instanceof TextEditElement) {
                ((TextEditElement) element).setName(name);
            }
            return element;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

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
            Page page = getPage(getView());
            if (page != null) {
                page.getEntries().forEach(entry -> entry.addTo(copy.getProperties()));
            }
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
