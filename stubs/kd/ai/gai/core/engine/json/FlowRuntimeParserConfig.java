// Stand-in for the flow runtime's JSON parser settings: flow messages are read field by field.
package kd.ai.gai.core.engine.json;

import com.alibaba.fastjson.parser.ParserConfig;

public class FlowRuntimeParserConfig extends ParserConfig {
    public FlowRuntimeParserConfig() { super(true); }
}
