// Stand-in for the string helpers of the host platform or SSE framework: commons-lang3's.
package kd.ai.httpsse.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
