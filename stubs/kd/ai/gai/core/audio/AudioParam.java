// Stand-in for the engine's audio session parameters pushed to the client.
package kd.ai.gai.core.audio;

import java.io.Serializable;

public class AudioParam implements Serializable {
    public String modelId;
    public String number;
    public String llm;
    private String timestamp;

    public String getTimestamp() { return timestamp; }

    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
}
