package kd.epm.epbs.common.page;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * EPM base module replacement: pages that talk to each other. A form opened from a page (embedded
 * in one of its containers, say) gets a page id kept in the opener's page cache. A message sent to
 * a form goes to its nearest open page (the sender's parents first, then the pages they opened; the
 * parent for no form id), whose plug-ins that take messages (IConsumerService) receive it.
 */
public class InteractivePageUtil {
    private static final String PAGE_IDS = "epbs_interactive_pageids";

    /** The page id for a form opened from this page; with reuse, the id it had before, so the new page replaces the old. */
    @SuppressWarnings("unchecked")
    public static String getPageIdAndCache(IPageCache pageCache, String formId, boolean reuse) {
        String cache = pageCache.get(PAGE_IDS);
        Map<String, String> ids = cache == null ? new HashMap<>() : JSON.parseObject(cache, Map.class);
        String pageId = reuse ? ids.get(formId) : null;
        if (pageId == null) {
            pageId = formId + "_" + RandomStringUtils.randomAlphanumeric(10);
            ids.put(formId, pageId);
            pageCache.put(PAGE_IDS, JSON.toJSONString(ids));
        }
        return pageId;
    }

    public static EpbsOperationResult sendMessage(IFormView from, String targetFormId, IContext context) {
        FormView target = findPage((FormView) from, targetFormId);
        EpbsOperationResult result = new EpbsOperationResult(false, "no page of " + targetFormId + " takes messages");
        if (target != null) {
            for (AbstractFormPlugin plugin : target.getPlugins()) {
                if (plugin instanceof IConsumerService) {
                    result = ((IConsumerService) plugin).receiveMessage(context);
                }
            }
        }
        return result;
    }

    /** Calls the command's method on the plug-ins of the receiver's nearest open page (through its dispatcher). */
    public static void invoke(IFormView from, CommandParam command) {
        FormView target = findPage((FormView) from, command.getReceiver());
        if (target != null) {
            command.getDispatcher().dispatch(target, command);
        }
    }

    private static FormView findPage(FormView from, String formId) {
        if (StringUtils.isEmpty(formId)) {
            return (FormView) from.getParentView();
        }
        for (FormView page = (FormView) from.getParentView(); page != null; page = (FormView) page.getParentView()) {
            if (formId.equals(page.getEntityId())) {
                return page;
            }
        }
        for (FormView page = from; page != null; page = (FormView) page.getParentView()) {
            for (FormView child : page.getChildren().values()) {
                if (formId.equals(child.getEntityId()) && !child.isClosed()) {
                    return child;
                }
            }
        }
        return null;
    }
}
