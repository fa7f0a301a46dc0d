// Stand-in for the engine's file preview: a stored file's preview URL, or the item's own URL; a
// preview on a view is queued and sent to its main page as one "sendDynamicFormAction" command.
package kd.ai.gai.core.file;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.service.agent.FileService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.Tables;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

public class FilePreview {
    private final ContextData.Item item;
    private IFormView view;

    public FilePreview(ContextData.Item item) { this.item = item; }

    public FilePreview(ContextData.Item item, IFormView view) {
        this(item);
        this.view = view;
    }

    public void preview() {
        view.getActionResult().add(Collections.singletonMap("preview", getPreviewConfig()));
        JSONObject arg = new JSONObject().fluentPut("pageId", view.getPageId()).fluentPut("actions", view.getActionResult());
        JSONObject command = new JSONObject().fluentPut("a", "sendDynamicFormAction").fluentPut("p", Collections.singletonList(arg));
        PushServiceHelper.push(new PushMessage(PushMessageRange.RootPage, view.getMainView().getPageId(), JSON.toJSONString(Collections.singleton(command))));
    }

    public Map<String, Object> getPreviewConfig() {
        DynamicObject file = Tables.find("gai_file", item.getId());
        String name = file == null ? item.getName() : file.getString("name");
        String type = StringUtils.substringAfterLast(name, ".").toLowerCase();
        Map<String, Object> config = new HashMap<>();
        config.put("name", name);
        config.put("url", file == null ? item.getUrl() : file.getString("previewUrl"));
        config.put("fileType", type);
        config.put("previewable", FileService.TYPES.contains(type));
        return config;
    }
}
