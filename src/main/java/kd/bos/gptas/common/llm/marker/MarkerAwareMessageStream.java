/*
 * Re-cuts the pieces of a wrapped MessageStream. next appends source pieces to a pending buffer,
 * strips the earliest sought tag when it leads the buffer and switches marker, and returns text up
 * to the next tag, holding back a tail that might begin one. getMarker gives the marker of the
 * last piece returned and keeps it after next returns null.
 */
package kd.bos.gptas.common.llm.marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.gptas.api.llm.MarkedMessageStream;
import kd.bos.gptas.api.llm.Marker;
import kd.bos.gptas.api.llm.MessageStream;

/**
 * 识别标记的流：每段内容只落在一个标记内（或不在标记内），标签本身被去掉，
 * 跨两段的标签也能识别。
 */
public class MarkerAwareMessageStream implements MarkedMessageStream {

    private final MessageStream source;
    private final List<Marker> markers;
    private final StringBuilder pending = new StringBuilder();
    /**
     * current is the marker now being read from pending; marker belongs to the last returned
     * piece, and the two differ once a later tag is consumed.
     */
    private Marker current;
    private Marker marker;
    private boolean sourceEnd;

    public MarkerAwareMessageStream(MessageStream source, List<Marker> markers) {
        this.source = source;
        this.markers = markers == null ? Collections.emptyList() : markers;
    }

    @Override
    public String next() {
        while (true) {
            List<String> tags = soughtTags();
            int at = -1;
            String tag = null;
            for (String t : tags) {
                int i = pending.indexOf(t);
                // Earliest position wins; on a tie, the tag earlier in the list wins.
                if (i >= 0 && (at < 0 || i < at)) {
                    at = i;
                    tag = t;
                }
            }
            if (at == 0) {
                pending.delete(0, tag.length());
                // Outside a marker, a begin tag opens its marker; inside, the end tag is the only
                // sought tag, so this closes it.
                current = current == null ? markerOfBegin(tag) : null;
                continue;
            }
            // E.g. with begin tag <think> and pending "Hi <thi": no tag is found, and the tail
            // <thi could begin one, so cut is 7 - 4 = 3 and "Hi " is returned. Once the source has
            // ended, nothing is held back.
            int cut = at > 0 ? at : pending.length() - (sourceEnd ? 0 : partialTagLength(tags));
            if (cut > 0) {
                String piece = pending.substring(0, cut);
                pending.delete(0, cut);
                marker = current;
                return piece;
            }
            if (sourceEnd) {
                return null;
            }
            String piece = source.next();
            if (piece == null) {
                sourceEnd = true;
            } else {
                pending.append(piece);
            }
        }
    }

    @Override
    public Marker getMarker() {
        return marker;
    }

    @Override
    public void close() {
        source.close();
    }

    private List<String> soughtTags() {
        if (current != null) {
            return Collections.singletonList(current.getEnd());
        }
        List<String> begins = new ArrayList<>(markers.size());
        for (Marker m : markers) {
            begins.add(m.getBegin());
        }
        return begins;
    }

    private Marker markerOfBegin(String tag) {
        for (Marker m : markers) {
            if (m.getBegin().equals(tag)) {
                return m;
            }
        }
        return null;
    }

    /**
     * 待输出内容末尾可能是某个标签的开头，这部分先留着，等下一段再判断
     */
    private int partialTagLength(List<String> tags) {
        int longest = 0;
        for (String tag : tags) {
            // Starts one short of the tag, since a whole tag would already be found by indexOf,
            // and stops above the longest match so far.
            for (int k = Math.min(tag.length() - 1, pending.length()); k > longest; k--) {
                if (pending.substring(pending.length() - k).equals(tag.substring(0, k))) {
                    longest = k;
                    break;
                }
            }
        }
        return longest;
    }
}
