// Stand-in for the engine's attachment of a suggested question: a stored file.
package kd.ai.gai.core.domain.vo;

public class Attachment {
    public String id;
    public String name;
    public String fileUrl;
    public long fileSize;
}
