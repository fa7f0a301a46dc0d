// Stand-in for the engine's process look-up (gai_process rows).
package kd.ai.gai.core.service;

import java.util.List;

import kd.ai.gai.core.domain.dto.Process;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Tables;
import kd.bos.orm.query.QFilter;

public class ProcessService {
    public static Process getProcessByNumber(String number) {
        List<DynamicObject> rows = Tables.query("gai_process", new QFilter("number", "=", number));
        return rows.isEmpty() ? null : new Process(rows.get(0).getLong("id"));
    }
}
