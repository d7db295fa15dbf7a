/*
 * The first next returns the whole text and clears it, so every later call, and any call after
 * close, returns null.
 */
package kd.bos.gptas.common.llm.stream;

import kd.bos.gptas.api.llm.MessageStream;

/**
 * 一次给出全部内容的流
 */
public class BufferedMessageStream implements MessageStream {

    private String text;

    public BufferedMessageStream(String text) {
        this.text = text;
    }

    @Override
    public String next() {
        String piece = text;
        text = null;
        return piece;
    }

    @Override
    public void close() {
        text = null;
    }
}
