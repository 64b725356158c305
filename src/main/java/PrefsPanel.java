/*
 * Builds a grid-bag preferences dialog whose choices are named after preference keys and
 * preselected from the stored values. Item and text events enable the Set button and keep a
 * preview cell and a sample label in step with the chosen fonts, colors, alignment and cell size.
 * confirm writes each changed control back through setPref only while Set is enabled, then records
 * in pendingState and credentialsChanged what the caller must do after the dialog closes. The
 * browse buttons open a load file dialog that fills the matching path field.
 */
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.File;

/**
 * Panel for preference editing.
 */
public class PrefsPanel extends BaseDialog
    implements ItemListener, ActionListener, TextListener
{
    /**
     * Point sizes for the general, number and guess fonts; createFont parses them with
     * Integer.parseInt, so every entry must be an integer string.
     */
    private static final String[] FONT_SIZES =
        { "7", "8", "9", "10", "11", "12", "14", "16", "18" };
    /**
     * Square sizes for the preview cell; describeSize divides the board size by the chosen value,
     * so none of these may be zero.
     */
    private static final String[] FONT_SIZES_LARGE =
        { "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24",
          "25", "26", "28", "30" };
    
    /** Buttons to browse for browser and help files. */
    private Button webBrowseButton = null, helpBrowseButton = null;
    
    /** The Set button. */
    private Button setButton;
    
    /** The Cancel button. */
    private Button cancelButton;
    
    /** The Reset button. */
    private Button resetButton;
    
    /** Text fields for file locations, site addition and account login. */
    private TextField webField, helpField, siteAddField, userField, passwordField;
    
    /** The Choices for Puzzle Preferences. */
    private Choice genFontNameChoice, genFontSizeChoice,
                   pencilColorChoice, guessFontNameChoice, guessFontSizeChoice, guessColorChoice,
                   squareSizeChoice, guessAlignChoice, numFontNameChoice,
                   numFontSizeChoice, numColorChoice,
                   backgroundColorChoice, selectColorChoice, wordColorChoice,
                   incorrectColorChoice, correctColorChoice, revealColorChoice,
                   updateCategoryChoice, accountChoice, startupChoice;
    
    /** Virtual keyboard entry checkbox. */
    private Checkbox keyboardCheckbox = null;
    
    /** Sample text for font preview. */
    private Label sampleLabel;
    
    /** Sample cell showing the puzzle fonts and colors. */
    private FifteenIcon preview;
    
    /** What needs doing after this type of panel is closed. */
    public byte pendingState = -1;
    
    /** True if account credentials changed. */
    public boolean credentialsChanged = false;
    
    /**
     * Create a Choice from menu items, named and selected by a preference.
     */
    private Choice createChoice(Object menuItems, String pref)
    {
        // The choice starts at item 0 and is then moved to the stored preference value.
        Choice choice = WidgetUtils.createChoice(
            this, menuItems, 0, this.word.generalFont);
        // The name ties the choice to its preference key, so isChoiceSet can write it back without
        // a separate key map.
        choice.setName(pref);
        choice.select(this.word.getPref(pref));
        return choice;
    }
    
    /**
     * If changed, set a Choice field into preferences.
     */
    private boolean isChoiceSet(Choice choice)
    {
        // The boolean from setPref is what confirm uses to decide whether the puzzle needs a
        // refresh.
        return this.word.setPref(choice.getName(), choice.getSelectedItem());
    }
    
    /**
     * If changed, set a TextField into preferences.
     */
    private boolean isFieldSet(TextField field)
    {
        // The null test is needed because userField and passwordField are only built when
        // OpenPuzzleDialog.useSsl is set.
        return field != null && this.word.setPref(field.getName(), field.getText());
    }
    
    /**
     * Start up preferences handler.
     */
    public PrefsPanel(CrozzWord crosser)
    {
        // The title is the localization key "Prefs".
        super(crosser, "Prefs");
        setLayout(new GridBagLayout());
        // Rows get one pixel of bottom spacing when customSize is set; from the General row on,
        // these insets are replaced on the two small platforms.
        Insets insets = new Insets(0, 0, (this.word.customSize ? 1 : 0), 0);
        int row = 0;
        
        Font font = this.word.generalFont;
        boolean registered = this.word.registered;
        
        // Holds the horizontal weight for each of the four grid columns, so the label column 0
        // never takes spare width.
        final int[] weight = { 0, 3, 2, 3 };
        String[] fontNames = Toolkit.getDefaultToolkit().getFontList();
        if (new File("/home/QtPalmtop/lib/fonts/").exists())
        {
            // Add extra font names when the Qtopia font directory exists.
            final String[] EXTRA_FONTS =
            {
                "fixed", "helvetica", "micro", "smallsmooth", "smoothtimes"
            };
            // The extra names go first and the system list follows; for example, three system
            // fonts give eight entries, with the five extras at indexes 0 to 4.
            String[] tmp = fontNames;
            int size = tmp.length;
            fontNames = new String[size + EXTRA_FONTS.length];
            System.arraycopy(EXTRA_FONTS, 0, fontNames, 0, EXTRA_FONTS.length);
            System.arraycopy(tmp, 0, fontNames, EXTRA_FONTS.length, size);
        }
        
        Component browseComp;
        // On these platforms a plain label stands in for the browse button, so webBrowseButton
        // stays null and actionPerformed can never receive it.
        if (this.word.windowsCe || this.word.epocPlatform)
        {
            browseComp =
                WidgetUtils.createLabel(this.word, "Browser", true, font);
        }
        else
        {
            // The chained assignment keeps the button in a field, because actionPerformed tells
            // the browse buttons apart by identity.
            browseComp = webBrowseButton =
                WidgetUtils.createButton(this, this.word, "Browser", true, font);
        }
        WidgetUtils.addToGridBag(this, browseComp, 0, row, 1, 1, weight[0], 0.0, insets);
        webField = WidgetUtils.createTextField(
            this, this.word, "WEB", 9, '\0', true, font);
        WidgetUtils.addToGridBag(this, webField, 1, row, 1, 1, weight[1], 0, insets);
        
        if (this.word.windowsCe || this.word.epocPlatform)
        {
            browseComp = WidgetUtils.createLabel(this.word, "Help", true, font);
        }
        else
        {
            browseComp = helpBrowseButton =
                WidgetUtils.createButton(this, this.word, "Help", true, font);
        }
        WidgetUtils.addToGridBag(this, browseComp, 2, row, 1, 1, weight[2], 0.0, insets);
        helpField = WidgetUtils.createTextField(
            this, this.word, "HELP", 9, '\0', true, font);
        WidgetUtils.addToGridBag(this, helpField, 3, row, 1, 1, weight[3], 0, insets);
        
        ++row;
        WidgetUtils.addToGridBag(
            this, WidgetUtils.createLabel(this.word, "Sites+", registered, font),
            0, row, 1, 1, weight[0], 0.0, insets);
        // Only the category choice is saved with the site entry, and only when registered.
        updateCategoryChoice = this.createChoice(OpenPuzzleDialog.updateUrls, "UPDATECAT");
        WidgetUtils.addToGridBag(this, updateCategoryChoice, 1, row, 1, 1, weight[1], 0.0, insets);
        siteAddField = WidgetUtils.createTextField(
            this, this.word, "SITE_ADD", 16, '\0', registered, font);
        // The site field spans columns 2 and 3.
        WidgetUtils.addToGridBag(this, siteAddField, 2, row, 2, 1, weight[2], 0, insets);
        
        // The account row exists only with SSL; otherwise accountChoice, userField and
        // passwordField remain null, and itemStateChanged and isFieldSet must cope with that.
        if (OpenPuzzleDialog.useSsl)
        {
            ++row;
            // The account choice is built without createChoice, so it has no preference name and
            // is never saved; choosing an account only retargets the user and password fields.
            accountChoice = WidgetUtils.createChoice(
                this, this.word.getList("Accounts", false), 0, font);
            WidgetUtils.addToGridBag(this, accountChoice, 0, row, 1, 1, weight[0], 0.0, insets);
            userField = WidgetUtils.createTextField(
                this, this.word, "NYT_USER", 9, '\0', registered, font);
            WidgetUtils.addToGridBag(this, userField, 1, row, 1, 1, weight[1], 0.0, insets);
            WidgetUtils.addToGridBag(
                this, WidgetUtils.createLabel(this.word, "Pwd", registered, font),
                2, row, 1, 1, weight[2], 0.0, insets);
            // The '*' echo character hides the typed password.
            passwordField = WidgetUtils.createTextField(
                this, this.word, "NYT_PASSWORD", 9, '*', registered, font);
            WidgetUtils.addToGridBag(
                this, passwordField, 3, row, 1, 1, weight[3], 0, insets);
        }
        
        if (this.word.windowsCe)
        {
            // Negative bottom insets pull the following rows closer together on small screens.
            insets = new Insets(0, 0, -4, 0);
        }
        else if (this.word.epocPlatform)
        {
            insets = new Insets(0, 0, -2, 0);
        }
        ++row;
        WidgetUtils.addToGridBag(this,
            WidgetUtils.createLabel(this.word, "General", true, font),
            0, row, 1, 1, weight[0], 0.0, insets);
        genFontNameChoice = this.createChoice(fontNames, "GEN_FONT_NAME");
        WidgetUtils.addToGridBag(this, genFontNameChoice, 1, row, 1, 1, weight[1], 0.0, insets);
        genFontSizeChoice = this.createChoice(FONT_SIZES, "GEN_FONT_SIZE");
        WidgetUtils.addToGridBag(this, genFontSizeChoice, 2, row, 1, 1, weight[2], 0.0, insets);
        // The checkbox is built by hand, so it must register this panel as its item listener
        // itself.
        keyboardCheckbox = new Checkbox(this.word.localize("Kbd"), this.word.getBooleanPref("KBD"));
        keyboardCheckbox.setFont(font);
        keyboardCheckbox.addItemListener(this);
        WidgetUtils.addToGridBag(this, keyboardCheckbox, 3, row, 1, 1, weight[3], 0.0, insets);
        
        ++row;
        WidgetUtils.addToGridBag(
            this, WidgetUtils.createLabel(
            null, this.word.localize("Clue") + '#', true, font),
            0, row, 1, 1, weight[0], 0, insets);
        numFontNameChoice = this.createChoice(fontNames, "NUM_FONT_NAME");
        WidgetUtils.addToGridBag(this, numFontNameChoice, 1, row, 1, 1, weight[1], 0, insets);
        numFontSizeChoice = this.createChoice(FONT_SIZES, "NUM_FONT_SIZE");
        WidgetUtils.addToGridBag(this, numFontSizeChoice, 2, row, 1, 1, weight[2], 0, insets);
        numColorChoice = this.createChoice(CrozzWord.colorNames, "NUM_COLOR");
        WidgetUtils.addToGridBag(this, numColorChoice, 3, row, 1, 1, weight[3], 0, insets);
        
        ++row;
        WidgetUtils.addToGridBag(
            this, WidgetUtils.createLabel(this.word, "Guess", true, font),
            0, row, 1, 1, weight[0], 0, insets);
        guessFontNameChoice = this.createChoice(fontNames, "GUESS_FONT_NAME");
        WidgetUtils.addToGridBag(this, guessFontNameChoice, 1, row, 1, 1, weight[1], 0, insets);
        guessFontSizeChoice = this.createChoice(FONT_SIZES, "GUESS_FONT_SIZE");
        WidgetUtils.addToGridBag(this, guessFontSizeChoice, 2, row, 1, 1, weight[2], 0, insets);
        guessColorChoice = this.createChoice(CrozzWord.colorNames, "GUESS_COLOR");
        WidgetUtils.addToGridBag(this, guessColorChoice, 3, row, 1, 1, weight[3], 0, insets);
        
        ++row;
        // The preference keeps the alignment text, but the preview takes the selected index.
        guessAlignChoice = this.createChoice(
            this.word.getStringArray("Aligns", false), "GUESS_ALIGN");
        WidgetUtils.addToGridBag(this, guessAlignChoice, 1, row, 1, 1, weight[1], 0, insets);
        WidgetUtils.addToGridBag(
            this, WidgetUtils.createLabel(null, "Pencil", true, font),
            2, row, 1, 1, weight[2], 0, insets);
        pencilColorChoice = this.createChoice(CrozzWord.colorNames, "PENCIL_COLOR");
        WidgetUtils.addToGridBag(this, pencilColorChoice, 3, row, 1, 1, weight[3], 0, insets);
        
        ++row;
        // The preview spans this row and the one above.
        squareSizeChoice = this.createChoice(FONT_SIZES_LARGE, "SQUARE_SIZE");
        // Square size and background must exist before the preview, because its constructor reads
        // them.
        backgroundColorChoice = this.createChoice(CrozzWord.colorNames, "BACKGROUND_COLOR");
        // The preview is seeded from the current selections, so every choice it reads must be
        // created above this point.
        preview = new FifteenIcon(
            Integer.parseInt(squareSizeChoice.getSelectedItem()),
            this.createFont(numFontNameChoice, numFontSizeChoice),
            this.createFont(guessFontNameChoice, guessFontSizeChoice),
            this.choiceColor(backgroundColorChoice),
            this.choiceColor(numColorChoice),
            this.choiceColor(guessColorChoice), null, guessAlignChoice.getSelectedIndex());
        // The preview sits at row - 1 with a height of two, filling column 0 of both the Pencil
        // row and this row.
        WidgetUtils.addToGridBag(this, preview, 0, row - 1, 1, 2, weight[0], 0, insets);
        // The sample label starts with the board size in cells for the current square size.
        sampleLabel = new Label(describeSize(preview.size));
        sampleLabel.setFont(font);
        WidgetUtils.addToGridBag(this, sampleLabel, 1, row, 1, 1, weight[1], 0, insets);
        WidgetUtils.addToGridBag(this, squareSizeChoice, 2, row, 1, 1, weight[2], 0, insets);
        WidgetUtils.addToGridBag(this, backgroundColorChoice, 3, row, 1, 1, weight[3], 0, insets);
        
        ++row;
        WidgetUtils.addToGridBag(
            this, WidgetUtils.createLabel(this.word, "Select", true, font),
            0, row, 1, 1, weight[0], 0, insets);
        selectColorChoice = this.createChoice(CrozzWord.colorNames, "SELECT_COLOR");
        WidgetUtils.addToGridBag(this, selectColorChoice, 1, row, 1, 1, weight[1], 0, insets);
        WidgetUtils.addToGridBag(
            this, WidgetUtils.createLabel(this.word, "Word", true, font),
            2, row, 1, 1, weight[2], 0, insets);
        wordColorChoice = this.createChoice(CrozzWord.colorNames, "WORD_COLOR");
        WidgetUtils.addToGridBag(this, wordColorChoice, 3, row, 1, 1, weight[3], 0, insets);
        
        ++row;
        WidgetUtils.addToGridBag(
            this, WidgetUtils.createLabel(this.word, "Incorrect", true, font),
            0, row, 1, 1, weight[0], 0, insets);
        incorrectColorChoice = this.createChoice(CrozzWord.colorNames, "CK_INCORRECT_COLOR");
        WidgetUtils.addToGridBag(this, incorrectColorChoice, 1, row, 1, 1, weight[1], 0, insets);
        WidgetUtils.addToGridBag(
            this, WidgetUtils.createLabel(this.word, "Check_Cor", true, font),
            2, row, 1, 1, weight[2], 0, insets);
        correctColorChoice = this.createChoice(CrozzWord.colorNames, "CK_CORRECT_COLOR");
        WidgetUtils.addToGridBag(this, correctColorChoice, 3, row, 1, 1, weight[3], 0, insets);
        
        ++row;
        WidgetUtils.addToGridBag(
            this, WidgetUtils.createLabel(this.word, "Reveal", true, font),
            0, row, 1, 1, weight[0], 0, insets);
        revealColorChoice = this.createChoice(CrozzWord.colorNames, "REVEAL_COLOR");
        WidgetUtils.addToGridBag(this, revealColorChoice, 1, row, 1, 1, weight[1], 0, insets);
        resetButton = WidgetUtils.createButton(
            this, this.word, "ResetA", true, font);
        // The Reset button spans columns 2 and 3.
        WidgetUtils.addToGridBag(this, resetButton, 2, row, 2, 1, weight[2], 0, insets);
        
        ++row;
        WidgetUtils.addToGridBag(
            this, WidgetUtils.createLabel(this.word, "Startup", true, font),
            0, row, 1, 1, weight[0], 0, null);
        // The items are localized, so STARTUP stores the localized text of the selection.
        startupChoice = this.createChoice(
            new String[] {
                this.word.localize("None"), this.word.localize("Open"),
                this.word.localize("Recent"), this.word.localize("Favorite") },
            "STARTUP");
        startupChoice.setEnabled(registered);
        WidgetUtils.addToGridBag(this, startupChoice, 1, row, 1, 1, weight[1], 0, null);
        // confirm saves nothing unless Set is enabled; the text, item and browse handlers switch
        // it on after an edit.
        setButton = WidgetUtils.createButton(this, this.word, "Set", false, font);
        WidgetUtils.addToGridBag(this, setButton, 2, row, 1, 1, weight[2], 0, null);
        cancelButton = WidgetUtils.createButton(
            this, this.word, "Cancel", true, font);
        WidgetUtils.addToGridBag(this, cancelButton, 3, row, 1, 1, weight[3], 0, null);
        
        // positionDialog sizes and places the dialog only once every row has been added.
        this.positionDialog(true, true, -1);
    }
    
    /**
     * Create a Font from a name Choice and size Choice.
     */
    private Font createFont(Choice name, Choice size)
    {
        // Fonts are always plain; a non-numeric size item would throw NumberFormatException.
        return new Font(
            name.getSelectedItem(), Font.PLAIN, Integer.parseInt(size.getSelectedItem()));
    }
    
    /**
     * Select a color based on a color-based Choice.
     */
    private Color choiceColor(Choice choice)
    {
        // The choice's item text is handed to the application's color parser.
        return this.word.parseColor(choice.getSelectedItem());
    }
    
    /**
     * Enable Set button if any fields below change.
     */
    public void textValueChanged(TextEvent event)
    {
        // Any edit to a text field that reports here makes Set usable.
        this.setButton.setEnabled(true);
    }
    
    /**
     * Handle browse, Set, Reset and Cancel buttons.
     */
    public void actionPerformed(ActionEvent actionEvent)
    {
        Object source = actionEvent.getSource();
        // Everything except the two browse buttons is handled in this branch; a null browse button
        // never equals a real event source.
        if (source != webBrowseButton && source != helpBrowseButton)
        {
            if (source == this.setButton)
                this.confirm();
            else
            {
                if (source == this.resetButton)
                {
                    // Only the first option of askChoice, index 0, goes ahead; any other answer
                    // returns and leaves the dialog open.
                    if (this.word.askChoice("ResetT", "Reset?", "Yes_No", FileConstants.allEnabled)
                        != 0)
                    {
                        return;
                    }
                    this.word.setPref(null, null);
                    // 5 is the same pending code that confirm sets for keyboard and square-size
                    // changes.
                    this.pendingState = 5;
                }
                
                // Reset and other buttons close the dialog.
                this.close();
            }
            return;
        }
        // The text field that receives the chosen path follows from which browse button fired.
        TextComponent textField =
            (source == webBrowseButton ? this.webField : this.helpField);
        String text = textField.getText();
        if (text.length() == 0 && source == helpBrowseButton)
            text = this.webField.getText();
        FileDialog fd = new FileDialog(
            this.word, this.getTitle() + ": " + ((Button)source).getLabel(), FileDialog.LOAD);
        if (text.length() > 0)
        {
            // The path is split after its last separator; with "/" as the separator,
            // "/usr/bin/app" gives the directory "/usr/bin/" and the file "app", and with no
            // separator slash is 0 and nothing is preset.
            int slash = text.lastIndexOf(this.word.fileSeparator) + 1;
            if (slash > 0)
            {
                fd.setDirectory(text.substring(0, slash));
                fd.setFile(text.substring(slash));
            }
        }
        fd.setVisible(true);
        // getFile returns null when the dialog is cancelled, which leaves the field and Set
        // unchanged.
        String exeName = fd.getFile();
        if (exeName != null)
        {
            textField.setText(fd.getDirectory() + exeName);
            this.setButton.setEnabled(true);
        }
    }
    
    /**
     * Fetch and store data from PrefsPanel and close().
     */
    public void confirm()
    {
        // A disabled Set button means nothing was edited, so confirm neither saves nor closes.
        if (this.setButton.isEnabled())
        {
            // Site, category and credentials are stored only for registered users.
            if (this.word.registered)
            {
                this.isFieldSet(this.siteAddField);
                this.isChoiceSet(updateCategoryChoice);
                this.credentialsChanged = this.isFieldSet(this.userField);
                // isFieldSet stands on the left of || so the password is always saved;
                // credentialsChanged ends true if either field changed.
                this.credentialsChanged = this.isFieldSet(this.passwordField) ||
                                                            this.credentialsChanged;
            }
            this.isFieldSet(this.webField);
            this.isFieldSet(this.helpField);
            this.isChoiceSet(startupChoice);
            this.isChoiceSet(this.genFontNameChoice);
            this.isChoiceSet(this.genFontSizeChoice);
            boolean showKeyboard = this.keyboardCheckbox.getState();
            // The entry panel is toggled only when the stored keyboard flag actually changed.
            if (this.word.setBooleanPref("KBD", showKeyboard))
            {
                this.word.toggleEntryPanel(!this.word.windowsCe, showKeyboard);
                if (!this.word.windowsCe)
                    this.pendingState = 5;
            }
            boolean refresh = false;
            
            // A change in any of these appearance choices only needs the puzzle redrawn, which is
            // pending code 6.
            Choice[] array =
            {
                this.guessFontNameChoice, this.guessFontSizeChoice, this.guessColorChoice,
                this.pencilColorChoice,
                this.numFontNameChoice, this.numFontSizeChoice, this.numColorChoice,
                this.guessAlignChoice,
                this.backgroundColorChoice, this.selectColorChoice, this.wordColorChoice,
                this.incorrectColorChoice, this.correctColorChoice, this.revealColorChoice,
            };
            for (int i = array.length -1; i >= 0; --i)
            {
                // The call comes before || so every choice is saved even after refresh is already
                // true.
                refresh = this.isChoiceSet(array[i]) || refresh;
            }
            
            // A new square size forces code 5, which takes priority over the redraw-only code.
            if (this.isChoiceSet(squareSizeChoice))
                this.pendingState = 5;
            // 6 is set only when nothing has already set a pending action, so 5 is never
            // downgraded.
            if (refresh && this.pendingState == -1)
                this.pendingState = 6;
            
            this.close();
        }
    }
    
    /**
     * Update the preview and enable the Set button when a choice changes.
     */
    public void itemStateChanged(ItemEvent event)
    {
        Object source = event.getSource();
        // For an unregistered user an account selection falls through to the else branch instead.
        if (source == accountChoice && this.word.registered)
        {
            String account = accountChoice.getSelectedItem();

            // Credentials are stored per account; for an account named A, the keys are "A_USER"
            // and "A_PASSWORD", and renaming the fields makes confirm save under those keys.
            String key = account + "_USER";
            userField.setName(key);
            userField.setText(this.word.getPref(key));

            key = account + "_PASSWORD";
            passwordField.setName(key);
            passwordField.setText(this.word.getPref(key));
        }
        else
        {
            this.setButton.setEnabled(true);
            // These controls have no effect on the preview; they only enable Set and trigger the
            // repaint.
            if (source == startupChoice || source == updateCategoryChoice ||
                        source == this.keyboardCheckbox)
            {
                ;
            }
            else if (source == squareSizeChoice)
            {
                // The new size updates both the preview cell and the cells-per-board text.
                preview.size = Integer.parseInt(squareSizeChoice.getSelectedItem());
                sampleLabel.setText(describeSize(preview.size));
            }
            else if (source == guessFontNameChoice || source == guessFontSizeChoice)
                preview.cornerFont = this.createFont(guessFontNameChoice, guessFontSizeChoice);
            else if (source == numFontNameChoice || source == numFontSizeChoice)
                preview.labelFont = this.createFont(numFontNameChoice, numFontSizeChoice);
            else
            {
                if (source == guessAlignChoice)
                    preview.alignment = guessAlignChoice.getSelectedIndex();
                else
                {
                    // The general font only affects the sample label, so the return skips the
                    // preview repaint.
                    if (source == genFontNameChoice || source == genFontSizeChoice)
                    {
                        this.sampleLabel.setFont(
                            createFont(this.genFontNameChoice, this.genFontSizeChoice));
                        return; // don't need the rest
                    }
                    else
                    {
                        // Each color choice drives one preview slot: guess and pencil share the
                        // corner color, select and word share the background, and the three check
                        // colors share the fold color.
                        Color color = choiceColor((Choice)source);
                        if (source == guessColorChoice || source == pencilColorChoice)
                            preview.cornerColor = color;
                        else if (source == numColorChoice)
                            preview.textColor = color;
                        else if (source == backgroundColorChoice ||
                            source == selectColorChoice ||
                            source == wordColorChoice)
                        {
                            preview.background = color;
                        }
                        else if (source == incorrectColorChoice || source == correctColorChoice ||
                                    source == revealColorChoice)
                        {
                            preview.foldColor = color;
                        }
                    }
                }
            }
            // The assignments above only change the preview's fields, so a repaint is needed to
            // show them.
            preview.repaint();
        }
    }
    
    /**
     * Show cell size as text.
     */
    private String describeSize(int size)
    {
        // Divides the board's pixel size by the cell size; a 300 by 200 board at size 20 gives 15
        // by 10, prefixed with the first direction label and "0. ".
        Dimension dimension = this.word.board.getSize();
        return this.word.directionLabels[0] + "0. " +
            WidgetUtils.formatDimension(dimension.width / size, dimension.height / size);
    }
}
