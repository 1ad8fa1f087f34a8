package torn.editor.syntax;

import java.util.HashMap;
import java.util.Map;

/**
   Makes the token set a line holds before it is tokenized: one token
   of type 0 over the whole line, with a null state. A set of one
   length is made once and reused.
*/
public class InitialTokenSetCache<X extends ParagraphState> {
    private final Map<Integer, DefaultTokenSet<X>> tokenSets = new HashMap<Integer, DefaultTokenSet<X>>();

    public DefaultTokenSet<X> createInitialLineFullContext(int p0, int p1) {
        return tokenSets.computeIfAbsent(p1 - p0,
                length -> new DefaultTokenSet<X>(new int[] { 0 }, new int[] { length }, null));
    }
}
