/*
 * Tests SyntaxDocument through a regex tokenizer with the same three token kinds as the example,
 * which also counts the lines it is given and can drop trailing tokens so that they no longer
 * cover the line. Listeners record each event as a string, marking pre-tokenizer calls with "pre "
 * and token-set updates with "tokens", so tests can assert the order: pre-tokenizer listeners,
 * then the insert or remove event, then one change spanning the re-tokenized lines. Tokens are
 * read back either by walking them across lines or from a line element's token-set attribute.
 * JUnit builds a new instance for each test, so every test starts with a fresh document and
 * tokenizer.
 */
package torn.editor.syntax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Element;
import javax.swing.text.Segment;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.junit.Test;

public class SyntaxDocumentTest {
    enum State implements ParagraphState { CODE, COMMENT }

    /** Words, comments that may span lines, other single characters; counts the lines it is given. */
    static class CommentTokenizer implements Tokenizer<State> {
        static final Pattern TOKEN = Pattern.compile("(/\\*(?s:.*?)(\\*/|\\z))|(\\w+)|(?s:.)");
        int linesTokenized;
        /** Tokens left out at the end of each line, to make a faulty tokenizer. */
        int droppedTokens;

        public TokenSet<State> tokenizeLine(State state, char[] text, int offset, int count, int startOffset, SyntaxDocument<State> document) {
            linesTokenized++;
            // Inside a comment, the line is read as if it opened one.
            String line = (state == State.COMMENT ? "/*" : "") + new String(text, offset, count);
            int shift = line.length() - count;
            int[] types = new int[count];
            int[] ends = new int[count];
            int tokens = 0;
            boolean comment = false;
            for (Matcher m = TOKEN.matcher(line); m.find(); tokens++) {
                types[tokens] = m.group(1) != null ? 1 : m.group(3) != null ? 0 : 2;
                ends[tokens] = m.end() - shift;
                comment = m.group(1) != null && m.group(2).isEmpty();
            }
            // Dropping trailing tokens leaves the line short of coverage; Integer.MAX_VALUE leaves
            // none.
            tokens = Math.max(0, tokens - droppedTokens);
            return new DefaultTokenSet<State>(Arrays.copyOf(types, tokens), Arrays.copyOf(ends, tokens),
                    comment ? State.COMMENT : State.CODE);
        }

        public String getStyleName(int tokenType) {
            return new String[] { "word", "comment", "other" }[tokenType];
        }
    }

    private final CommentTokenizer tokenizer = new CommentTokenizer();
    private final SyntaxDocument<State> document = new SyntaxDocument<State>(tokenizer);
    private final List<String> events = new ArrayList<String>();
    private final DocumentListener recorder = new DocumentListener() {
        public void insertUpdate(DocumentEvent e) {
            record("", e);
        }

        public void removeUpdate(DocumentEvent e) {
            record("", e);
        }

        public void changedUpdate(DocumentEvent e) {
            record("", e);
        }
    };
    private final DocumentPreTokenizerListener preRecorder = new DocumentPreTokenizerListener() {
        public void insertUpdate(DocumentEvent e) {
            record("pre ", e);
        }

        public void removeUpdate(DocumentEvent e) {
            record("pre ", e);
        }
    };

    private void record(String prefix, DocumentEvent e) {
        // Token-set updates arrive as TokenSetUpdateEvent, so "CHANGE tokens 0 6" can be told from
        // a plain "CHANGE 0 6".
        String tokens = e instanceof SyntaxDocument.TokenSetUpdateEvent ? " tokens " : " ";
        events.add(prefix + e.getType() + tokens + e.getOffset() + " " + e.getLength());
    }

    /** All tokens of the document as style:text, found by walking them. */
    private String tokens() {
        StringBuilder tokens = new StringBuilder();
        // The walker starts on the first token and next returns false on the last, so the do-while
        // visits each token once.
        TokenWalker walker = document.getTokenWalkerForPosition(0);
        do {
            tokens.append(walker.getTokenStyle()).append(':').append(walker.getTokenText().replace("\n", "\\n")).append(' ');
        } while (walker.next());
        return tokens.toString().trim();
    }

    private TokenSet<?> lineTokens(SyntaxDocument<State> source, int line) {
        Element element = source.getDefaultRootElement().getElement(line);
        return (TokenSet<?>)element.getAttributes().getAttribute(SyntaxDocument.TOKEN_SET_ATTRIBUTE);
    }

    @Test
    public void createsEmptyDocumentWithOneInitialLine() {
        StyleContext context = new StyleContext();
        SyntaxDocument<State> empty = new SyntaxDocument<State>(context);
        assertSame(context, empty.getStyleContext());
        // An empty document still has one line holding the implicit final newline, so its initial
        // set is one type-0 token of length 1.
        assertEquals(1, empty.getDefaultRootElement().getElementCount());
        TokenSet<?> initial = lineTokens(empty, 0);
        assertEquals(1, initial.getTokenCount());
        assertEquals(0, initial.getTokenType(0));
        assertEquals(1, initial.getTokenLength(0));
        assertThrows(IllegalArgumentException.class, () -> new SyntaxDocument<State>((StyleContext)null));
    }

    @Test
    public void insertTokenizesLinesAfterPreTokenizerListenersAndInsertEvent() throws Exception {
        document.addPreTokenizerLister(preRecorder);
        document.addDocumentListener(recorder);
        document.insertString(0, "ab\ncd", null);
        // Offsets 0 to 6 cover "ab\n" and "cd\n", the second newline being the document's implicit
        // one.
        assertEquals(Arrays.asList("pre INSERT 0 5", "INSERT 0 5", "CHANGE tokens 0 6"), events);
        assertEquals("word:ab other:\\n word:cd other:\\n", tokens());

        document.removePreTokenizerLister(preRecorder);
        events.clear();
        document.insertString(3, "/*", null);
        assertEquals(Arrays.asList("INSERT 3 2", "CHANGE tokens 0 8"), events);
        assertEquals("word:ab other:\\n comment:/*cd\\n", tokens());

        // An edit inside a line that keeps the line's end state still announces its new tokens.
        events.clear();
        document.insertString(1, " ", null);
        // "a b\n" is four characters and still ends in CODE, so no further line is included.
        assertEquals(Arrays.asList("INSERT 1 1", "CHANGE tokens 0 4"), events);
    }

    @Test
    public void removeTokenizesLinesAfterPreTokenizerListenersAndRemoveEvent() throws Exception {
        document.insertString(0, "/*ab\ncd", null);
        document.addPreTokenizerLister(preRecorder);
        document.addDocumentListener(recorder);
        document.remove(0, 2);
        assertEquals(Arrays.asList("pre REMOVE 0 2", "REMOVE 0 2", "CHANGE tokens 0 6"), events);
        assertEquals("word:ab other:\\n word:cd other:\\n", tokens());

        // The line where re-tokenizing stops is in the event too: "b*/" turns from comment to code.
        document.insertString(0, "/*\nb*/\n", null);
        events.clear();
        document.remove(0, 2);
        assertEquals(Arrays.asList("pre REMOVE 0 2", "REMOVE 0 2", "CHANGE tokens 0 5"), events);
    }

    @Test
    public void endStateIsCarriedUntilALineEndsInItsOldState() throws Exception {
        document.insertString(0, "a\n/*b\nc*/\nd", null);
        tokenizer.linesTokenized = 0;
        // Removing at a line start tokenizes the line before too; that line ending in its old state
        // does not stop the lines the remove touched from following.
        document.remove(2, 2);
        assertEquals(3, tokenizer.linesTokenized);
        assertEquals("word:a other:\\n word:b other:\\n word:c other:* other:/ other:\\n word:d other:\\n", tokens());

        tokenizer.linesTokenized = 0;
        document.insertString(0, "/*", null);
        assertEquals(3, tokenizer.linesTokenized);
        assertEquals("comment:/*a\\n comment:b\\n comment:c*/ other:\\n word:d other:\\n", tokens());
    }

    @Test
    public void tokenizerWithoutTokensOrShortOfTheLineIsRefused() {
        tokenizer.droppedTokens = Integer.MAX_VALUE;
        IllegalStateException none = assertThrows(IllegalStateException.class, () -> document.insertString(0, "ab", null));
        assertTrue(none.getMessage().contains("no tokens"));
        tokenizer.droppedTokens = 1;
        IllegalStateException shortOfLine = assertThrows(IllegalStateException.class, () -> document.insertString(0, "cd", null));
        // The refused insert of "ab" stays in the text, so the line is "cdab\n", five characters,
        // while dropping the final newline token leaves coverage up to 4.
        assertTrue(shortOfLine.getMessage().contains("expected tokens of length 5, received 4"));
    }

    @Test
    public void setTokenizerAndRevalidateTokenizeEveryLine() throws Exception {
        document.insertString(0, "ab\n/*c", null);
        document.setTokenizer(null);
        assertNull(document.getTokenizer());
        assertEquals(1, lineTokens(document, 1).getTokenCount());
        assertEquals(4, lineTokens(document, 1).getTokenLength(0));

        document.addDocumentListener(recorder);
        tokenizer.linesTokenized = 0;
        document.setTokenizer(tokenizer);
        assertSame(tokenizer, document.getTokenizer());
        assertEquals(2, tokenizer.linesTokenized);
        // Setting a tokenizer fires a plain change, not a TokenSetUpdateEvent, over 0 to 6, the
        // text without the implicit newline.
        assertEquals(Arrays.asList("CHANGE 0 6"), events);
        assertEquals("word:ab other:\\n comment:/*c\\n", tokens());

        document.revalidateDocument();
        // Revalidating tokenizes both lines again, 2 + 2 = 4 in total.
        assertEquals(4, tokenizer.linesTokenized);
        assertEquals(Arrays.asList("CHANGE 0 6", "CHANGE 0 6"), events);
    }

    @Test
    public void oneCharacterDocumentIsTokenizedBySetTokenizer() throws Exception {
        document.setTokenizer(null);
        document.insertString(0, "a", null);
        // Even a one-character text is tokenized when the tokenizer is set, so position 0 answers
        // the word "a".
        document.setTokenizer(tokenizer);
        TokenInfo info = document.getTokenInfoForPosition(0);
        assertEquals("word", info.getTokenStyle());
        assertEquals("a", info.getTokenText());
    }

    @Test
    public void autocompletesWordsOfThreeOrMoreCharactersButNotThePrefix() throws Exception {
        document.insertString(0, "alpha alphabet al\nalp-ha beta", null);
        // "al" is left out as shorter than three characters, "beta" as not starting with "a";
        // "alp-ha" shows that '-' does not split words.
        assertEquals(new HashSet<String>(Arrays.asList("alpha", "alphabet", "alp-ha")), document.getTextForAutocomplete("a"));
        // The prefix itself is not offered.
        assertEquals(new HashSet<String>(Arrays.asList("alphabet")), document.getTextForAutocomplete("alpha"));
    }

    @Test
    public void autocompleteSplitsWordsAtPipeAndOffersAtMostTen() throws Exception {
        StringBuilder text = new StringBuilder("alp|beta");
        for (int i = 10; i < 22; i++) {
            text.append(" w").append(i);
        }
        document.insertString(0, text.toString(), null);
        // '|' splits "alp|beta" into "alp" and "beta", so only "alp" begins with "al".
        assertEquals(new HashSet<String>(Arrays.asList("alp")), document.getTextForAutocomplete("al"));
        // Twelve words, w10 to w21, match, but ten at most are returned.
        assertEquals(10, document.getTextForAutocomplete("w").size());
    }

    @Test
    public void answersTheTokenAtAPosition() throws Exception {
        document.insertString(0, "x\nab cd", null);
        TokenInfo info = document.getTokenInfoForPosition(6);
        assertEquals("word", info.getTokenStyle());
        assertEquals(0, info.getTokenType());
        assertEquals(2, info.getTokenLength());
        // Offsets are in the document: "cd" sits at 5 to 7 after "x\n" and "ab ".
        assertEquals(5, info.getTokenStartOffset());
        assertEquals(7, info.getTokenEndOffset());
        assertEquals("cd", info.getTokenText());
        assertEquals("cd", info.getTokenText(new Segment()).toString());
    }

    @Test
    public void tokenAtEachPositionRespectsTokenBoundaries() throws Exception {
        document.insertString(0, "x\nab cd", null);
        // A position equal to a token's end offset belongs to the next token, so position 4 is the
        // space after "ab", not "ab".
        String[] expected = { "x", "\n", "ab", "ab", " ", "cd", "cd", "\n" };
        for (int pos = 0; pos < expected.length; pos++) {
            assertEquals("at " + pos, expected[pos], document.getTokenInfoForPosition(pos).getTokenText());
        }
    }

    @Test
    public void walksTokensAcrossLinesAndStopsAtBothEnds() throws Exception {
        document.insertString(0, "a/*\nb*/", null);
        TokenWalker walker = document.getTokenWalkerForPosition(0);
        List<String> forward = new ArrayList<String>();
        do {
            forward.add(walker.getTokenStyle() + ":" + walker.getTokenText());
        } while (walker.next());
        // The open comment's first part keeps its newline, and the next line's comment continues
        // from the carried state.
        assertEquals(Arrays.asList("word:a", "comment:/*\n", "comment:b*/", "other:\n"), forward);
        assertFalse(walker.next());
        // next at the end leaves the walker on the last token, the implicit newline at 7.
        assertEquals(7, walker.getTokenStartOffset());

        List<String> backward = new ArrayList<String>();
        while (walker.previous()) {
            backward.add(walker.getTokenText());
        }
        assertEquals(Arrays.asList("b*/", "/*\n", "a"), backward);
        assertFalse(walker.previous());
        // previous at the start leaves the walker on the first token.
        assertEquals("a", walker.getTokenText());
    }

    @Test
    public void tokenDataIsRefusedWithoutTokenizer() {
        SyntaxDocument<State> plain = new SyntaxDocument<State>();
        // The no-argument constructor leaves the tokenizer unset, so token queries fail.
        assertThrows(IllegalStateException.class, () -> plain.getTokenInfoForPosition(0));
        assertThrows(IllegalStateException.class, () -> plain.getTokenWalkerForPosition(0));
    }

    @Test
    public void lineElementsAnswerTheirTokenSet() throws Exception {
        document.insertString(0, "ab\ncd", null);
        Element line = document.getParagraphElement(4);
        assertSame(document.getDefaultRootElement().getElement(1), line);
        // An offset past the end maps to the last line.
        assertSame(line, document.getParagraphElement(100));
        TokenSet<?> tokens = lineTokens(document, 1);
        assertEquals(2, tokens.getTokenCount());
        assertEquals(2, tokens.getTokenEndOffset(0));
        // For "cd\n" the end offsets are relative to the line start: 2 for "cd" and 3 for the
        // newline.
        assertEquals(3, tokens.getTokenEndOffset(1));
    }

    @Test
    public void styleChangesAreFollowedOnlyWhileADocumentListenerIsRegistered() throws Exception {
        StyleContext context = new StyleContext();
        SyntaxDocument<State> styled = new SyntaxDocument<State>(context, tokenizer);
        styled.insertString(0, "ab", null);
        styled.addDocumentListener(recorder);
        StyleConstants.setBold(context.getStyle(StyleContext.DEFAULT_STYLE), true);
        Style added = context.addStyle("keyword", null);
        StyleConstants.setItalic(added, true);
        // Two changes, each over the whole text "ab", 0 to 2, follow the style edits.
        assertEquals(Arrays.asList("CHANGE 0 2", "CHANGE 0 2"), events);

        styled.removeDocumentListener(recorder);
        assertEquals(0, ((StyleContext.NamedStyle)added).getChangeListeners().length);
        // Removing the only document listener also removes the change listeners from the style and
        // the context.
        assertEquals(0, context.getChangeListeners().length);
    }

    @Test
    public void setsAttributesOnCoveredLinesAndOnTheRoot() throws Exception {
        document.insertString(0, "ab\ncd\nef", null);
        document.addDocumentListener(recorder);
        SimpleAttributeSet marked = new SimpleAttributeSet();
        marked.addAttribute("mark", "yes");
        document.setParagraphAttributes(1, 5, marked, false);
        Element root = document.getDefaultRootElement();
        assertEquals("yes", root.getElement(0).getAttributes().getAttribute("mark"));
        assertEquals("yes", root.getElement(1).getAttributes().getAttribute("mark"));
        assertNull(root.getElement(2).getAttributes().getAttribute("mark"));
        // A zero-length range still marks the line holding offset 7.
        document.setParagraphAttributes(7, 0, marked, true);
        assertEquals("yes", root.getElement(2).getAttributes().getAttribute("mark"));
        assertEquals(Arrays.asList("CHANGE 1 5", "CHANGE 7 0"), events);

        document.setRootAttributes(marked, false);
        assertEquals("yes", root.getAttributes().getAttribute("mark"));
        // The root's change over the whole text, 0 to 8, is only seen after waiting on an empty
        // task, which lets the event dispatch thread run the tasks queued before it.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(Arrays.asList("CHANGE 1 5", "CHANGE 7 0", "CHANGE 0 8"), events);
    }
}
