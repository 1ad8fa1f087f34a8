package torn.editor.syntax;

import javax.swing.text.Segment;

/**
   A token of a <code>SyntaxDocument</code>. Offsets are in the document.
*/
public abstract class TokenInfo {
    public abstract String getTokenStyle();

    public abstract int getTokenType();

    public abstract int getTokenLength();

    public abstract int getTokenStartOffset();

    public abstract int getTokenEndOffset();

    public abstract String getTokenText();

    /**
       Points <code>text</code> at the token's text and returns it.
    */
    public abstract Segment getTokenText(Segment text);
}
