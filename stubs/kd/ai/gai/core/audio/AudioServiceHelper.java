// Stand-in for the engine's audio models: the enabled audio rows of aicc_model_service.
package kd.ai.gai.core.audio;

import com.alibaba.fastjson.JSON;

import java.util.stream.Collectors;

import kd.ai.gai.core.service.AiccService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Tables;

public class AudioServiceHelper {
    public static String getAudioModel() {
        return JSON.toJSONString(AiccService.enabled("audio")
                .stream().map(r -> Tables.copy(r, "number,name,llm").getValues()).collect(Collectors.toList()));
    }

    public static AudioParam openAudio(String audioModelId) {
        DynamicObject row = Tables.find("aicc_model_service", audioModelId);
        if (row == null || !"audio".equals(row.getString("kind")) || !row.getBoolean("enable")) {
            return null;
        }
        AudioParam param = new AudioParam();
        param.modelId = audioModelId;
        param.number = row.getString("number");
        param.llm = row.getString("llm");
        return param;
    }
}
