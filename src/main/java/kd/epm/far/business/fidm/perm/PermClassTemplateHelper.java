/*
 * Each method queries the ids it needs and passes them to PermClassBaseHelper.getPermMap, which
 * gives write to any id found in neither the no-permission nor the read group.
 * getTemplateCatalogList turns the visible catalogs into tree nodes through toDto, and
 * PermClassReportHelper builds the report tree on top of that list.
 */
package kd.epm.far.business.fidm.perm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.fidm.base.dto.DisclosureTreeDto;

/**
 * The signed-in user's permission on templates (fidm_template), their chapters (fidm_chapter)
 * and the template catalogs (fidm_tmplcatalog).
 */
public class PermClassTemplateHelper {

    /** The permission on a template; none when it does not exist (any more). */
    public static String getTemplatePerm(Long templateId) {
        DynamicObject template = QueryServiceHelper.queryOne("fidm_template", "id,model",
                new QFilter[]{new QFilter("id", "=", templateId)});
        // A template that no longer exists gets no permission, and no lookup is made with a
        // missing model.
        if (template == null) {
            return PermClassBaseHelper.NO_PERM;
        }
        // The model comes from the template row, so callers pass only the id; getPermMap puts one
        // entry per id, so the key is always present.
        return getTemplatePermMap(template.getLong("model"), Collections.singletonList(templateId)).get(templateId);
    }

    public static Map<Long, String> getTemplatePermMap(Long dmModelId, List<Long> templateIds) {
        return PermClassBaseHelper.getPermMap("fidm_template", dmModelId, templateIds);
    }

    /** The permission on each chapter of the template, in chapter order. */
    public static Map<Long, String> getChapterPermMap(Long dmModelId, Long templateId) {
        // report = 0 keeps only the template's own chapters, not the copies that belong to
        // reports; the sequence order survives because getPermMap returns a linked map in id
        // order.
        List<Long> chapterIds = QueryServiceHelper.query("fidm_chapter", "id",
                new QFilter[]{new QFilter("template", "=", templateId), new QFilter("report", "=", 0L)}, "sequence")
                .stream().map(row -> row.getLong("id")).collect(Collectors.toList());
        return PermClassBaseHelper.getPermMap("fidm_chapter", dmModelId, chapterIds);
    }

    /** The catalogs of the type in the model that the user may see, the root first, by sequence. */
    public static List<DisclosureTreeDto> getTemplateCatalogList(Long dmModelId, String catalogType) {
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query("fidm_tmplcatalog", "id,number,name,parent",
                new QFilter[]{new QFilter("model", "=", dmModelId), new QFilter("catalogtype", "=", catalogType)}, "sequence"));
        Map<Long, String> permMap = PermClassBaseHelper.getPermMap("fidm_tmplcatalog", dmModelId,
                rows.stream().map(row -> row.getLong("id")).collect(Collectors.toList()));
        List<DisclosureTreeDto> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            String perm = permMap.get(row.getLong("id"));
            // Only the catalog's own permission is checked; a child of a hidden catalog stays in
            // the list when its own code allows it.
            if (!PermClassBaseHelper.isNoPerm(perm)) {
                list.add(toDto(row, perm));
            }
        }
        return list;
    }

    /**
     * A parent of 0 marks a root catalog and becomes an empty parentId, so roots have no parent
     * node in the tree.
     */
    static DisclosureTreeDto toDto(DynamicObject catalog, String perm) {
        DisclosureTreeDto dto = new DisclosureTreeDto();
        // Ids are kept as strings; PermClassReportHelper matches each template's catalog id
        // against these strings before it adds the template.
        dto.setId(catalog.getString("id"));
        long parent = catalog.getLong("parent");
        dto.setParentId(parent == 0L ? "" : String.valueOf(parent));
        dto.setNumber(catalog.getString("number"));
        dto.setName(catalog.getString("name"));
        dto.setType("catalog");
        dto.setPermClassType(perm);
        return dto;
    }
}
