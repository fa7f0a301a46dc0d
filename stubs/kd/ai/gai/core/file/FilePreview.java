// Stand-in for the engine's file preview: a stored file's preview URL, or the item's own URL.
package kd.ai.gai.core.file;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.service.agent.FileService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.Tables;

public class FilePreview {
    private final ContextData.Item item;
    private IFormView view;

    public FilePreview(ContextData.Item item) { this.item = item; }

    public FilePreview(ContextData.Item item, IFormView view) {
        this(item);
        this.view = view;
    }

    public void preview() { view.getActionResult().add(Collections.singletonMap("preview", getPreviewConfig())); }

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
