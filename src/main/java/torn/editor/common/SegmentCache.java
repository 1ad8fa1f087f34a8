package torn.editor.common;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.Segment;

/**
   Shared pool of <code>Segment</code>s, so that text can be read
   without allocating a new segment each time.
*/
public final class SegmentCache {
    private static final List<Segment> segments = new ArrayList<Segment>();

    private SegmentCache() {
    }

    public static synchronized Segment getSegment() {
        int size = segments.size();
        return size > 0 ? segments.remove(size - 1) : new Segment();
    }

    public static synchronized void releaseSegment(Segment segment) {
        // The segment may point into a document's content; the pool must not keep that alive.
        segment.array = null;
        segments.add(segment);
    }
}
