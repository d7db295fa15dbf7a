package kd.bos.gptas.api.llm;

/**
 * 大模型回答的分段流
 */
public interface MessageStream extends AutoCloseable {

    /**
     * @return 下一段内容，流结束时返回 null
     */
    String next();

    @Override
    void close();
}
