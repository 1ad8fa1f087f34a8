/*
 * Keeps a token set on every line of a Swing plain document and keeps it in step with the text.
 * Every line element is a TokenizedLineElement that receives an initial token set when it is
 * created. After each insert or remove, the fire methods re-tokenize lines from the edit onward,
 * handing each line the end state of the line above. They stop once a line past the edit ends in
 * its previous state, then fire a change event for that span. The same pass collects words for
 * autocompletion, and while the document has listeners it also watches its StyleContext's styles
 * and fires a whole-document change when one changes.
 */
package torn.editor.syntax;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.GapContent;
import javax.swing.text.PlainDocument;
import javax.swing.text.Segment;
import javax.swing.text.Style;
import javax.swing.text.StyleContext;

import torn.editor.common.SegmentCache;

/**
   Plain document that keeps a token set for every line.
   <p>On each insert or remove the affected lines are tokenized again
   with the attached <code>Tokenizer</code> (or given an initial token
   set when there is none), and a <code>TokenSetUpdateEvent</code> is
   fired for the lines whose tokens changed. Words found in the text
   are collected for autocompletion.
*/
public class SyntaxDocument<X extends ParagraphState> extends PlainDocument {
    /**
     * Attribute key under which a TokenizedLineElement hands out its token set through
     * getAttribute.
     */
    public static final String TOKEN_SET_ATTRIBUTE = "TokenSet";
    public static final String TAB_SIZE_ATTRIBUTE = "TabSize";
    public static final String TEXT_CONVERSION_ATTRIBUTE = "TextConversion";
    public static final String SEMANTIC_ATTRIBUTE = "SemanticAnalyzer";
    public static final String SEMANTIC_MODEL_ATTRIBUTE = "SemanticModelAnalyzer";
    /**
     * Source of the token sets given to lines before tokenization or when there is no tokenizer;
     * null until first requested.
     */
    private InitialTokenSetCache<X> initialTokenSetCache;
    protected StyleContext styleContext;
    protected Tokenizer<X> tokenizer;
    /**
     * Created lazily because createDefaultRoot, and through it createLeafElement, runs inside the
     * superclass constructor before this class's constructor body; a field initializer would run
     * too late and would replace a cache already in use.
     */
    public InitialTokenSetCache<X> getInitialTokenSetCache() {
        if (initialTokenSetCache == null) {
            initialTokenSetCache = new InitialTokenSetCache<X>();
        }
        return initialTokenSetCache;
    }
    /**
     * Listeners told of each insert or remove before any line is re-tokenized, so they still see
     * the old token sets.
     */
    protected final List<DocumentPreTokenizerListener> preTokenizerListeners;
    public void addPreTokenizerLister(DocumentPreTokenizerListener preTokenizerListener) {
        preTokenizerListeners.add(preTokenizerListener);
    }
    public void removePreTokenizerLister(DocumentPreTokenizerListener preTokenizerListener) {
        preTokenizerListeners.remove(preTokenizerListener);
    }

    public SyntaxDocument() {
        this(new StyleContext(), null);
    }

    public SyntaxDocument(StyleContext context) {
        this(context, null);
    }

    public SyntaxDocument(Tokenizer<X> tokenizer) {
        this(new StyleContext(), tokenizer);
    }

    /**
     * Every constructor ends here; a null StyleContext is rejected, while a null tokenizer is
     * allowed and means lines get initial token sets instead of being tokenized.
     */
    public SyntaxDocument(StyleContext context, Tokenizer<X> tokenizer) {
        super(new GapContent());
        if (context == null) {
            throw new IllegalArgumentException("Null context");
        }
        styleContext = context;
        this.tokenizer = tokenizer;
        preTokenizerListeners = new ArrayList<DocumentPreTokenizerListener>(1);
        // Emptied only in updateTokens; between full passes it only grows as edited lines are
        // scanned.
        tokensForAutocomplete = new HashSet<String>(1000);
    }

    /**
       Notifies the pre-tokenizer listeners, re-tokenizes the affected
       lines, fires the insert event and then, if any token sets changed,
       a change event covering the changed lines.
       @param chng the parameters of the change that was made.
    */
    @Override
    protected void fireInsertUpdate(DocumentEvent chng) {
        int offset = chng.getOffset();
        int length = chng.getLength();
        // Runs before updateTokensAfterInsert, so these listeners observe the token sets as they
        // were before this edit.
        for (DocumentPreTokenizerListener preTokenizerListener : preTokenizerListeners) {
            preTokenizerListener.insertUpdate(chng);
        }
        // Token sets are rebuilt before the insert event goes out, so document listeners reading
        // tokens in insertUpdate already see the new ones; the re-tokenized span is then announced
        // as a separate change event.
        DocumentEvent changes = updateTokensAfterInsert(offset, length);
        super.fireInsertUpdate(chng);
        if (changes != null) {
            fireChangedUpdate(changes);
        }
    }

    /**
       Notifies the pre-tokenizer listeners, re-tokenizes the affected
       lines, fires the remove event and then, if any token sets changed,
       a change event covering the changed lines.
       @param chng the parameters of the change that was made.
    */
    @Override
    protected void fireRemoveUpdate(DocumentEvent chng) {
        int offset = chng.getOffset();
        int length = chng.getLength();
        for (DocumentPreTokenizerListener preTokenizerListener : preTokenizerListeners) {
            preTokenizerListener.removeUpdate(chng);
        }
        // Same order as for inserts. The removed text is already gone from the content here, so
        // offsets are looked up in the shortened line structure.
        DocumentEvent changes = updateTokensAfterRemove(offset, length);
        super.fireRemoveUpdate(chng);
        if (changes != null) {
            fireChangedUpdate(changes);
        }
    }

    /**
     * Re-tokenizes lines from the edit onward and returns a TokenSetUpdateEvent covering them, or
     * null when no line was processed.
     */
    private DocumentEvent updateTokensAfterInsert(int offset, int length) {
        Element root = getDefaultRootElement();
        int firstModifiedOffset = -1;
        int lastModifiedOffset = -1;
        int firstParagraph = root.getElementIndex(offset);
        if (firstParagraph > 0 && offset == root.getElement(firstParagraph).getStartOffset()) {
            firstParagraph--;
        }
        // Index of the line holding the end of the inserted text; the loop may not stop until it
        // has passed this line.
        int lastParagraph = root.getElementIndex(offset + length);
        X endLineContext;
        // The first line starts from a null state; any other line starts from the end state stored
        // on the line above, which this pass leaves untouched.
        if (firstParagraph == 0) {
            endLineContext = null;
        } else {
            endLineContext = getLineLastContext(root.getElement(firstParagraph - 1));
        }
        // stop once past the edited range and a line ends in the same state as before
        for (int paragraph = firstParagraph; paragraph < root.getElementCount(); ) {
            Element pElement = root.getElement(paragraph++);
            // The old end state is read before updateParagraph replaces the line's token set, so
            // it can be compared afterwards.
            X oldContext = getLineLastContext(pElement);
            endLineContext = updateParagraph(pElement, endLineContext);
            if (firstModifiedOffset == -1) {
                firstModifiedOffset = pElement.getStartOffset();
            }
            lastModifiedOffset = pElement.getEndOffset();
            if (oldContext != null && oldContext.equals(endLineContext) && lastParagraph < paragraph) {
                break;
            }
        }

        // Reached only when the start index is at or past the element count, so the loop body
        // never ran.
        if (firstModifiedOffset == -1) {
            return null;
        }
        return new TokenSetUpdateEvent(firstModifiedOffset, lastModifiedOffset - firstModifiedOffset, DocumentEvent.EventType.CHANGE);
    }

    /**
     * Same pass as after an insert, run once the text has been removed; offset plus length is
     * resolved against the element structure that remains.
     */
    private DocumentEvent updateTokensAfterRemove(int offset, int length) {
        Element root = getDefaultRootElement();
        int firstModifiedOffset = -1;
        int lastModifiedOffset = -1;
        int firstParagraph = root.getElementIndex(offset);
        // Steps back to the line above when the removal starts at a line start, as in the insert
        // pass.
        if (firstParagraph > 0 && offset == root.getElement(firstParagraph).getStartOffset()) {
            firstParagraph--;
        }
        int lastParagraph = root.getElementIndex(offset + length);
        X endParagraphContext;
        if (firstParagraph == 0) {
            endParagraphContext = null;
        } else {
            endParagraphContext = getLineLastContext(root.getElement(firstParagraph - 1));
        }
        for (int paragraph = firstParagraph; paragraph < root.getElementCount(); ) {
            Element pElement = root.getElement(paragraph++);
            X oldContext = getLineLastContext(pElement);
            endParagraphContext = updateParagraph(pElement, endParagraphContext);
            if (firstModifiedOffset == -1) {
                firstModifiedOffset = pElement.getStartOffset();
            }
            lastModifiedOffset = pElement.getEndOffset();
            // Stops at the first line past lastParagraph whose end state is unchanged.
            if (oldContext != null && oldContext.equals(endParagraphContext) && lastParagraph < paragraph) {
                break;
            }
        }

        if (firstModifiedOffset == -1) {
            return null;
        }
        return new TokenSetUpdateEvent(firstModifiedOffset, lastModifiedOffset - firstModifiedOffset, DocumentEvent.EventType.CHANGE);
    }

    /**
       Obtains the write lock, clears the autocompletion words and updates
       the tokens of all lines of the document. Returns a
       <code>TokenSetUpdateEvent</code> covering the entire document, or
       null if the document is empty. Note that the returned
       event will be tagged as a change, and not as an insert or remove.
       @return a <code>DocumentEvent</code> or null
    */
    private DocumentEvent updateTokens() {
        writeLock();
        // The word set is rebuilt from scratch during this full pass, because updateParagraph adds
        // every word of every line again.
        tokensForAutocomplete.clear();
        try {
            int length = getLength();
            // An empty document is not re-tokenized and no event is returned.
            if (length == 0) {
                return null;
            }
            Element root = getDefaultRootElement();
            int paragraphCount = root.getElementCount();
            X lastParagraphContext = null;
            // Lines are visited in order, so each receives the end state of the one above it,
            // starting from null.
            for (int i = 0; i < paragraphCount; i++) {
                Element pElement = root.getElement(i);
                lastParagraphContext = updateParagraph(pElement, lastParagraphContext);
            }
            return new TokenSetUpdateEvent(0, getLength(), DocumentEvent.EventType.CHANGE);
        } finally {
            writeUnlock();
        }
    }

    /**
     * Matches runs of word characters and '-'.
     */
    Pattern wordPattern = Pattern.compile("([\\w-])+");
    /**
     * Words of more than two characters seen by updateParagraph; repeats collapse because it is a
     * set.
     */
    private HashSet<String> tokensForAutocomplete;

    /**
     * Tokenizes one line from the given start state, stores the token set on the element and
     * returns the line's end state for use by the next line. It also feeds every word of the line
     * into the autocomplete set.
     */
    private X updateParagraph(Element paragraph, X lastLineContext) {
        int p0 = paragraph.getStartOffset();
        int p1 = paragraph.getEndOffset();
        // Shared segment from the cache; it is handed back in finally, so it is released even when
        // getText throws.
        Segment text = SegmentCache.getSegment();
        DefaultTokenSet<X> lineFullContext;
        try {
            getText(p0, p1 - p0, text);
            // The regex needs a String copy; the tokenizer reads the segment's array directly.
            String textString = new String(text.array, text.offset, text.count);
            Matcher matcher = wordPattern.matcher(textString);
            while (matcher.find()) {
                addToAutocompleteSet(matcher.group(0));
            }
            // Without a tokenizer, the line gets an initial token set for its span, and the checks
            // below still apply to it.
            lineFullContext = tokenizer != null
                    ? (DefaultTokenSet<X>)tokenizer.tokenizeLine(lastLineContext, text.array, text.offset, text.count, p0, this)
                    : getInitialTokenSetCache().createInitialLineFullContext(p0, p1);
        } catch (BadLocationException ex) {
            // The offsets come from the line element itself, so failing here means the elements
            // and the content disagree.
            throw new IllegalStateException("Bad location : " + p0 + ", " + p1);
        } finally {
            SegmentCache.releaseSegment(text);
        }
        // Every tokenization must yield at least one token, and the last token must end exactly at
        // the line length, newline included. Example: a line from 40 to 52 needs its last token to
        // end at 12. Only then is the set stored on the element.
        int tokenCount = lineFullContext.getTokenCount();
        if (tokenCount == 0) {
            throw new IllegalStateException("Invalid tokenization : no tokens");
        }
        int tokensLength = lineFullContext.getTokenEndOffset(tokenCount - 1);
        if (tokensLength != (p1 - p0)) {
            throw new IllegalStateException("Invalid tokenization : expected tokens of length "
                    + (p1 - p0) + ", received " + tokensLength);
        }
        ((TokenizedLineElement)paragraph).setLineFullContext(lineFullContext);
        return lineFullContext.getState();
    }

    private void addToAutocompleteSet(String text) {
        // Words of one or two characters are skipped.
        if (text.length() > 2) {
            tokensForAutocomplete.add(text);
        }
    }

    /**
     * Return set of words from document for auto completion.
     *
     * @param prefix of the text to be completed
     * @return set of possible completions
     */
    public Set<String> getTextForAutocomplete(String prefix) {
        // Example: with words {"print", "println", "pri"} and prefix "pri", the result is print
        // and println, with the prefix itself dropped. At most 10 are returned, and since the
        // source is a HashSet, which ones survive when more match has no order.
        return tokensForAutocomplete.stream().filter(text -> text.startsWith(prefix))
                .filter(text -> !text.equals(prefix)).limit(10).collect(Collectors.toSet());
    }

    /**
     * Every line gets a token set when it is created, so this cast and call rely on all lines
     * being TokenizedLineElements.
     */
    private X getLineLastContext(Element e) {
        DefaultTokenSet<X> lineFullContext = ((TokenizedLineElement)e).getLineFullContext();
        return lineFullContext.getState();
    }

    /**
       Sets the tokenizer used by the document. Having an associated
       tokenizer is optional; null is allowed. When the tokenizer changes,
       the whole document is revalidated.
       @param newTokenizer the tokenizer to set or null
    */
    public void setTokenizer(Tokenizer<X> newTokenizer) {
        // Compared by identity, so setting the same tokenizer again does not revalidate.
        if (tokenizer != newTokenizer) {
            tokenizer = newTokenizer;
            revalidateDocument();
        }
    }

    /**
       Updates the tokens of all paragraphs in the document and fires a
       change event covering the whole document.
    */
    public void revalidateDocument() {
        // updateTokens takes and releases the write lock itself; the whole-document change event
        // is fired after that.
        updateTokens();
        fireChangedUpdate(new DefaultDocumentEvent(0, getLength(), DocumentEvent.EventType.CHANGE));
    }

    /**
       Returns the tokenizer, or null if there is no
         tokenizer.
       @return the tokenizer or null
    */
    public Tokenizer<X> getTokenizer() {
        return tokenizer;
    }

    /**
       Only overriding to return our specially typed class of element root.
       @return the root element
    */
    @Override
    protected AbstractElement createDefaultRoot() {
        // Called from the superclass constructor. Builds the section root with one line spanning 0
        // to 1, the single newline that a new Swing document content starts with.
        writeLock();
        try {
            SectionElement section = new SectionElement(null);
            Element line = createLeafElement(section, null, 0, 1);
            section.replace(0, 0, new Element[] { line });
            return section;
        } finally {
            writeUnlock();
        }
    }

    /**
     * Root branch whose replace gives each incoming line element an initial token set before it
     * joins the tree.
     */
    protected class SectionElement extends BranchElement {
        public SectionElement(AttributeSet a) {
            super(null, a);
        }

        public String getName() {
            return "section";
        }
        
        @Override
        public void replace(int offset, int length, Element[] elements) {
            // Line elements added through replace are reset to an initial token set for their
            // current span. The cast relies on createLeafElement being the only source of line
            // elements.
            for (Element element : elements) {
                TokenizedLineElement elem = (TokenizedLineElement)element;
                elem.setLineFullContext(getInitialTokenSetCache().createInitialLineFullContext(
                        elem.getStartOffset(), elem.getEndOffset()));
            }
            super.replace(offset, length, elements);
        }
    }

    /**
       Line element that holds the token set computed for its line.
    */
    public class TokenizedLineElement extends LeafElement {
        /**
         * Token set for this line, with offsets relative to the line start; replaced on each
         * re-tokenization.
         */
        DefaultTokenSet<X> lineFullContext;

        public TokenizedLineElement(Element parent, AttributeSet a, int offs0, int offs1) {
            super(parent, a, offs0, offs1);
        }

        /**
           If the key is <code>TOKEN_SET_ATTRIBUTE</code>,
           we return the current token set associated with this element.
           Otherwise, we delegate to the parent class.
           @param attrName the key
           @return the requested attribute
        */
        @Override
        public Object getAttribute(Object attrName) {
            // Lets views fetch the token set through the ordinary element attribute lookup.
            if (TOKEN_SET_ATTRIBUTE.equals(attrName)) {
                return lineFullContext;
            }
            return super.getAttribute(attrName);
        }

        public void setLineFullContext(DefaultTokenSet<X> lineFullContext) {
            this.lineFullContext = lineFullContext;
        }

        public DefaultTokenSet<X> getLineFullContext() {
            return lineFullContext;
        }

        @Override
        public String getName() {
            return "content";
        }
    }

    /**
       Finds the paragraph element containing the given position.
       @param pos the position
       @return the paragraph element
    */
    @Override
    public Element getParagraphElement(int pos) {
        // The root is one level deep, so the line is simply the root's child at the position's
        // index.
        Element root = getDefaultRootElement();
        return root.getElement(root.getElementIndex(pos));
    }

    /**
       This is the only place <code>TokenizedLineElements</code> are constructed.
    */
    @Override
    protected Element createLeafElement(Element parent, AttributeSet a, int p0, int p1) {
        // Gives each line element a token set at once, so code that reads token sets never finds
        // an element without one.
        TokenizedLineElement line = new TokenizedLineElement(parent, a, p0, p1);
        line.setLineFullContext(getInitialTokenSetCache().createInitialLineFullContext(p0, p1));
        return line;
    }

    public StyleContext getStyleContext() {
        return styleContext;
    }

    /**
     * Attached to each style of the context; a change to any one style is reported as a change to
     * the whole document.
     */
    final class StyleChangeHandler implements ChangeListener
    {
        public void stateChanged(ChangeEvent e)
        {
            styleChanged();
        }
    }

    /**
     * Attached to the StyleContext; when its styles change, it re-syncs which styles are listened
     * to.
     */
    final class StyleContextChangeHandler implements ChangeListener
    {
        public void stateChanged(ChangeEvent e)
        {
            updateStylesListeningTo();
        }
    }

    private void styleChanged()
    {
        // The event covers the whole text, since no span is tracked per style, and it is ended
        // before firing.
        DefaultDocumentEvent e = new DefaultDocumentEvent(0, getLength(), DocumentEvent.EventType.CHANGE);
        e.end();
        fireChangedUpdate(e);
    }

    private final ArrayList<Style> listeningStyles =new ArrayList<Style>(90);
    private ChangeListener styleChangeListener;
    private ChangeListener styleContextChangeListener;

    /**
     * Diffs the context's current styles against the ones listened to before. New styles get the
     * listener, styles still present keep it, and those left over in the old copy lose it.
     * Example: old {a, b} and now {b, c} means c gains the listener, b keeps it and a loses it.
     */
    private void updateStylesListeningTo()
    {
        synchronized (listeningStyles)
        {
            StyleContext styles = getStyleContext();
            if (styleChangeListener == null)
                styleChangeListener = new StyleChangeHandler();
            ArrayList<Style> oldListeningStyles = (ArrayList<Style>)listeningStyles.clone();
                listeningStyles.clear();
            for (Enumeration<?> i = styles.getStyleNames();
                 i.hasMoreElements();
                            ) {
                String name = (String) i.nextElement();
                Style style = styles.getStyle(name);
                listeningStyles.add(style);
                int index = oldListeningStyles.indexOf(style);
                if (index == -1) {
                    style.addChangeListener(styleChangeListener);
                } else {
                    oldListeningStyles.remove(index);
                }
            }
            for (int i = 0, n = oldListeningStyles.size(); i < n; i++) {
                Style style = oldListeningStyles.get(i);
                style.removeChangeListener(styleChangeListener);
            }
            // With no styles, the listener is dropped; the next sync creates it again.
            if (listeningStyles.isEmpty())
                styleChangeListener = null;
        }
    }

    /**
     * Detaches the style listener from every tracked style and forgets them all.
     */
    private void removeStylesListeningTo()
    {
        synchronized (listeningStyles)
        {
            if (styleChangeListener != null)
            {
                for (int i=0, n=listeningStyles.size(); i<n; i++)
                {
                    Style style =listeningStyles.get(i);
                    style.removeChangeListener(styleChangeListener);
                }
                listeningStyles.clear();
                styleChangeListener = null;
            }
        }
    }

    
    /**
     * Style listening depends on having document listeners: the first one added installs it and
     * removing the last one uninstalls it. The lock on listeningStyles keeps the count check and
     * the change together.
     */
    public void addDocumentListener(DocumentListener listener)
    {
        synchronized (listeningStyles)
        {
            // Checked before adding, so it holds only for the first listener.
            if ( listenerList.getListenerCount(DocumentListener.class) == 0)
                installStyleContextListener();
            super.addDocumentListener(listener);
        }
    }
    
    public void removeDocumentListener(DocumentListener listener)
    {
        synchronized (listeningStyles)
        {
            super.removeDocumentListener(listener);
            // Checked after removing, so it holds only once the last listener is gone.
            if ( listenerList.getListenerCount(DocumentListener.class) == 0)
                uninstallStyleContextListener();
        }
    }
    
    private void installStyleContextListener()
    {
        // The guard keeps a second install from adding another context listener; the style set is
        // synced right after the context listener is added.
        if (styleContextChangeListener == null)
        {
            styleContextChangeListener = new StyleContextChangeHandler();
            styleContext.addChangeListener(styleContextChangeListener);
            updateStylesListeningTo();
        }
    }

    private void uninstallStyleContextListener()
    {
        if (styleContextChangeListener != null)
        {
            // The context listener is removed first, then the per-style listeners.
            styleContext.removeChangeListener(styleContextChangeListener);
            styleContextChangeListener = null;
            removeStylesListeningTo();
        }
    }

    /**
       Change event fired when the token sets of a range of lines
       have been updated.
    */
    public class TokenSetUpdateEvent extends DefaultDocumentEvent
    {
        public TokenSetUpdateEvent(int startOffset, int length, EventType type)
        {
            super(startOffset, length, type);
        }
    }

    /**
     * With replace, all existing attributes are removed before the new ones are added; otherwise
     * the new ones are added on top, overriding equal keys.
     */
    private static void setElementAttributes(Element e, AttributeSet attr, boolean replace)
    {
        AbstractElement element = (AbstractElement)e;
        if (replace)
            element.removeAttributes(element.getAttributes());
        element.addAttributes(attr);
    }

    public void setRootAttributes(AttributeSet attr, boolean replace)
    {
      writeLock();
      try {
            setElementAttributes(getDefaultRootElement(), attr, replace);
            final DefaultDocumentEvent changes = new DefaultDocumentEvent(0, getLength(), DocumentEvent.EventType.CHANGE);
            // The change event is delivered later on the event dispatch thread and is fired under
            // a read lock.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    readLock();
                    try {
                        fireChangedUpdate(changes);
                    } finally {
                        readUnlock();
                    }
                }
            });
      } finally {
        writeUnlock();
      }
    }

    public void setParagraphAttributes(int offset, int length, AttributeSet attr, boolean replace)
    {
      writeLock();
      try {
        Element root = getDefaultRootElement();
        int index = root.getElementIndex(offset);
        Element paragraph;
        do {
            paragraph = root.getElement(index++);
            setElementAttributes(paragraph, attr, replace);
        } while (paragraph.getEndOffset() < offset + length);
        DefaultDocumentEvent changes = new DefaultDocumentEvent(offset, length, DocumentEvent.EventType.CHANGE);
        // Unlike setRootAttributes, the event is fired at once, still inside the write lock.
        fireChangedUpdate(changes);
      } finally {
        writeUnlock();
      }
    }

    /**
     * Returns a fixed view of the token at pos: the line start, token set and token index are
     * captured when it is created. It requires a tokenizer.
     */
    public TokenInfo getTokenInfoForPosition(int pos) {
        final Tokenizer<X> tokenizer = getTokenizer();
        if (tokenizer == null) {
            throw new IllegalStateException("Cannot access token data when tokenizer is null");
        }
        class Info extends TokenInfo {
            final int paragraphStartOffset;
            final TokenSet<X> tokens;
            final int token;

            Info(int pos) {
                TokenizedLineElement paragraph = (TokenizedLineElement)SyntaxDocument.this.getParagraphElement(pos);
                paragraphStartOffset = paragraph.getStartOffset();
                tokens = paragraph.getLineFullContext();
                // Token sets use line-relative offsets, so the line start is subtracted from pos.
                token = tokens.getTokenIndexAtPosition(pos - paragraphStartOffset);
            }

            public String getTokenStyle() {
                return tokenizer.getStyleName(tokens.getTokenType(token));
            }

            public int getTokenType() {
                return tokens.getTokenType(token);
            }

            public int getTokenLength() {
                return tokens.getTokenLength(token);
            }

            public int getTokenStartOffset() {
                // Example: a line starting at 100 with a token at 4 to 9 gives document offsets
                // 104 to 109.
                return paragraphStartOffset + tokens.getTokenStartOffset(token);
            }

            public int getTokenEndOffset() {
                return paragraphStartOffset + tokens.getTokenEndOffset(token);
            }

            public String getTokenText() {
                try {
                    int p0 = paragraphStartOffset + tokens.getTokenStartOffset(token);
                    int p1 = paragraphStartOffset + tokens.getTokenEndOffset(token);
                    return SyntaxDocument.this.getText(p0, p1 - p0);
                } catch (BadLocationException ex) {
                    // Thrown when the captured offsets no longer lie inside the document.
                    throw new IllegalStateException("Stale data");
                }
            }

            @Override
            public Segment getTokenText(Segment text) {
                try {
                    int p0 = paragraphStartOffset + tokens.getTokenStartOffset(token);
                    int p1 = paragraphStartOffset + tokens.getTokenEndOffset(token);
                    SyntaxDocument.this.getText(p0, p1 - p0, text);
                    return text;
                } catch (BadLocationException ex) {
                    throw new IllegalStateException("Stale data");
                }
            }
        }
        return new Info(pos);
    }

    /**
     * Cursor that moves token by token across lines, starting at the token containing pos. The
     * line count is read once, so it follows the line structure as it was at creation.
     */
    public TokenWalker getTokenWalkerForPosition(int pos) {
        final Tokenizer<X> tokenizer = getTokenizer();
        if (tokenizer == null) {
            throw new IllegalStateException("Cannot access token data when tokenizer is null");
        }
        final class Walker extends TokenWalker {
            final Element root;
            final int paragraphCount;
            int paragraphIndex;
            int paragraphStartOffset;
            TokenSet<X> tokens;
            int tokenCount;
            int token;

            Walker(int pos) {
                root = SyntaxDocument.this.getDefaultRootElement();
                paragraphCount = root.getElementCount();
                paragraphIndex = root.getElementIndex(pos);
                // update loads the line; the first token index then comes from pos relative to
                // that line's start.
                update();
                token = tokens.getTokenIndexAtPosition(pos - paragraphStartOffset);
            }

            public boolean next() {
                // After the last token of a line it moves to token 0 of the next line. At the end
                // of the last line both indexes are put back, so the cursor stays on the last
                // token and returns false.
                if (++token >= tokenCount) {
                    if (++paragraphIndex >= paragraphCount) {
                        --paragraphIndex;
                        --token;
                        return false;
                    }
                    update();
                    token = 0;
                }
                return true;
            }

            public boolean previous() {
                // Before token 0 it moves to the last token of the previous line; on the first
                // line it stays at token 0 and returns false.
                if (--token < 0) {
                    if (--paragraphIndex < 0) {
                        paragraphIndex = 0;
                        token = 0;
                        return false;
                    }
                    update();
                    token = tokenCount - 1;
                }
                return true;
            }

            /**
             * Loads the start offset, token set and token count for paragraphIndex; it must run
             * whenever paragraphIndex changes.
             */
            void update() {
                TokenizedLineElement paragraph = (TokenizedLineElement)root.getElement(paragraphIndex);
                paragraphStartOffset = paragraph.getStartOffset();
                tokens = paragraph.getLineFullContext();
                tokenCount = tokens.getTokenCount();
            }

            public String getTokenStyle() {
                return tokenizer.getStyleName(tokens.getTokenType(token));
            }

            public int getTokenType() {
                return tokens.getTokenType(token);
            }

            public int getTokenLength() {
                return tokens.getTokenLength(token);
            }

            public int getTokenStartOffset() {
                return paragraphStartOffset + tokens.getTokenStartOffset(token);
            }

            public int getTokenEndOffset() {
                return paragraphStartOffset + tokens.getTokenEndOffset(token);
            }

            public String getTokenText() {
                try {
                    int p0 = paragraphStartOffset + tokens.getTokenStartOffset(token);
                    int p1 = paragraphStartOffset + tokens.getTokenEndOffset(token);
                    return SyntaxDocument.this.getText(p0, p1 - p0);
                } catch (BadLocationException ex) {
                    throw new IllegalStateException("Stale data");
                }
            }

            @Override
            public Segment getTokenText(Segment text) {
                try {
                    int p0 = paragraphStartOffset + tokens.getTokenStartOffset(token);
                    int p1 = paragraphStartOffset + tokens.getTokenEndOffset(token);
                    SyntaxDocument.this.getText(p0, p1 - p0, text);
                    return text;
                } catch (BadLocationException ex) {
                    throw new IllegalStateException("Stale data");
                }
            }
        }
        return new Walker(pos);
    }
}
