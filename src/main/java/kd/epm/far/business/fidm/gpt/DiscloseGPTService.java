package kd.epm.far.business.fidm.gpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.base.DisclosureVueHelper;

/**
 * The AI writing assistant of the editors: a command ("command") on the text ("content") goes to
 * the AI app's writing service, once the user has accepted the agreement of its use.
 */
public class DiscloseGPTService {

    private static final String AGREEMENT_KEY = "fidm_gpt_agreement_";

    /** The answer of the AI app to the event's command, for the editor. */
    public static Object invokeGpt(String eventArgs) {
        JSONObject args = JSON.parseObject(eventArgs);
        Boolean agreed = CacheFactory.getCommonCacheFactory().getAppCache("fidm")
                .get(AGREEMENT_KEY + RequestContext.get().getCurrUserId(), Boolean.class);
        if (!Boolean.TRUE.equals(agreed)) {
            throw new KDBizException(ResManager.loadKDString("请先同意AI功能使用协议。", "DiscloseGPTService_0", "epm-far-business"));
        }
        String command = args.getString("command");
        if (command == null || command.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请输入指令。", "DiscloseGPTService_1", "epm-far-business"));
        }
        Object answer = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiChatService", "chat", command, args.getString("content"));
        JSONObject data = new JSONObject();
        data.put("command", command);
        data.put("content", answer);
        return DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_AI_USER_COMMAND, data, args.getString("primaryKey"));
    }

    /** Shows the agreement of the AI functions; the user who reads it has accepted it. */
    public static void openAgreement(IFormView view) {
        CacheFactory.getCommonCacheFactory().getAppCache("fidm").put(AGREEMENT_KEY + RequestContext.get().getCurrUserId(), Boolean.TRUE);
        view.showMessage(ResManager.loadKDString("AI生成的内容仅供参考，请核对后使用。", "DiscloseGPTService_2", "epm-far-business"));
    }
}
