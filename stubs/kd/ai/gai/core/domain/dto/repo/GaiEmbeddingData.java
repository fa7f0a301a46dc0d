// Stand-in for the engine's index method: an enabled embedding model service.
package kd.ai.gai.core.domain.dto.repo;

import kd.bos.dataentity.entity.DynamicObject;

public class GaiEmbeddingData {
    public final String number;
    public final String name;

    public GaiEmbeddingData(DynamicObject service) {
        number = service.getString("number");
        name = service.getString("name");
    }
}
