/*
 * Static helpers for the gai frame. buildUrl makes the address of a form to load inside it, and
 * sendFormActionByWS relays a view's pending client actions to the main page over the push
 * channel.
 */
package kd.epm.far.formplugin.faranalysis.ai.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.url.UrlService;

public class IGService {


    /**
     * The frame is fixed at 324 wide with zero padding; only the height varies. The whole query,
     * separators included, is URL-encoded as one string, so = and & reach the URL as %3D and %26.
     */
    public static String buildUrl(int height,String formId, Map<String,String> customParams){

        int width = 324;
        Map<String,Object> mapSize =  new HashMap<>(3);
        mapSize.put("width",width);
        mapSize.put("height",height);
        mapSize.put("padding",0);
        try {
            String url = UrlService.getDomainContextUrl() +
                    "?" + URLEncoder.encode(
                    "formId=" + formId +
                            "&customParams=" + SerializationUtils.toJsonString(customParams) +
                            "&gaiIframeSize=" + SerializationUtils.toJsonString(mapSize),"UTF-8");
            return url;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
    public static void sendFormActionByWS(IFormView instructFormView){
        String pageId = instructFormView.getPageId();
        List<Object> acts = instructFormView.getActionResult();
        Map<String,Object> arg = new HashMap<>(4);
        arg.put("pageId",pageId);
        arg.put("actions",acts);

        Map<String,Object> commandMain = new HashMap<>(4);
        commandMain.put("a","sendDynamicFormAction");
        commandMain.put("p", Collections.singletonList(arg));
        // Wraps the actions in a sendDynamicFormAction command that names the source pageId. The
        // command is pushed to the root page addressed by the main view's page id.
        PushMessage message = new PushMessage(PushMessageRange.RootPage, instructFormView.getMainView().getPageId(), SerializationUtils.toJsonString(Collections.singleton(commandMain)));
        PushServiceHelper.push(message);
    }
}
