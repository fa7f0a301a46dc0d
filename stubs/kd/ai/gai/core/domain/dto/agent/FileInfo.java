// Stand-in for the engine's stored file record.
package kd.ai.gai.core.domain.dto.agent;

public class FileInfo {
    private long id;
    private String name;
    private long fileSize;
    private String fileType;
    private String fileUrl;
    private String previewUrl;
    private String realUrl;

    public long getId() { return id; }

    public void setId(long id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public long getFileSize() { return fileSize; }

    public void setFileSize(long fileSize) { this.fileSize = fileSize; }

    public String getFileType() { return fileType; }

    public void setFileType(String fileType) { this.fileType = fileType; }

    public String getFileUrl() { return fileUrl; }

    public void setFileUrl(String fileUrl) { this.fileUrl = fileUrl; }

    public String getPreviewUrl() { return previewUrl; }

    public void setPreviewUrl(String previewUrl) { this.previewUrl = previewUrl; }

    public String getRealUrl() { return realUrl; }

    public void setRealUrl(String realUrl) { this.realUrl = realUrl; }
}
