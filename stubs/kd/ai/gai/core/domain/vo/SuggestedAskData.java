// Stand-in for the engine's suggested question of a skill; fileIds is comma-separated.
package kd.ai.gai.core.domain.vo;

public class SuggestedAskData {
    private String name;
    private String fileIds;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getFileIds() { return fileIds; }

    public void setFileIds(String fileIds) { this.fileIds = fileIds; }
}
