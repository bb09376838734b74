/*
 * Builds page ids for forms opened from a main page and records each id with its form id in a JSON
 * map kept in the page cache.
 */
package kd.epm.far.formplugin.common.dynamic;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IPageCache;

/**
 * A main page: the forms it opens are kept in its page pool, page id to form id.
 */
public interface MainPage {

    String PAGE_POOL = "pagePool";

    /**
     * A new page id for a form opened from this page, recorded in the page pool.
     */
    @SuppressWarnings("unchecked")
    default String getPageIdAndCache(IPageCache pageCache, String formId) {
        // The id is the form id followed by ten random letters or digits: form "formA" might get
        // "formAk3Zp9Qx2Lm".
        String pageId = formId + RandomStringUtils.randomAlphanumeric(10);
        String cache = pageCache.get(PAGE_POOL);
        // The map is read and rewritten in full on every call, so earlier entries are kept.
        Map<String, String> pool = cache == null ? new HashMap<>() : JSON.parseObject(cache, Map.class);
        pool.put(pageId, formId);
        pageCache.put(PAGE_POOL, JSON.toJSONString(pool));
        return pageId;
    }
}
