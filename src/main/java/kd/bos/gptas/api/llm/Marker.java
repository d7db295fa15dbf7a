/*
 * Immutable description of a marked section: a name plus the begin and end tags that
 * MarkerAwareMessageStream finds and strips from model output.
 */
package kd.bos.gptas.api.llm;

/**
 * 标记：名称及其开始、结束标签
 */
public class Marker {

    private final String name;
    private final String begin;
    private final String end;

    public Marker(String name, String begin, String end) {
        this.name = name;
        this.begin = begin;
        this.end = end;
    }

    public String getName() {
        return name;
    }

    public String getBegin() {
        return begin;
    }

    public String getEnd() {
        return end;
    }
}
