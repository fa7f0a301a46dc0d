// Stand-in for the engine's agent skill; a PROCESS skill's id is a numeric process id.
package kd.ai.gai.core.domain.vo;

import java.util.List;
import java.util.Map;

public class Skill {
    public enum Type {
        PROCESS, AGENT
    }

    private String id;
    private String name;
    private Type type;
    private String number;
    private String picture;
    private Map<String, String> serviceDescML;
    private List<SuggestedAskData> suggestedAsks;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public Type getType() { return type; }

    public void setType(Type type) { this.type = type; }

    public String getNumber() { return number; }

    public void setNumber(String number) { this.number = number; }

    public String getPicture() { return picture; }

    public void setPicture(String picture) { this.picture = picture; }

    public Map<String, String> getServiceDescML() { return serviceDescML; }

    public void setServiceDescML(Map<String, String> serviceDescML) { this.serviceDescML = serviceDescML; }

    public List<SuggestedAskData> getSuggestedAsks() { return suggestedAsks; }

    public void setSuggestedAsks(List<SuggestedAskData> suggestedAsks) { this.suggestedAsks = suggestedAsks; }
}
