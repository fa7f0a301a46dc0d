// Stand-in for the engine's file path helper: the path of a URL without its scheme and host.
package kd.ai.gai.core.agent.tool.util;

public class GaiFileUtils {
    public static String getGaiFilePath(String realUrl) { return realUrl == null ? null : realUrl.replaceFirst("^\\w+://[^/]*", ""); }
}
