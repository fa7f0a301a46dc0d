// Stand-in for the engine's utilities: starting a process, the chat user, opening a bill form.
package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.gai.core.domain.dto.Process;
import kd.ai.gai.core.domain.dto.agent.ChatUser;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.helper.ProcessHelper;
import kd.ai.gai.core.service.ProcessService;
import kd.ai.gai.core.service.PushMsgService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.Tables;

public class GaiUtils {
    public static void startProcess(String processNumber, Context context, Map<String, String> params, String userInput) {
        Process process = ProcessService.getProcessByNumber(processNumber);
        startProcess(process == null ? 0L : process.getId(), context, params, userInput);
    }

    public static void startProcess(long processId, Context context, Map<String, String> params, String userInput) {
        PushMsgService.pushResult(context, "processResult", ProcessHelper.callProcess(processId, userInput, params, context));
    }

    public static ChatUser getChatUser() {
        DynamicObject user = Tables.find("bos_user", RequestContext.get().getCurrUserId());
        return user == null ? null : new JSONObject(user.getValues()).toJavaObject(ChatUser.class);
    }

    public static void showBillForm(IFormView view, String appId, String formId, String pkId, String crossPageData, Map<String, Object> params, String type) {
        view.getActionResult().add(new JSONObject().fluentPut("showForm", formId).fluentPut("appId", appId)
                .fluentPut("pkId", pkId).fluentPut("type", type).fluentPut("crossPageData", crossPageData));
    }
}
