package kd.epm.far.business.fidm.perm;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.fidm.base.dto.DisclosureTreeDto;

/**
 * The signed-in user's permission on reports (fidm_report) and their chapters, and the tree of
 * catalogs and templates the report lists show.
 */
public class PermClassReportHelper {

    /** The permission on a report; none when it does not exist (any more). */
    public static String getReportPerm(Long reportId) {
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "id,model",
                new QFilter[]{new QFilter("id", "=", reportId)});
        if (report == null) {
            return PermClassBaseHelper.NO_PERM;
        }
        return getReportPermMap(report.getLong("model"), Collections.singletonList(reportId)).get(reportId);
    }

    public static Map<Long, String> getReportPermMap(Long dmModelId, List<Long> reportIds) {
        return PermClassBaseHelper.getPermMap("fidm_report", dmModelId, reportIds);
    }

    /** The permission on each chapter of the report, in chapter order: that of its template chapter. */
    public static Map<Long, String> getChapterPermMapByReport(Long dmModelId, Long reportId) {
        List<DynamicObject> chapters = QueryServiceHelper.query("fidm_chapter", "id,tmplchapter",
                new QFilter[]{new QFilter("report", "=", reportId)}, "sequence");
        Map<Long, String> tmplPerm = PermClassBaseHelper.getPermMap("fidm_chapter", dmModelId,
                chapters.stream().map(row -> row.getLong("tmplchapter")).collect(Collectors.toList()));
        Map<Long, String> result = new java.util.LinkedHashMap<>(chapters.size());
        for (DynamicObject chapter : chapters) {
            result.put(chapter.getLong("id"), tmplPerm.get(chapter.getLong("tmplchapter")));
        }
        return result;
    }

    /**
     * The template catalogs the user may see with their templates under them (type "template"),
     * only the given templates when there are some.
     */
    public static List<DisclosureTreeDto> getReportTreeList(Long dmModelId, String catalogType, List<Long> limitTemplateIds) {
        List<DisclosureTreeDto> list = PermClassTemplateHelper.getTemplateCatalogList(dmModelId, catalogType);
        List<DynamicObject> templates = QueryServiceHelper.query("fidm_template", "id,number,name,templatecatalog",
                new QFilter[]{new QFilter("model", "=", dmModelId)}, "sequence");
        Map<Long, String> permMap = PermClassTemplateHelper.getTemplatePermMap(dmModelId,
                templates.stream().map(row -> row.getLong("id")).collect(Collectors.toList()));
        List<String> catalogIds = list.stream().map(DisclosureTreeDto::getId).collect(Collectors.toList());
        for (DynamicObject template : templates) {
            long id = template.getLong("id");
            String perm = permMap.get(id);
            String catalogId = String.valueOf(template.getLong("templatecatalog"));
            if (PermClassBaseHelper.isNoPerm(perm) || !catalogIds.contains(catalogId)
                    || (limitTemplateIds != null && !limitTemplateIds.isEmpty() && !limitTemplateIds.contains(id))) {
                continue;
            }
            DisclosureTreeDto dto = new DisclosureTreeDto();
            dto.setId(String.valueOf(id));
            dto.setParentId(catalogId);
            dto.setNumber(template.getString("number"));
            dto.setName(template.getString("name"));
            dto.setType("template");
            dto.setPermClassType(perm);
            list.add(dto);
        }
        return list;
    }
}
