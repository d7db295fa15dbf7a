package kd.bos.gptas.common.llm.stream;

public interface LineReader {

    /**
     * @return 下一段内容，没有更多内容时返回 null
     */
    String read();
}
