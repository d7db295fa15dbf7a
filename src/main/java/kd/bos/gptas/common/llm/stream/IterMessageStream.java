/*
 * Adapts a LineReader into a MessageStream. The converter's result, even null, is returned as is;
 * only a null line from the reader ends the stream and closes the resource.
 */
package kd.bos.gptas.common.llm.stream;

import java.util.function.Function;

import kd.bos.gptas.api.llm.MessageStream;
import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.llm.exception.LLMException;

/**
 * 逐段读取 LineReader 的流，每段经 converter 转换；读到 null 时结束并关闭资源
 */
public class IterMessageStream implements MessageStream {

    private final LineReader reader;
    private final AutoCloseable resource;
    private final Function<String, String> converter;
    private boolean closed;

    public IterMessageStream(LineReader reader, AutoCloseable resource, Function<String, String> converter) {
        this.reader = reader;
        this.resource = resource;
        this.converter = converter;
    }

    @Override
    public String next() {
        if (closed) {
            return null;
        }
        String line = reader.read();
        if (line == null) {
            close();
            return null;
        }
        return converter.apply(line);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // Set before closing the resource, so a close that throws is not tried again and later
        // next calls return null without touching the reader.
        closed = true;
        try {
            resource.close();
        } catch (Exception e) {
            throw new LLMException(GptasErrorCode.UNKNOWN_ERROR, "close stream failed: " + e.getMessage(), e);
        }
    }
}
