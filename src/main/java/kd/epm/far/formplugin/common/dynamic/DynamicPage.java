/*
 * Default methods store the page object as serialized text under one page-cache key and restore it
 * from there, so every plug-in implementing the interface uses the same slot.
 */
package kd.epm.far.formplugin.common.dynamic;

import kd.bos.form.IFormView;
import kd.epm.far.business.common.control.Page;
import kd.epm.far.common.common.util.ObjectSerialUtil;

/**
 * A plug-in whose form carries a dynamic page: controls added at run time, kept in the page cache.
 */
public interface DynamicPage {

    String PAGE_CACHE_KEY = "dynamic_page";

    default Page getPage(IFormView view) {
        String page = view.getPageCache().get(PAGE_CACHE_KEY);
        // When no page is cached, the result is null rather than an empty page.
        return page == null ? null : (Page) ObjectSerialUtil.deSerializedBytes(page);
    }

    default void setPage(IFormView view, Page page) {
        view.getPageCache().put(PAGE_CACHE_KEY, ObjectSerialUtil.toByteSerialized(page));
    }

    /** Whether the element values are kept in the page cache. */
    default boolean needCache() {
        return true;
    }
}
