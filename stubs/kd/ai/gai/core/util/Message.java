// Stand-in for the engine's chunk of a streamed message.
package kd.ai.gai.core.util;

public class Message {
    private int index;
    private String content;
    private boolean end;

    public int getIndex() { return index; }

    public void setIndex(int index) { this.index = index; }

    public String getContent() { return content; }

    public void setContent(String content) { this.content = content; }

    public boolean isEnd() { return end; }

    public void setEnd(boolean end) { this.end = end; }
}
