/*
 * Sets the layout of dynamic page fields by where they are shown, and adds dimension member fields
 * to an area. addBaseEditElement resolves the dimension from the given map and builds a single- or
 * multi-member field. It also records in the page cache which field key belongs to which short
 * number, so later steps can map a field back to its dimension.
 */
package kd.epm.far.business.common.helper;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.epm.far.business.common.control.Area;
import kd.epm.far.business.common.control.BaseEditElement;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.control.MultiBaseEditElement;
import kd.epm.far.business.common.control.TextEditElement;
import kd.epm.far.common.common.util.ObjectSerialUtil;

/**
 * Lays out the elements of dynamic pages.
 */
public class ElementHelper {

    /** A member field of a preview, at its place among the preview's fields. */
    public static void buildF7StyleForPreview(BaseEditElement element, int index) {
        // The index is the field's place on the page; the list, f7, pivot and input helpers below
        // always pass 0.
        element.setLayout("preview", index);
    }

    /** A member field of a generate (filter) form, at its place among the form's fields. */
    public static void buildF7StyleForGenrate(Element element, int index) {
        element.setLayout("generate", index);
    }

    /** A single-member field of a list's filter bar. */
    public static void buildF7StyleList(BaseEditElement element) {
        element.setLayout("list", 0);
    }

    /** A multi-member (text) field of a list's filter bar. */
    public static void buildF7StyleListForMutil(TextEditElement element) {
        element.setLayout("list-multi", 0);
    }

    /** A member field of a template's parameter area. */
    public static void buildF7Style(BaseEditElement element) {
        element.setLayout("f7", 0);
    }

    /** A member field (one or several members) of a pivot's filter panel. */
    public static void buildPivotF7Style(Element element) {
        element.setLayout("pivot", 0);
    }

    /** A text field of a pivot's filter panel: its caption and sign. */
    public static TextEditElement createPivotTextEditElement(String name, String sign) {
        // Built with no member model because it takes text, then laid out for the pivot panel.
        TextEditElement element = new TextEditElement(name, sign, null);
        element.setLayout("pivot", 0);
        return element;
    }

    /** A text field of a dynamic page: its caption and sign. */
    public static TextEditElement createTextEditElement(String name, String sign) {
        return new TextEditElement(name, sign, null);
    }

    /** A member field that also takes typed text; required when mustInput. */
    public static void buildF7StyleWithInput(Element element, boolean mustInput) {
        element.setMustInput(mustInput);
        element.setLayout("input", 0);
    }

    /**
     * Adds to the area the member field of a dimension (by its short number in allDimMap: name,
     * number, membermodel): one member when isCur, several otherwise; the field's key is the
     * dimension number (lower case). The page cache keeps under cacheKey the fields added so far
     * (key to short number).
     */
    public static Element addBaseEditElement(Area area, String shortNumber, boolean isCur, Map<String, Map<String, String>> allDimMap,
                                             IPageCache cache, String cacheKey) {
        // Delegates with no viewFrom, so the field keeps its default layout.
        return addBaseEditElement(area, shortNumber, isCur, allDimMap, cache, cacheKey, null);
    }

    /** A member field as above, laid out for the page it is shown on (viewFrom). */
    @SuppressWarnings("unchecked")
    public static Element addBaseEditElement(Area area, String shortNumber, boolean isCur, Map<String, Map<String, String>> allDimMap,
                                             IPageCache cache, String cacheKey, String viewFrom) {
        // The keys of allDimMap must be upper case, because the short number is upper-cased before
        // the lookup; for example "entity" finds the "ENTITY" entry.
        Map<String, String> dim = allDimMap.get(shortNumber.toUpperCase(Locale.ENGLISH));
        if (dim == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("维度“%s”不存在。", "ElementHelper_0", "epm-far-business"), shortNumber));
        }
        // The field key is the dimension number in lower case; for example, number "Entity" gives
        // key "entity".
        String sign = dim.get("number").toLowerCase(Locale.ENGLISH);
        Element element = isCur ? new BaseEditElement(dim.get("name"), sign, dim.get("membermodel"))
                : new MultiBaseEditElement(dim.get("name"), sign, dim.get("membermodel"));
        if (viewFrom != null) {
            // The index is taken before the add, so it is 1-based: an area holding two fields
            // gives the new one index 3.
            element.setLayout(viewFrom, area.getElements().size() + 1);
        }
        area.addElement(element);
        // The cached map is deserialized, updated and serialized again, so each call adds to what
        // earlier calls stored under cacheKey.
        String cached = cache.get(cacheKey);
        Map<String, String> fields = cached == null ? new LinkedHashMap<>() : (Map<String, String>) ObjectSerialUtil.deSerializedBytes(cached);
        // A second field with the same key replaces the earlier entry instead of adding another.
        fields.put(sign, shortNumber.toUpperCase(Locale.ENGLISH));
        cache.put(cacheKey, ObjectSerialUtil.toByteSerialized(fields));
        return element;
    }
}
