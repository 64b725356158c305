import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * A base dialog that registers for item and action events but ignores both, for subclasses to
 * override.
 */
public class SimpleDialog
extends BaseDialog
implements ItemListener, ActionListener {

    public SimpleDialog(CrozzWord owner, String resourceId) {
        super(owner, resourceId);
    }

    /** Button-pressed events are ignored here.
     * @param e: the event fired.
    */
    public void actionPerformed(ActionEvent e) {}

    /** Item-selected events are ignored here. */
    public void itemStateChanged(ItemEvent e) {}
}
