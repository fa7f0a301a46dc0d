// Stand-in for the engine's vector distance metrics.
package kd.ai.gai.core.enuz;

public enum VectorMetricType {
    COSINE, L2;

    public static VectorMetricType parse(String name) {
        for (VectorMetricType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
