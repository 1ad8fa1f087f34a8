package torn.editor.syntax;

/**
   Splits the lines of a <code>SyntaxDocument</code> into tokens.
   Supplied by the document's caller.
*/
public interface Tokenizer<X extends ParagraphState> {
    /**
       Tokenizes one line. The returned set must be a
       <code>DefaultTokenSet</code> whose tokens cover the whole line,
       newline included.
       @param state the end state of the line before, or null for the first line
       @param text holds the line, newline included, at <code>[offset, offset + count)</code>
       @param offset the line's first character in <code>text</code>
       @param count the line's length
       @param startOffset the line's offset in the document
       @param document the document being tokenized
       @return the line's tokens and end state
    */
    TokenSet<X> tokenizeLine(X state, char[] text, int offset, int count, int startOffset, SyntaxDocument<X> document);

    String getStyleName(int tokenType);
}
