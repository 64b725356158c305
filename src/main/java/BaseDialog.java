import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A new AWT Dialog class that can be closed by typing ESCAPE
 */

public class BaseDialog
extends Dialog
implements KeyListener, ContainerListener {

    /** The main object representing CrozzWord */
    public CrozzWord word;

    // ----- CONSTRUCTORS -----

    /** Create the dialog
     *  @param owner: the CrozzWord whose frame owns this dialog
     *  @param resourceId: resource ID of the dialog title
     */
    public BaseDialog(CrozzWord owner, String resourceId) {
        // The dialog is modal and owned by the main frame, with a localized title.
        super(owner.frame, owner.localize(resourceId), true);

        word = owner;

        addWindowListener(new WindowAdapter() {
            /** Process closing events and hide this dialog. */
            public void windowClosing(WindowEvent e) {
                close();
            }});

        // handle key presses

        addKeyListener(this);
        addContainerListener(this);
    }

    // ----- INSTANCE METHODS -----

    /** Hide this dialog. */
    public void close() {
        // Focus goes back to the board after hiding, so typing continues on the puzzle.
        setVisible(false);
        // an error shown while the program starts comes before the board
        if (word.board != null) {
            word.board.requestFocus();
        }
    }

    /** Method to be called when RETURN is hit */
    public void confirm() {}

    /** Process key-pressed event */
    public void keyPressed(KeyEvent e) {}

    /** Process key-released event */
    public void keyReleased(KeyEvent e) {
        int code = e.getKeyCode();
        int modifiers = e.getModifiers();

        // Escape always closes; Mac platforms also close on the menu shortcut plus W.
        if (code == KeyEvent.VK_ESCAPE
        || word.macLevel > 0 && code == KeyEvent.VK_W
        && (modifiers & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {

            // The key event time is recorded on the owner before closing.
            word.timestamp = e.getWhen();
            close();

        } else if (code == KeyEvent.VK_ENTER) {

            confirm();
        }
    }

    /** Process key-typed event */
    public void keyTyped(KeyEvent e) {}

    /** Process component-added event */
    public void componentAdded(ContainerEvent e) {
        // Every added child gets this listener, so Escape and Enter work whichever component has
        // focus.
        e.getChild().addKeyListener(this);
    }

    /** Process component-removed event */
    public void componentRemoved(ContainerEvent e) {}

    /** Set boundaries and location for this dialog.
     * @param vertical: use the full window width if TRUE
     * @param horizontal: use the full window height if TRUE
     * @param type: 0 to centre the dialog, 1 to place it at the bottom left
     */
    public void positionDialog(boolean vertical, boolean horizontal, int type) {
        // Packing first gives the natural size that is then clamped to the window.
        pack();

        Dimension winSize = word.getWindowSize(vertical, horizontal);
        Dimension size = getSize();

        int wx = winSize.width;
        int hx = winSize.height;
        int wd = vertical ? wx : Math.min(wx, size.width);
        // 20 pixels are added to the packed height before clamping to the window height.
        int hd = horizontal ? hx : Math.min(hx, size.height + 20);

        setSize(wd, hd);

        if (!word.customSize) {
            setResizable(false);
        }

        switch (type) {
        // Shifting right by one halves the free space to centre the dialog.
        case 0: setLocation((wx - wd) >> 1, (hx - hd) >> 1); break;
        // Bottom-left placement sets the top edge 15 pixels lower than flush with the window
        // bottom.
        case 1: setLocation(0, hx - hd + 15);                break;
        }
    }

    /** Apply a new font to all components in this dialog. */
    public void applyFont(Font font) {
        if (font == null) return;
        Component[] components = getComponents();

        // Only direct children get the font; nested components keep their own.
        for (int i = components.length - 1; i >= 0; --i) {
            components[i].setFont(font);
        }
    }
}
