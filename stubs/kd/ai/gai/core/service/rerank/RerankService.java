// Stand-in for the engine's rerank executor contract.
package kd.ai.gai.core.service.rerank;

import kd.ai.gai.core.domain.llm.base.ResultRerank;
import kd.ai.gai.core.engine.message.RerankMessage;

public interface RerankService {
    ResultRerank syncRerank(RerankMessage message);
}
