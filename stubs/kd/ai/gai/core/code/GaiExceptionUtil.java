// Stand-in for the engine's exception helper.
package kd.ai.gai.core.code;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class GaiExceptionUtil {
    public static void throwGaiException(GaiErrorCode code) {
        throw new KDBizException(new ErrorCode(code.getCode(), code.getMsg()));
    }
}
