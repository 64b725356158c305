/*
 * Builds a registration dialog; when the fee is unpaid it also shows the evaluation days left and
 * a read-only message, followed by a user-name field prefilled by readUserName and a code field.
 * The Register button runs confirm, which checks the code with isValidCode and stores USERID and
 * RC only on success, setting result to 1; Pay sets result to 0 and closes. isValidCode compares a
 * five-character key with computeCode, a small stack interpreter that runs CHECK_PROGRAM once for
 * each name character and keeps the final value.
 */
import java.awt.Button;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Dialog to collect user info for registration and help user register.
 */
public class RegistrationPanel extends BaseDialog
    implements ActionListener
{
    /** Text fields for registration code and user name. */
    private TextField codeField, userNameField;
    
    /** The Pay button. */
    private Button payButton;
    
    /** The Register button. */
    private Button registerButton;
    
    /** The Close button, only shown on some platforms. */
    private Button closeButton = null;
    
    /** Indicates result of panel. */
    public int result = -1;
    
    /**
     * Stack program that derives the registration code from a user name.
     */
    private static final int[] CHECK_PROGRAM =
    {
        -1, 0, -20, 3792, -8, -3, -6, -2, 5, -6, -5, 27, -1, 3, -8, -7, -17, -6
    };
    
    /**
     * Build the registration panel.
     * @param word app
     * @param preTitle label
     * @param paid true if customer paid registration fee
     * @param days evaluation days remaining, ignored if paid
     */
    public RegistrationPanel(CrozzWord word, String preTitle, boolean paid, int days)
    {
        super(word, preTitle);
        Font fixedFont = this.word.generalFont;
        
        this.setLayout(new GridBagLayout());
        Insets insets = new Insets(0, 0, 2, 0);
        int row = 0;
        
        TextArea aboutText = null;
        if (!paid)
        {
            Component comp;
            // Zero or negative days means the evaluation has expired.
            if (days <= 0)
            {
                comp = WidgetUtils.createLabel(this.word, "Expired", true, fixedFont);
            }
            else
            {
                // The count picks the singular message key; 1 gives "< 1 " followed by the EvalRem
                // text, and 3 uses EvalRems.
                String text =
                    "< " + days + ' ' + this.word.localize(days == 1 ? "EvalRem" : "EvalRems");
                comp = WidgetUtils.createLabel(null, text, true, fixedFont);
            }
            WidgetUtils.addToGridBag(
                this, comp, 0, row, 3, 1, 1.0, 0.0, insets);
            ++row;
            
            // The message uses '~' for line breaks.
            String about = this.word.localize("RegM").replace('~', '\n');
            // The message area is 8 rows by 40 columns; its 1.0 vertical weight below lets it take
            // any spare height.
            aboutText = new TextArea(about, 8, 40);
            aboutText.setEditable(false);
            if (fixedFont != null)
                aboutText.setFont(fixedFont);
            WidgetUtils.addToGridBag(
                this, aboutText, 0, row, 3, 1, 1.0, 1.0, insets);
            ++row;
        }
        
        if (paid)
        {
            WidgetUtils.addToGridBag(this,
                WidgetUtils.createLabel(this.word, "Regd", true, fixedFont),
                0, row, 3, 1, 1.0, 0.0, insets);
        }
        else
        {
            // The unpaid label spans two columns so the Pay button fits into column 2.
            WidgetUtils.addToGridBag(this,
                WidgetUtils.createLabel(this.word, "Reg$", true, fixedFont),
                0, row, 2, 1, 1.0, 0.0, insets);
            payButton = WidgetUtils.createButton(this, this.word, "Pay", true, fixedFont);
            WidgetUtils.addToGridBag(this, payButton, 2, row, 1, 1, 0.0, 0.0, insets);
        }
        ++row;
        
        // The field is prefilled from the stored ID, the system user or a business card.
        String userName = readUserName(this.word);
        WidgetUtils.addToGridBag(this,
            WidgetUtils.createLabel(this.word, "User", true, fixedFont),
            0, row, 1, 1, 0.0, 0.0, insets);
        userNameField = new TextField(userName, 25);
        if (fixedFont != null)
            userNameField.setFont(fixedFont);
        WidgetUtils.addToGridBag(this, userNameField, 1, row, 2, 1, 1.0, 0.0, insets);
        
        ++row;
        // From here on rows use null insets instead of the 2-pixel bottom gap.
        insets = null;
        WidgetUtils.addToGridBag(this,
            WidgetUtils.createLabel(this.word, "RC", true, fixedFont),
            0, row, 1, 1, 0.0, 0.0, insets);
        String key = "";
        codeField = WidgetUtils.createTextField(
            null, this.word, key, 10, '\0', true, fixedFont);
        WidgetUtils.addToGridBag(this, codeField, 1, row, 1, 1, 1.0, 0.0, insets);
        registerButton = WidgetUtils.createButton(
            this, this.word, "Set", true, fixedFont);
        WidgetUtils.addToGridBag(this, registerButton, 2, row, 1, 1, 0.0, 0.0, insets);
        
        // Only this platform gets an explicit Close button, placed on its own row below the code.
        if (this.word.epocPlatform)
        {
            closeButton = WidgetUtils.createButton(
                this, this.word, "Close", true, fixedFont);
            WidgetUtils.addToGridBag(this, closeButton, 0, row + 1, 1, 1, 0.0, 0.0, insets);
        }
        this.positionDialog(true, false, -1);
        // The caret is reset after layout so the message shows from its first line.
        if (aboutText != null)
            aboutText.setCaretPosition(0);
    }
    
    /**
     * Make sure parameters line up and close dialog.
     */
    public void confirm()
    {
        // Enter-style confirms are ignored while Register is disabled.
        if (this.registerButton.isEnabled())
        {
            String key = this.codeField.getText().trim();
            String userId = this.userNameField.getText().trim();
            // Both arguments are non-null here, so isValidCode checks the typed values rather than
            // the stored ones.
            boolean validated = RegistrationPanel.isValidCode(this.word, key, userId);
            if (validated)
            {
                this.word.setPref("USERID", userId);
                this.word.setPref("RC", key);
                this.result = 1;
            }
            // The status is shown either way, but on failure the dialog still closes with result
            // left at -1.
            this.word.showError("Status", this.word.localize(validated ? "Regd" : "*Reg"));
            this.close();
        }
    }
    
    /**
     * Respond to Register and other buttons.
     */
    public void actionPerformed(ActionEvent event)
    {
        Object source = event.getSource();
        // Pay closes with result 0, so the caller can tell it apart from success (1) and plain
        // close (-1).
        if (source == this.payButton)
        {
            this.result = 0;
            this.close();
        }
        else if (source == this.registerButton)
            this.confirm();
        else if (source == this.closeButton)
            this.close();
    }
    
    /**
     * Retrieve user name from properties or business card.
     * @param word application
     * @return user name
     */
    public static String readUserName(CrozzWord word)
    {
        String user = word.getPref("USERID");
        // An empty stored ID falls back to the system user name.
        if (user.length() == 0)
            user = word.getSystemProperty("user.name", "");
        // Ignore generic account names.
        if (user.equals("root") || user.equals("Reference"))
            user = "";
        else if (user.length() > 0)
            return user;
        // Otherwise look for a full name in the address book's business card.
        if (new File("/home/root/Applications/addressbook/businesscard.vcf").exists())
        {
            // Only the first line starting with "FN:" is used, with surrounding spaces trimmed;
            // "FN:  A B " gives "A B".
            final String FULL_NAME = "FN:";
            BufferedReader in = null;
            try
            {
                in = new BufferedReader(new InputStreamReader(new FileInputStream(
                    "/home/root/Applications/addressbook/businesscard.vcf")));
                String line;
                while ((line = in.readLine()) != null)
                {
                    if (line.startsWith(FULL_NAME))
                    {
                        user = line.substring(FULL_NAME.length()).trim();
                        break;
                    }
                }
            }
            catch (IOException e) {}
            finally
            {
                // The reader is closed in finally so a read error does not leave the file open.
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException eio) {}
                }
            }
        }
        // This returns "" when no usable name is found, and such a name then fails computeCode's
        // length check.
        return user;
    }
    
    /**
     * Check if a loaded registration code is valid.
     */
    public static boolean isValidCode(CrozzWord word, String key, String userId)
    {
        // A null key means the stored RC preference is checked, for example at startup.
        if (key == null)
            key = word.getPref("RC");
        // Any key that is not exactly five characters fails before any computing.
        if (key.length() != 5)
            return false;
        
        String currentId = RegistrationPanel.readUserName(word);
        if (userId == null)
            userId = currentId;
        if (!userId.equals(currentId))
        {
            if (userId.indexOf('@') <= 0 || userId.indexOf('.') <= 0)
                return false;
        }
        return key.equals(RegistrationPanel.computeCode(RegistrationPanel.CHECK_PROGRAM, userId));
    }
    
    /**
     * Compute a registration code by running a stack program over up to ten
     * characters of a user name.
     * @param program the stack program
     * @param userString the username, at least 5 characters
     * @return the code as five digits, or "" if the name is too short
     */
    private static String computeCode(int[] program, String userString)
    {
        // Names shorter than five characters yield "", which can never equal a five-character key.
        int max = userString.length();
        if (max < 5)
            return "";
        if (max > 10)
        {
            // Long names without '@' keep their first and last five characters; "abcdefghijkl"
            // becomes "abcdehijkl", while names with '@' are only cut to their first ten.
            if (userString.indexOf('@') < 0)
            {
                userString = userString.substring(0, 5) +
                    userString.substring(max - 5, max);
            }
            max = 10;
        }

        int index = 0, accumulate = 0, loadedValue = 0, loadStackPtr = 0;
        int col, result = 0;
        int programLength = program.length;
        // The stack is as long as the program, which is enough because each cell pushes exactly
        // one value.
        int[] loadStack = new int[programLength];
        for (int i = 0; i < max; ++i)
        {
            col = userString.charAt(i);
            // The stack is cleared for each character, so only result carries state from one
            // character to the next.
            loadStackPtr = 0;
            for (int cell = 0; cell < programLength; ++cell)
            {
                loadedValue = program[cell];
                // Operators below -3 pop one operand, below -5 two.
                if (loadedValue < -3)
                {
                    loadStackPtr--;
                    // The top of the stack becomes the right operand, accumulate, and the next one
                    // down becomes the left operand, index.
                    accumulate = loadStack[loadStackPtr];
                    if (loadedValue < -5)
                    {
                        loadStackPtr--;
                        index = loadStack[loadStackPtr];
                    }
                }
                // Other values are pushed unchanged.
                switch (-loadedValue)
                {
                    case 1: // character position
                        loadedValue = i;
                        break;
                    case 2: // character
                        loadedValue = col;
                        break;
                    case 3: // previous result
                        loadedValue = result;
                        break;
                    case 4:
                        loadedValue = (accumulate == 0 ? 1 : 0);
                        break;
                    case 5:
                        loadedValue = ~accumulate;
                        break;
                    case 6:
                        loadedValue = index + accumulate;
                        break;
                    case 7:
                        loadedValue = index - accumulate;
                        break;
                    case 8:
                        loadedValue = index * accumulate;
                        break;
                    case 9:
                        loadedValue = index / accumulate;
                        break;
                    case 10:
                        loadedValue = index % accumulate;
                        break;
                    case 11:
                        loadedValue = index & accumulate;
                        break;
                    case 12:
                        loadedValue = index | accumulate;
                        break;
                    case 13:
                        loadedValue = index ^ accumulate;
                        break;
                    case 14:
                        loadedValue = (index > accumulate ? 1 : 0);
                        break;
                    case 15:
                        loadedValue = (index < accumulate ? 1 : 0);
                        break;
                    case 16:
                        loadedValue = index >> accumulate;
                        break;
                    case 17:
                        loadedValue = index << accumulate;
                        break;
                    case 18:
                        loadedValue = (index > 0 && accumulate > 0 ? 1 : 0);
                        break;
                    case 19:
                        loadedValue = (index > 0 || accumulate > 0 ? 1 : 0);
                        break;
                    case 20:
                        loadedValue = (index == accumulate ? 1 : 0);
                        break;
                    case 21:
                        loadedValue = (index >= accumulate ? 1 : 0);
                        break;
                    case 22:
                        loadedValue = (index <= accumulate ? 1 : 0);
                        break;
                    case 23:
                        loadedValue = (index != accumulate ? 1 : 0);
                        break;
                }
                // Wrap into the range 0-65535.
                loadedValue %= 65536;
                if (loadedValue < 0)
                    loadedValue += 65536;
                loadStack[loadStackPtr++] = loadedValue;
            }
            // The top of the stack after the last cell is this character's result, and opcode -3
            // reads it back for the next character.
            result = loadStack[loadStackPtr - 1];
        }
        // The final result is padded to five characters so it can match the length-5 key.
        return WidgetUtils.padNumber(result, 5);
    }
}
