// Stand-in for the engine's assistant definition (id 10000 is the web assistant).
package kd.ai.gai.core.domain.dto;

public class Assistant {
    private long id;
    private String name;
    private String picture;
    private String introduce;
    private String openingSpeech;
    private String persona;
    private Boolean allStaff;

    public long getId() { return id; }

    public void setId(long id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getPicture() { return picture; }

    public void setPicture(String picture) { this.picture = picture; }

    public String getIntroduce() { return introduce; }

    public void setIntroduce(String introduce) { this.introduce = introduce; }

    public String getOpeningSpeech() { return openingSpeech; }

    public void setOpeningSpeech(String openingSpeech) { this.openingSpeech = openingSpeech; }

    public String getPersona() { return persona; }

    public void setPersona(String persona) { this.persona = persona; }

    public Boolean getAllStaff() { return allStaff; }

    public void setAllStaff(Boolean allStaff) { this.allStaff = allStaff; }
}
