package torn.editor.syntax;

import javax.swing.event.DocumentEvent;

/**
   Told of an insert or remove before the lines are tokenized again,
   while they still hold their old token sets.
*/
public interface DocumentPreTokenizerListener {
    void insertUpdate(DocumentEvent e);

    void removeUpdate(DocumentEvent e);
}
