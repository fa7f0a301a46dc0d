// Stand-in for the engine's sidebar configuration, sent by the client and pushed back.
package kd.ai.gai.core.domain.dto;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class GaiInitConfig {
    private String selectedProcessId;
    private String selectedProcessNumber;
    private String startProcessId;
    private String startProcessNumber;
    private Map<String, String> startParams;
    private String userInput;
    private Boolean switchSide;
    private boolean userAgree;
    private JSONObject chatInfo;

    public String getSelectedProcessId() { return selectedProcessId; }

    public void setSelectedProcessId(String selectedProcessId) { this.selectedProcessId = selectedProcessId; }

    public String getSelectedProcessNumber() { return selectedProcessNumber; }

    public void setSelectedProcessNumber(String selectedProcessNumber) { this.selectedProcessNumber = selectedProcessNumber; }

    public String getStartProcessId() { return startProcessId; }

    public void setStartProcessId(String startProcessId) { this.startProcessId = startProcessId; }

    public String getStartProcessNumber() { return startProcessNumber; }

    public void setStartProcessNumber(String startProcessNumber) { this.startProcessNumber = startProcessNumber; }

    public Map<String, String> getStartParams() { return startParams; }

    public void setStartParams(Map<String, String> startParams) { this.startParams = startParams; }

    public String getUserInput() { return userInput; }

    public void setUserInput(String userInput) { this.userInput = userInput; }

    public Boolean getSwitchSide() { return switchSide; }

    public void setSwitchSide(Boolean switchSide) { this.switchSide = switchSide; }

    public boolean isUserAgree() { return userAgree; }

    public void setUserAgree(boolean userAgree) { this.userAgree = userAgree; }

    public JSONObject getChatInfo() { return chatInfo; }

    public void setChatInfo(JSONObject chatInfo) { this.chatInfo = chatInfo; }
}
