// Stand-in for the engine's message forwarding: records which instance (this JVM) serves a session.
package kd.ai.gai.core.service;

import java.lang.management.ManagementFactory;

import kd.ai.gai.core.engine.FlowCacheData;

public class ForwardMessageService {
    public static void setSessionInstanceId(String chatSessionId) {
        FlowCacheData.putCache(chatSessionId, "sessionInstanceId", ManagementFactory.getRuntimeMXBean().getName());
    }
}
