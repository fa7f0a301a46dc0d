// Stand-in for the host platform's business exception.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(ErrorCode errorCode) { super(errorCode); }

    public KDBizException(String message) { super(new ErrorCode("bos.biz", message)); }
}
