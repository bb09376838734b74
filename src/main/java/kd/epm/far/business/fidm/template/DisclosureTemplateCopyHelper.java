/*
 * Duplicates a template under a new number and name, together with the chapters that belong to the
 * template but to no report. The template copy is saved first, and its key is then written into
 * each copied chapter, which is saved in one batch. copyObject does the value copy for both the
 * template and its chapters: plain properties are set directly, entry collections get new rows
 * filled recursively, and id is never carried over.
 */
package kd.epm.far.business.fidm.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Copies a template with its entries and chapters under a new number and name.
 */
public class DisclosureTemplateCopyHelper {

    /**
     * Returns the new template's id. Chapters of the source that belong to a report (report other
     * than 0) are left out.
     */
    public static Long copyTempalte(DynamicObject template, String newNumber, String newName) {
        String entity = template.getDataEntityType().getName();
        DynamicObject copy = copyObject(template, BusinessDataServiceHelper.newDynamicObject(entity));
        copy.set("number", newNumber);
        copy.set("name", newName);
        // The template copy is saved before its chapters are built, because each copied chapter
        // reads copy.getPkValue() to link to it.
        SaveServiceHelper.save(new DynamicObject[]{copy});
        // Only ids are loaded here; each chapter is then loaded whole inside the loop, so
        // copyObject also sees its entry rows.
        DynamicObject[] chapters = BusinessDataServiceHelper.load("fidm_chapter", "id",
                new QFilter[]{new QFilter("template", "=", template.getPkValue()), new QFilter("report", "=", 0L)});
        DynamicObject[] copies = new DynamicObject[chapters.length];
        for (int i = 0; i < chapters.length; i++) {
            DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapters[i].getPkValue(), "fidm_chapter");
            copies[i] = copyObject(chapter, BusinessDataServiceHelper.newDynamicObject("fidm_chapter"));
            // Replaces the source template reference that copyObject carried over, so the copied
            // chapter hangs under the new template.
            copies[i].set("template", copy.getPkValue());
        }
        SaveServiceHelper.save(copies);
        return copy.getLong("id");
    }

    /** The values of the source in the target, entry rows copied (not the id). */
    private static DynamicObject copyObject(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            // Skipped at every level, including entry rows reached through recursion, so each new
            // object and row gets its own id.
            if ("id".equals(name)) {
                continue;
            }
            // A property with an entry type is a row collection: each source row becomes a new row
            // added to the target's collection and is filled by the same method.
            if (property instanceof DynamicProperty && ((DynamicProperty) property).getEntryType() != null) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    copyObject(row, rows.addNew());
                }
            } else {
                // Every other property, references included, is set to the same value the source
                // holds.
                target.set(name, source.get(name));
            }
        }
        return target;
    }
}
