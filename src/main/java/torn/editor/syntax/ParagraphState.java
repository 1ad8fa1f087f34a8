package torn.editor.syntax;

/**
   The state a line ends in, which the next line starts from. States
   are compared with <code>equals</code>.
*/
public interface ParagraphState {
}
