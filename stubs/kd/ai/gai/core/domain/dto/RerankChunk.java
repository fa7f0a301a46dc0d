// Stand-in for the engine's chunk to rerank; the rerank fills in its score.
package kd.ai.gai.core.domain.dto;

public class RerankChunk {
    public String id;
    public String content;
    public double score;
}
