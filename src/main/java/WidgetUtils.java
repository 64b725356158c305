import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.TextListener;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Static helpers for widgets, vectors, dates and strings shared by all classes.
 */
public class WidgetUtils {

    /** Days in each month of a year that is not a leap year. */
    private static final int[] MONTH_DAYS =
        { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

    /** Weekday masks of the day rules, in the order of the daysEN list:
     *  every day, one weekday each from Sunday to Saturday, Monday to Friday. */
    private static final int[] DAY_RULES =
        { 127, 1, 2, 4, 8, 16, 32, 64, 62 };

    // ----- LAYOUT AND WIDGETS -----

    /** Add a component to a grid bag container, filling its cell. */
    public static void addToGridBag(Container container, Component component,
    int x, int y, int w, int h, double weightx, double weighty, Insets insets) {
        addToGridBagFill(container, component, x, y, w, h, weightx, weighty,
            insets, GridBagConstraints.BOTH);
    }

    /** Add a component to a grid bag container with a given fill. */
    public static void addToGridBagFill(Container container, Component component,
    int x, int y, int w, int h, double weightx, double weighty, Insets insets,
    int fill) {
        // A new constraints object per call; setConstraints keeps its own copy, so a later change
        // does not touch this component.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        c.gridwidth = w;
        c.gridheight = h;
        c.weightx = weightx;
        c.weighty = weighty;
        c.fill = fill;
        if (insets != null) {
            c.insets = insets;
        }
        ((GridBagLayout) container.getLayout()).setConstraints(component, c);
        // The container must already use a GridBagLayout, or the cast above throws
        // ClassCastException. The constraints are set before the add.
        container.add(component);
    }

    /** Create a label; its text is a resource key when a CrozzWord is given. */
    public static Label createLabel(CrozzWord word, String text,
    boolean enabled, Font font) {
        Label label = new Label(word == null ? text : word.localize(text));
        label.setEnabled(enabled);
        if (font != null) {
            label.setFont(font);
        }
        return label;
    }

    /** Create a button; its label is a resource key when a CrozzWord is given. */
    public static Button createButton(ActionListener listener, CrozzWord word,
    String label, boolean enabled, Font font) {
        Button button = new Button(word == null ? label : word.localize(label));
        button.setEnabled(enabled);
        if (font != null) {
            button.setFont(font);
        }
        button.addActionListener(listener);
        return button;
    }

    /** Create a text field named by a preference key and holding its value. */
    public static TextField createTextField(TextListener listener, CrozzWord word,
    String prefKey, int columns, char echo, boolean enabled, Font font) {
        // word is read only for a non-empty key. An empty key gives an empty field, and then word
        // may be null.
        TextField field = new TextField(
            prefKey.length() == 0 ? "" : word.getPref(prefKey), columns);
        field.setName(prefKey);
        // A zero echo character keeps the text visible; any other character masks it.
        if (echo != 0) {
            field.setEchoChar(echo);
        }
        field.setEnabled(enabled);
        if (font != null) {
            field.setFont(font);
        }
        if (listener != null) {
            field.addTextListener(listener);
        }
        return field;
    }

    /** Create a choice from a Vector or a String array. */
    public static Choice createChoice(ItemListener listener, Object items,
    int selected, Font font) {
        Choice choice = new Choice();
        fillChoice(choice, items, selected);
        if (font != null) {
            choice.setFont(font);
        }
        choice.addItemListener(listener);
        return choice;
    }

    /** Create a choice from a String array. */
    public static Choice createArrayChoice(ItemListener listener, String[] items,
    int selected, Font font) {
        return createChoice(listener, items, selected, font);
    }

    /** Replace the items of a choice by those of a Vector or a String array. */
    public static void fillChoice(Choice choice, Object items, int selected) {
        // items must be a Vector of Strings or a String array; any other type throws
        // ClassCastException, and a Vector holding a non-String throws ArrayStoreException in
        // copyInto.
        String[] list = items instanceof Vector
            ? toStringArray((Vector) items) : (String[]) items;
        choice.removeAll();
        for (int i = 0; i < list.length; ++i) {
            choice.add(list[i]);
        }
        // An index out of range, such as -1, leaves AWT's own pick, which is the first item added
        // after removeAll.
        if (selected >= 0 && selected < list.length) {
            choice.select(selected);
        }
    }

    /** Replace the items of a choice by those of a String array. */
    public static void fillArrayChoice(Choice choice, String[] items, int selected) {
        fillChoice(choice, items, selected);
    }

    /** Replace the items of a choice by zero-padded numbers. */
    public static void fillChoiceRange(Choice choice, int from, int to, int step,
    int digits, int selected) {
        choice.removeAll();
        // The range includes both ends and step must be positive, or the loop never ends. For
        // example, 5 to 20 by 5 with 2 digits gives 05, 10, 15, 20.
        for (int n = from; n <= to; n += step) {
            choice.add(padNumber(n, digits));
        }
        // selected is a position in the list, not a number from the range.
        if (selected >= 0 && selected < choice.getItemCount()) {
            choice.select(selected);
        }
    }

    /** Empty a choice and enable or disable it before a refill. */
    public static void resetChoice(Choice choice, boolean clear, boolean enabled) {
        if (clear) {
            choice.removeAll();
        }
        choice.setEnabled(enabled);
    }

    /** Select an item of a refilled choice and make it usable again. */
    public static void selectChoiceItem(Choice choice, boolean visible,
    boolean enabled, int index) {
        // A negative index is not guarded here. An index past the end is ignored, so the choice
        // keeps its current selection.
        if (index < choice.getItemCount()) {
            choice.select(index);
        }
        choice.setEnabled(enabled);
        choice.setVisible(visible);
    }

    // ----- VECTORS AND ARRAYS -----

    public static String stringAt(Vector v, int i) {
        return (String) v.elementAt(i);
    }

    /** An Integer element, or a String element read as a number. */
    public static int intAt(Vector v, int i) {
        Object value = v.elementAt(i);
        // Any other element type throws ClassCastException. A String that is not a number counts
        // as 0.
        return value instanceof Integer
            ? ((Integer) value).intValue() : parseIntOrZero((String) value);
    }

    public static Vector vectorAt(Vector v, int i) {
        return (Vector) v.elementAt(i);
    }

    public static String nestedStringAt(Vector v, int i, int j) {
        return stringAt(vectorAt(v, i), j);
    }

    public static GregorianCalendar calendarAt(Vector v, int i) {
        return (GregorianCalendar) v.elementAt(i);
    }

    public static String[] toStringArray(Vector v) {
        String[] array = new String[v.size()];
        // copyInto needs every element to be a String, or it throws ArrayStoreException.
        v.copyInto(array);
        return array;
    }

    public static boolean sameChars(char[] a, char[] b) {
        if (a.length != b.length) {
            return false;
        }
        for (int i = a.length - 1; i >= 0; --i) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /** Put a character into count cells, step apart from start. */
    public static char[] fillChars(char[] a, int start, int step, char c, int count) {
        // Cells go start, start+step, start+2*step and so on. For example, start 2, step 5, count
        // 3 fills 2, 7 and 12. The caller keeps the last cell inside the array.
        for (int n = 0; n < count; ++n) {
            a[start + n * step] = c;
        }
        return a;
    }

    /** Put the characters of a string into cells step apart from start. */
    public static void writeChars(char[] a, int start, int step, String s) {
        for (int n = 0; n < s.length(); ++n) {
            a[start + n * step] = s.charAt(n);
        }
    }

    /** Find where a string goes to keep the elements from..to sorted. */
    public static int findInsertPosition(Vector v, String s, int from, int to) {
        // The elements from..to-1 must already be sorted. The scan moves past equal strings, so a
        // new equal string goes after them. If s sorts after all of them, the result is to.
        while (from < to && stringAt(v, from).compareTo(s) <= 0) {
            ++from;
        }
        return from;
    }

    /** Split a text at any of the delimiters; codes say how to convert each field.
     * @param codes: 0 text, 3 Integer, 7 Character, 1 day rule, 4 to 6 dates
     *               (6 is today when empty); the last code serves later fields
     */
    public static Vector parseFields(String text, String delimiters,
    byte[] codes, int sizeHint) {
        Vector fields = new Vector(sizeHint > 0 ? sizeHint : 10);
        int length = text.length();
        int start = 0;

        // i runs up to length so that the text after the last delimiter still ends a field. Every
        // delimiter ends a field; runs of delimiters are not merged.
        for (int i = 0; i <= length; ++i) {
            if (i < length && delimiters.indexOf(text.charAt(i)) < 0) {
                continue;
            }
            String field = text.substring(start, i);
            start = i + 1;
            // an empty field counts only between two delimiters
            if (field.length() == 0 && (i == length || start == 1)) {
                continue;
            }
            int n = fields.size();
            // Codes go by field position, and the last code serves every later field. For example,
            // codes {0, 3} give a String first and Integers after it. Empty codes give all
            // Strings.
            int code = codes.length == 0 ? 0 : codes[Math.min(n, codes.length - 1)];
            fields.addElement(convertField(field, code));
        }
        return fields;
    }

    /** Convert one field of parseFields. */
    private static Object convertField(String field, int code) {
        switch (code) {
        case 1:
            // The name's position in FileConstants.dayNames picks the mask in DAY_RULES. An
            // unknown name gives every day (127).
            int rule = FileConstants.dayNames.indexOf(field);
            return new Integer(rule < 0 ? DAY_RULES[0] : DAY_RULES[rule]);
        case 3:
            return new Integer(parseIntOrZero(field));
        case 4:
        case 5:
        case 6:
            // Codes 4, 5 and 6 run the same steps here: an empty field becomes today. Text that
            // does not parse stays a String in the vector, so calendarAt on it would throw
            // ClassCastException.
            Date date = field.length() == 0 ? new Date()
                : parseDate(field, FileConstants.dateFormat);
            if (date == null) {
                return field;
            }
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            // Rebuilt from year, month and day alone, so the time of day is always midnight.
            return createCalendar(calendar.get(GregorianCalendar.YEAR),
                calendar.get(GregorianCalendar.MONTH),
                calendar.get(GregorianCalendar.DAY_OF_MONTH));
        case 7:
            return new Character(field.length() == 0 ? ' ' : field.charAt(0));
        default:
            return field;
        }
    }

    /** Move a date, one day if step is set, then on until its day rule allows it.
     * @param params: the parsed fields holding the day rule, or null for every day
     */
    public static void adjustDate(GregorianCalendar date, int direction,
    boolean step, Vector params, int ruleIndex) {
        int rule = params == null ? DAY_RULES[0] : intAt(params, ruleIndex);
        if (step) {
            date.add(GregorianCalendar.DATE, direction);
        }
        // The bit is DAY_OF_WEEK - 1: Sunday is bit 0 (mask 1) and Saturday is bit 6 (64). With
        // mask 62, a Saturday moved forward lands on Monday. A rule with none of the low seven
        // bits set never ends this loop. Without step, a day the rule already allows stays
        // unchanged.
        while ((rule & (1 << (date.get(GregorianCalendar.DAY_OF_WEEK) - 1))) == 0) {
            date.add(GregorianCalendar.DATE, direction);
        }
    }

    public static GregorianCalendar createCalendar(int year, int month, int day) {
        // month counts from 0, as in GregorianCalendar.
        return new GregorianCalendar(year, month, day);
    }

    public static int daysInMonth(GregorianCalendar calendar, int month, int year) {
        // month counts from 0, so 1 is February. calendar is used only for its leap-year rule for
        // the given year.
        return month == 1 && calendar.isLeapYear(year) ? 29 : MONTH_DAYS[month];
    }

    /** Parse a date; null when the text does not match the format. */
    public static Date parseDate(String text, SimpleDateFormat format) {
        // This form returns null instead of throwing ParseException. Text after a matching start
        // is not checked.
        return format.parse(text, new ParsePosition(0));
    }

    // ----- STRINGS -----

    public static StringBuffer getBuffer() {
        return new StringBuffer();
    }

    public static String ensureSuffix(String s, String suffix) {
        return s.endsWith(suffix) ? s : s + suffix;
    }

    /** Check a suffix, taking the string to end at end, or -1 for its length. */
    public static boolean endsWithIgnoreCase(String s, String suffix, int end) {
        if (end < 0) {
            end = s.length();
        }
        int start = end - suffix.length();
        // The start >= 0 check makes a suffix longer than the region give false rather than throw.
        // For example, "Garden.PUZ" with ".puz" and -1 gives true.
        return start >= 0 && s.regionMatches(true, start, suffix, 0, suffix.length());
    }

    /** Check the suffixes up to the first null entry. */
    public static boolean endsWithAny(String s, String[] suffixes, int end) {
        // A null entry ends the list, so the array may be larger than the suffixes it holds.
        for (int i = 0; i < suffixes.length && suffixes[i] != null; ++i) {
            if (endsWithIgnoreCase(s, suffixes[i], end)) {
                return true;
            }
        }
        return false;
    }

    /** Find the first place where any of the needles occurs, or -1. */
    public static int indexOfAny(String s, String[] needles, int from) {
        int first = -1;
        for (int i = 0; i < needles.length; ++i) {
            // Null needles are skipped. The earliest position wins, not the earliest needle:
            // "a<b&c" with {"&", "<"} gives 1.
            int pos = needles[i] == null ? -1 : s.indexOf(needles[i], from);
            if (pos >= 0 && (first < 0 || pos < first)) {
                first = pos;
            }
        }
        return first;
    }

    /** Replace every occurrence of a literal text. */
    public static String replaceAll(String s, String what, String with) {
        // what must not be empty, or the loop never advances. When what does not occur, s itself
        // is returned.
        int pos = s.indexOf(what);
        if (pos < 0) {
            return s;
        }
        StringBuffer buff = getBuffer();
        int start = 0;
        // Matches are found left to right and do not overlap: "aaa" with "aa" replaced by "b"
        // gives "ba".
        for (; pos >= 0; pos = s.indexOf(what, start)) {
            buff.append(s.substring(start, pos)).append(with);
            start = pos + what.length();
        }
        return buff.append(s.substring(start)).toString();
    }

    /** Take from up to the first c after it, plus extra characters. */
    public static String substringTo(String s, int from, char c, int extra) {
        int end = s.indexOf(c, from);
        // extra 0 stops before c and 1 keeps c; the end is clipped to the length. Without c, the
        // rest of the string is taken.
        return end < 0 ? s.substring(from)
            : s.substring(from, Math.min(end + extra, s.length()));
    }

    /** Take what follows the first c, up to end or -1 for the end. */
    public static String substringAfter(String s, char c, int end) {
        // Without c, indexOf gives -1, so the result starts at 0. end must not lie before that
        // start.
        return s.substring(s.indexOf(c) + 1, end < 0 ? s.length() : end);
    }

    /** Take what stands between the first open at or after from and the next close. */
    public static String substringBetween(String s, int from, char open, char close) {
        int start = from < 0 ? -1 : s.indexOf(open, from);
        int end = start < 0 ? -1 : s.indexOf(close, start + 1);
        // A negative from, a missing open or a missing close gives null. For example, "f(x)" with
        // '(' and ')' gives "x".
        return end < 0 ? null : s.substring(start + 1, end);
    }

    /** Read the value of key= in an applet PARAM tag, quoted or up to end. */
    public static String getParameter(String line, String key, int from, char end) {
        // The key is searched only up to the first '>' at or after from.
        int tagEnd = line.indexOf('>', from);
        if (tagEnd < 0) {
            tagEnd = line.length();
        }
        String match = key + '=';
        int start = from;
        // The key= match ignores case and is tried at every position from from on.
        while (!line.regionMatches(true, start, match, 0, match.length())) {
            if (++start >= tagEnd) {
                return null;
            }
        }
        start += match.length();
        int stop;
        // A quoted value runs to the next quote, even past '>'. An unquoted one stops at end or at
        // '>', whichever comes first.
        if (start < line.length() && line.charAt(start) == '"') {
            stop = line.indexOf('"', ++start);
        } else {
            stop = line.indexOf(end, start);
            if (stop < 0 || stop > tagEnd) {
                stop = tagEnd;
            }
        }
        // An unclosed quote takes the rest of the line.
        return line.substring(start, stop < 0 ? line.length() : stop);
    }

    /** Turn the HTML entities of link text back into characters. */
    public static String unquote(String s, int from, int to) {
        String text = s.substring(from, to < 0 ? s.length() : to);
        String[] entities = { "&lt;", "<", "&gt;", ">", "&quot;", "\"",
                              "&#39;", "'", "&amp;", "&" };
        // "&amp;" comes last, so "&amp;lt;" becomes "&lt;" and not "<".
        for (int i = 0; i < entities.length; i += 2) {
            text = replaceAll(text, entities[i], entities[i + 1]);
        }
        return text;
    }

    /** A display label for a file: no folder, no extension, blanks for underscores. */
    public static String cleanName(String fileName) {
        // Either separator counts. When there is none, lastIndexOf gives -1 and the name starts at
        // 0.
        String name = fileName.substring(Math.max(fileName.lastIndexOf('/'),
            fileName.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that only starts with a dot whole. For example, "dir/my_puzzle.puz"
        // gives "my puzzle".
        return (dot > 0 ? name.substring(0, dot) : name).replace('_', ' ');
    }

    public static String identity(String s, boolean flag) {
        return s;
    }

    public static int parseIntOrZero(String s) {
        try {
            // Only NumberFormatException is caught, so null still throws. An overflowing number
            // gives 0.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String padNumber(int n, int digits) {
        StringBuffer buff = getBuffer().append(n);
        // Only pads, never cuts: 7 with 2 digits gives "07", and 123 with 2 stays "123".
        while (buff.length() < digits) {
            buff.insert(0, '0');
        }
        return buff.toString();
    }

    public static String formatDimension(int width, int height) {
        return width + " x " + height;
    }
}
