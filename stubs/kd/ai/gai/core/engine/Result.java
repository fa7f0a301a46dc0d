// Stand-in for the engine's run result: an error code (OK on success) and a data map.
package kd.ai.gai.core.engine;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.ErrorCode;

public class Result {
    private ErrorCode errorCode = Errors.OK;
    private Map<String, String> data = new HashMap<>();

    public Result() {
    }

    public Result(ErrorCode errorCode) { this.errorCode = errorCode; }

    public ErrorCode getErrorCode() { return errorCode; }

    public Map<String, String> getData() { return data; }

    public void setData(Map<String, String> data) { this.data = data; }
}
