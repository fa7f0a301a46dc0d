// Stand-in for the engine's rerank result.
package kd.ai.gai.core.domain.llm.base;

public class ResultRerank {
    private final String errorCode;
    private final String message;
    private final Object data;
    private final Long taskId;

    public ResultRerank(String errorCode, String message, Object data, Long taskId) {
        this.errorCode = errorCode;
        this.message = message;
        this.data = data;
        this.taskId = taskId;
    }

    public String getErrorCode() { return errorCode; }

    public String getMessage() { return message; }

    public Object getData() { return data; }

    public Long getTaskId() { return taskId; }
}
