package kd.bos.gptas.api.llm;

/**
 * 能识别标记（如 &lt;think&gt;...&lt;/think&gt;）的分段流，标记本身不输出
 */
public interface MarkedMessageStream extends MessageStream {

    /**
     * @return 上一段内容所在的标记，不在任何标记内时返回 null
     */
    Marker getMarker();
}
