// Stand-in for the engine's licence check: no licence is held here, so every check refuses.
package kd.ai.gai.core.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class GPTLicenseHelper {
    public static void checkLic(String entityNumber, long id) {
        throw new KDBizException(new ErrorCode("ai.gai.license.001", ResManager.loadKDString("没有%1$s的使用许可。", "GPTLicenseHelper_0", "ai-gai-core", entityNumber)));
    }
}
