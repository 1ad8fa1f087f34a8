package torn.editor.syntax;

import java.util.Arrays;

/**
   Token set held by every line: the token types, the token end
   offsets and the state the line ends in.
*/
public class DefaultTokenSet<X extends ParagraphState> implements TokenSet<X> {
    private final int[] tokenTypes;
    private final int[] tokenEndOffsets;
    private final X state;

    /**
       @param tokenTypes the type of each token
       @param tokenEndOffsets the end offset of each token, relative to the line's start
       @param state the state the line ends in
    */
    public DefaultTokenSet(int[] tokenTypes, int[] tokenEndOffsets, X state) {
        this.tokenTypes = tokenTypes;
        this.tokenEndOffsets = tokenEndOffsets;
        this.state = state;
    }

    public X getState() {
        return state;
    }

    public int getTokenCount() {
        return tokenTypes.length;
    }

    public int getTokenType(int token) {
        return tokenTypes[token];
    }

    public int getTokenLength(int token) {
        return getTokenEndOffset(token) - getTokenStartOffset(token);
    }

    public int getTokenStartOffset(int token) {
        return token == 0 ? 0 : tokenEndOffsets[token - 1];
    }

    public int getTokenEndOffset(int token) {
        return tokenEndOffsets[token];
    }

    public int getTokenIndexAtPosition(int pos) {
        int index = Arrays.binarySearch(tokenEndOffsets, pos);
        // A token's end offset is the first position of the next token.
        return index >= 0 ? index + 1 : -index - 1;
    }
}
