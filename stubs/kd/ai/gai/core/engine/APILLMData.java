// Stand-in for the engine's SSE payload of the prompt API.
package kd.ai.gai.core.engine;

public class APILLMData {
    public boolean stream;
    public String sessionId;
    public boolean end;
    public String errCode;
    public String errMsg;
    public String taskId;

    public void setStream(boolean stream) { this.stream = stream; }

    public void setSessionId(String sessionId) { this.sessionId = sessionId; }

    public void setEnd(boolean end) { this.end = end; }

    public void setErrCode(String errCode) { this.errCode = errCode; }

    public void setErrMsg(String errMsg) { this.errMsg = errMsg; }

    public void setTaskId(String taskId) { this.taskId = taskId; }
}
