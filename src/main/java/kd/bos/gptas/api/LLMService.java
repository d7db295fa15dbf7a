/*
 * Contract for model calls: a streamed or a blocking answer for one input with optional custom
 * parameters, and markerAware to split a stream by markers.
 */
package kd.bos.gptas.api;

import java.util.List;
import java.util.Map;

import kd.bos.gptas.api.llm.MarkedMessageStream;
import kd.bos.gptas.api.llm.Marker;
import kd.bos.gptas.api.llm.MessageStream;

public interface LLMService {

    MessageStream llm(String input, Map<String, Object> customParams);

    MarkedMessageStream markerAware(MessageStream messageStream, List<Marker> markers);

    String syncLLM(String input, Map<String, Object> customParams);
}
