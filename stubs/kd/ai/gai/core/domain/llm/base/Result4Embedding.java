// Stand-in for the engine's embedding result.
package kd.ai.gai.core.domain.llm.base;

import java.util.List;

public class Result4Embedding {
    private final String code;
    private final String errMsg;
    private final List<List<Double>> vectorList;
    private final int usedToken;
    private final Long taskId;

    public Result4Embedding(String code, String errMsg, List<List<Double>> vectorList, int usedToken, Long taskId) {
        this.code = code;
        this.errMsg = errMsg;
        this.vectorList = vectorList;
        this.usedToken = usedToken;
        this.taskId = taskId;
    }

    public String getCode() { return code; }

    public String getErrMsg() { return errMsg; }

    public List<List<Double>> getVectorList() { return vectorList; }

    public int getUsedToken() { return usedToken; }

    public Long getTaskId() { return taskId; }
}
