/*
 * Reads the file named by the first argument as UTF-8 into a SyntaxDocument and prints each token
 * with its style, grouped under the line it starts on. ExampleTokenizer is called once per line
 * with the state the line before ended in, so an open block comment carries into the lines after
 * it. main walks the tokens from offset 0 with a TokenWalker and finds each token's line through
 * the root element, then prints the completions for the prefix in the second argument.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import torn.editor.syntax.DefaultTokenSet;
import torn.editor.syntax.ParagraphState;
import torn.editor.syntax.SyntaxDocument;
import torn.editor.syntax.TokenSet;
import torn.editor.syntax.TokenWalker;
import torn.editor.syntax.Tokenizer;

/**
   Loads a file into a <code>SyntaxDocument</code>, prints its tokens
   line by line, then the completions of a prefix.
   Usage: <code>java -cp target/classes examples/SyntaxDocumentExample.java FILE PREFIX</code>
*/
public class SyntaxDocumentExample {
    /**
     * COMMENT means a block comment is still open at the line's end, so the next line starts
     * inside it.
     */
    enum State implements ParagraphState { CODE, COMMENT }

    /**
     * These values must match the order of the names in getStyleName, which indexes its array by
     * token type.
     */
    static final int WORD = 0;
    static final int COMMENT = 1;
    static final int OTHER = 2;

    /** Runs of letters and digits, comments that may span lines, any other single character. */
    static class ExampleTokenizer implements Tokenizer<State> {
        public TokenSet<State> tokenizeLine(State state, char[] text, int offset, int count, int startOffset, SyntaxDocument<State> document) {
            // Each token takes at least one character, so count entries are enough; both arrays
            // are trimmed to the real token count at the end.
            int[] types = new int[count];
            int[] ends = new int[count];
            int tokens = 0;
            boolean comment = state == State.COMMENT;
            int end = offset + count;
            for (int i = offset; i < end; ) {
                if (comment || text[i] == '/' && i + 1 < end && text[i + 1] == '*') {
                    i += comment ? 0 : 2;
                    comment = true;
                    while (i < end && comment) {
                        comment = !(text[i] == '*' && i + 1 < end && text[i + 1] == '/');
                        i += comment ? 1 : 2;
                    }
                    types[tokens] = COMMENT;
                } else if (Character.isLetterOrDigit(text[i])) {
                    while (i < end && Character.isLetterOrDigit(text[i])) {
                        i++;
                    }
                    types[tokens] = WORD;
                } else {
                    i++;
                    types[tokens] = OTHER;
                }
                // Ends are relative to the line's start, as DefaultTokenSet expects.
                ends[tokens++] = i - offset;
            }
            return new DefaultTokenSet<State>(Arrays.copyOf(types, tokens), Arrays.copyOf(ends, tokens),
                    comment ? State.COMMENT : State.CODE);
        }

        public String getStyleName(int tokenType) {
            return new String[] { "word", "comment", "other" }[tokenType];
        }
    }

    public static void main(String[] args) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        SyntaxDocument<State> document = new SyntaxDocument<State>(new ExampleTokenizer());
        document.insertString(0, text, null);
        TokenWalker walker = document.getTokenWalkerForPosition(0);
        // Starts below every line index, so the first token always prints a header.
        int line = -1;
        do {
            int tokenLine = document.getDefaultRootElement().getElementIndex(walker.getTokenStartOffset());
            if (tokenLine != line) {
                line = tokenLine;
                System.out.print((line > 0 ? "\n" : "") + "line " + (line + 1) + ":");
            }
            // Escaping newlines keeps each source line's tokens on one output line.
            System.out.print(" " + walker.getTokenStyle() + " \"" + walker.getTokenText().replace("\n", "\\n") + "\"");
        } while (walker.next());
        System.out.println();
        System.out.println("completions of " + args[1] + ": " + document.getTextForAutocomplete(args[1]));
    }
}
