package torn.editor.syntax;

/**
   The tokens of one line. Offsets are relative to the line's start.
*/
public interface TokenSet<X extends ParagraphState> {
    int getTokenCount();

    int getTokenType(int token);

    int getTokenLength(int token);

    int getTokenStartOffset(int token);

    int getTokenEndOffset(int token);

    /**
       Returns the index of the token that holds the character at
       <code>pos</code>, relative to the line's start.
    */
    int getTokenIndexAtPosition(int pos);
}
