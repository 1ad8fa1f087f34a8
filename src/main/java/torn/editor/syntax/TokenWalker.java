package torn.editor.syntax;

/**
   A token that can move to the next or previous token of the
   document, across lines.
*/
public abstract class TokenWalker extends TokenInfo {
    /**
       @return false, staying on the last token, at the document's end
    */
    public abstract boolean next();

    /**
       @return false, staying on the first token, at the document's start
    */
    public abstract boolean previous();
}
