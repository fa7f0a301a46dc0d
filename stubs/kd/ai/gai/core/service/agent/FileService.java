// Stand-in for the engine's file store: uploaded files are rows of gai_file.
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.domain.vo.Attachment;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.orm.Tables;
import kd.bos.orm.query.QFilter;

public class FileService {
    public static final List<String> TYPES = Arrays.asList("txt,md,csv,pdf,doc,docx,xls,xlsx,ppt,pptx,jpg,jpeg,png".split(","));

    public static List<Attachment> queryAttachmentList(List<String> fileIds) {
        return Tables.query("gai_file", new QFilter("id", "in", fileIds)).stream()
                .map(r -> new JSONObject(r.getValues()).toJavaObject(Attachment.class)).collect(Collectors.toList());
    }

    public static FileInfo save(FileInfo file) {
        if (!TYPES.contains(StringUtils.substringAfterLast(file.getName(), ".").toLowerCase())) {
            return null;
        }
        long id = ID.genLongId();
        file.setId(id);
        file.setRealUrl(file.getFileUrl());
        file.setFileUrl("/gai/file/" + id + "/" + file.getName());
        file.setPreviewUrl("/gai/file/preview/" + id);
        Tables.save(new DynamicObject("gai_file", (JSONObject) JSON.toJSON(file)));
        return file;
    }
}
