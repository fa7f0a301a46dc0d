/*
 * Declares one call that takes a flow as a string and returns a string-to-string map.
 */
package kd.ai.gai.mservice;

import java.util.Map;

/**
 * Extracts the multi-language texts of a flow.
 */
public interface GaiMLService {
    Map<String, String> extractFlow(String flowStr);
}
