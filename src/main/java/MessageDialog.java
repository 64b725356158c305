import java.awt.Button;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A resizable message dialog with customizable buttons
 */

public class MessageDialog
extends BaseDialog
implements ActionListener {

    // ----- RESOURCES -----

    /*label*/ private Label messageLabel = null;
    /*text*/ private TextArea messageArea = null;

    /** Buttons */
    private Button[] buttons;

    /** Values associated with buttons */
    private int[] buttonIds;

    /** Value associated with last clicked button or default value */
    public int result;

    // ----- CONSTRUCTORS -----

    /** Create a message dialog.
     * @param owner: the CrozzWord whose frame owns this dialog
     * @param title: the title or its ID in the resource bundle
     * @param message: the message text
     * @param buttonLabels: label of each button
     * @param buttonEnabled: enabled state of each button
     * @param position: 0 to centre the dialog, 1 to place it at the bottom left
     */
    public MessageDialog(CrozzWord owner, String title, String message,
    String[] buttonLabels, boolean[] buttonEnabled, byte position) {

        super(owner, title);

        Component messageComponent = null;
        Font font = owner.generalFont;
        int i;

        // add label with explanations

        if (message.indexOf('\n') < 0) {

            // single-line text message: use a label
            messageComponent = messageLabel =
                WidgetUtils.createLabel(null, message, true, font);

        } else {

            // display message as a text area
            messageComponent = messageArea = new TextArea(message);
            messageArea.setEditable(false);
            if (font != null) {
                messageArea.setFont(font);
            }
        }

        // On EPOC a dialog with no button labels still gets a Close button.
        if (word.epocPlatform && buttonLabels == null) {
            buttonLabels = word.getStringArray("Close", false);
            buttonEnabled = FileConstants.allEnabled;
        }

        // create a grid bag for all buttons and explanations
        if (buttonLabels != null) {
            setLayout(new GridBagLayout());

            Insets labelInsets = new Insets(0, 0, 2, 0);
            Insets buttonInsets = null;

            int nButtons = buttonLabels.length;
            int columns = nButtons;
            int y = 0;
            double labelWeightY = .5;
            double buttonWeightY = .0;
            double labelWeightX = 1.0;
            // Each button gets an equal share of horizontal weight; a single button gets none.
            double buttonWeightX = columns == 1 ? .0 : (1. / columns);

            // add message
            WidgetUtils.addToGridBag(this, messageComponent, 0, y, columns, 1,
                labelWeightX, labelWeightY, labelInsets);
            ++ y;

            // add buttons
            buttons = new Button[nButtons];
            this.buttonIds = new int[nButtons];
            // The default result is the last button's value, used if the dialog is closed without
            // a button.
            result = nButtons - 1;
            for (i = 0; i < nButtons; ++i) {
                buttons[i] = WidgetUtils.createButton(
                    this, null, buttonLabels[i], buttonEnabled[i], font);
                WidgetUtils.addToGridBag(this, buttons[i], i, y, 1, 1,
                    buttonWeightX, buttonWeightY, buttonInsets);
                // Button values start as their index; setButton can replace them.
                buttonIds[i] = i;
            }
        } else {
            // Without buttons the result stays -1 and confirm closes nothing.
            result = -1;
            add(messageComponent);
        }

        positionDialog(true, false, position);

        if (messageArea != null) {
            // Scrolls a long message back to its start after layout.
            messageArea.setCaretPosition(0);
        }
    }

    // ----- INSTANCE METHODS -----

    /** Choose the first enabled button and close. */
    public void confirm() {
        // With no buttons Enter does nothing and the dialog stays open.
        if (buttons == null) return;
        int n = buttons.length;

        // If no button is enabled the result keeps its previous value.
        for (int i = 0; i < n; ++i) {
            if (buttons[i].isEnabled()) {
                result = buttonIds[i];
                break;
            }
        }

        close();
    }

    /** Process button-pressed events.
     * @param e: the event fired.
    */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        int n = buttons.length;

        for (int i = 0; i < n; ++i) {
            if (buttons[i] == src) {
                result = buttonIds[i];
                break;
            }
        }
        close();
    }

    /** Enable or disable a specific button and associate it with an ID. */
    public void setButton(int n, boolean enable, int id, String label) {
        Button b = buttons[n];

        if (label != null) b.setLabel(word.localize(label));
        b.setEnabled(enable);
        // The new id also becomes the default result.
        result = buttonIds[n] = id;
    }

    // ----- SETTERS -----

    /** Call this method to display a message. */
    public void showMessage(String title, String text) {
        showTitledMessage(title, null, text);
    }

    /** Call this method to display an error message. */
    public void showError(String title, String text) {
        // The title becomes the localized "Error" with the localized title as subtitle.
        showTitledMessage("Error", word.localize(title), text);
    }

    /** Call this method to display a message with title.
     * @param title: new title or its identifier in the resource bundle;
     *               null for no change.
     * @param subtitle: new sub-title;
     *               null for no sub-title.
     * @param message: the message text;
     *               null for no change.
     */
    public void showTitledMessage(String title, String subtitle, String message) {
        if (title != null) {
            title = word.localize(title);
            setTitle(subtitle == null ? title : title + ": " + subtitle);
        }
        if (message != null) {
            if (messageLabel != null) {
                messageLabel.setText(message);
            } else {
                // Exactly one of the label and text area exists, chosen by whether the original
                // message held a newline.
                messageArea.setText(message);
            }
        }
    }
}
