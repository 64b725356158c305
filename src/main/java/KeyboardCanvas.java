import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * An on-screen keyboard
 *
 */

public class KeyboardCanvas
extends Canvas
implements MouseListener, MouseMotionListener {

    /** All characters, in 2 rows */
    private final char[] letters =
        "ABCDEFGHIJKLM#NOPQRSTUVWXYZ\u00b6".toCharArray();

    /** Number of rows */
    private final int rowCount = 2;

    /** Number of characters */
    private final int cellCount = letters.length;

    /** Number of columns */
    private final int columns = cellCount / rowCount;

    /** Extra size for canvas */
    private final int extra = 2;

    /** Font to be used */
    private Font font;

    /** Handler for key strokes */
    private CrozzBoard keyHandler;

    /** Our CrozzWord */
    private CrozzWord word;

    /** Line height */
    private int lineHeight;

    /** Left margin for the icon of the non-compact keyboard */
    private int leftMargin = 0;

    /** Selected character, index into letters[] */
    private int selected = -1;

    /** Characters to display */
    private char[] cells = null;

    /** Whether this is the compact keyboard */
    private boolean compact;

    /** Create keyboard canvas.
     * @param handler: handles key presses
     */
    public KeyboardCanvas(
    CrozzBoard handler, CrozzWord owner, int fontSize) {

        this(handler, owner,
            new Font("Monospaced", Font.PLAIN, fontSize + 1), false);
    }

    /** Create the keyboard element.
     *  @param handler: handles key presses
     *  @param font: font to be used on canvas
     */
    public KeyboardCanvas(
    CrozzBoard handler, CrozzWord owner, Font font, boolean compact) {
        keyHandler = handler;
        word = owner;
        this.compact = compact;

        if (compact) {
            cells = letters;
        } else {
            leftMargin = 16;
        }

        addMouseListener(this);
        addMouseMotionListener(this);

        applyFont(font);
    }

    /** Apply a new font. */
    public void applyFont(Font newFont) {
        font = newFont;
        lineHeight = font.getSize();
    }

    /** Process mouse moved event. */
    public void mouseMoved(MouseEvent e) {}

    /** Process mouse dragged event. */
    public void mouseDragged(MouseEvent e) {
        mousePressed(e);
    }

    /** Process mouse clicked event. */
    public void mouseClicked(MouseEvent e) {}

    /** Process mouse entered event. */
    public void mouseEntered(MouseEvent e) {}

    /** Process mouse exited event. */
    public void mouseExited(MouseEvent e) {}

    /** Process mouse pressed event. */
    public void mousePressed(MouseEvent e) {
        int s = selected;

        int x = e.getX() - leftMargin;
        int y = e.getY() / lineHeight;
        // The same width formula appears in mouseReleased and paint; a press at x maps to the same
        // cell that paint draws only while all three agree.
        int colWidth = (getSize().width - leftMargin + extra) / columns;

        // A null cells means the title view is shown, so no key can be selected and a release
        // toggles the view instead.
        if (x < 0 || y < 0 || y >= rowCount || cells == null) {
            selected = -1;
        } else {
            // Presses right of the last column clamp to it; with 28 letters in 2 rows, columns is
            // 14, so row 1 column 13 gives index 27.
            selected = y * columns
                + (x = ( x / colWidth >= columns ? columns - 1 : x / colWidth ));
        }

        // Only the changed cell is repainted when one side is unselected; moving between two cells
        // repaints everything.
        if (s != selected) {
            if (s < 0) {
                // Here x already holds the clamped column index, not the pixel offset, because the
                // selection step assigned it.
                repaint(leftMargin + x * colWidth, y * lineHeight,
                    colWidth, lineHeight);
            } else if (selected < 0) {
                repaint(leftMargin + s % columns * colWidth, (s / columns) * lineHeight,
                    colWidth, lineHeight);
            } else {
                repaint();
            }
        }
    }

    /** Process mouse released event. */
    public void mouseReleased(MouseEvent e) {
        if (selected < 0) {
            if (!compact) {
                // Releasing outside any cell on the full keyboard toggles between the letter grid
                // and the title view; the compact keyboard always shows letters.
                cells = cells == null ? letters : null;
                repaint();
            }
        } else {
            long timestamp = 0;
            int row = selected / columns;
            int col = selected % columns;
            int colWidth = (getSize().width - leftMargin + extra) / columns;

            // Index columns - 1 sends a space and the last index sends a newline, so the '#' and
            // pilcrow glyphs are only labels.
            char c = selected == columns - 1
                ? ' ' : (selected == cellCount - 1
                        ? '\n' : letters[selected]);

            // Selection is cleared before the key is handled so the repaint below draws the cell
            // unhighlighted.
            selected = -1;
            keyHandler.handleKey(timestamp, c, c);
            repaint(leftMargin + col * colWidth, row * lineHeight,
                colWidth, lineHeight);
        }
    }

    /** Paint the keyboard representation. */
    public void paint(Graphics g) {
        // Leftmost canvas pixel is at x, topmost pixel at y;
        // right-most canvas pixel is at x + width - 1,
        // bottom-most pixel at y + height - 1.

        Rectangle r = g.getClipBounds();
        int x = r.x;
        int y = r.y;
        int width = r.width;
        int height = r.height;
        int d = leftMargin - x;

        g.setColor(Color.white);
        g.fillRect(x, y, width, height);
        g.setColor(Color.black);

        // The icon is drawn only when the clip reaches into the left margin; x and width are then
        // trimmed so the grid starts after the margin.
        if (!compact && d > 0) {
            if (word.iconImage != null) {
                g.drawImage(word.iconImage,
                    0, lineHeight - leftMargin / 2, leftMargin, leftMargin, this);
            }
            x = leftMargin;
            width -= d;
        }

        if (cells == null) {
            int tx = leftMargin + 3;
            int ty = lineHeight - 1;

            g.drawString(word.frame.getTitle(), tx, ty);
            g.drawString(word.localize("KbdTitle"), tx, ty + lineHeight);

        } else {
            int colWidth = (getSize().width - leftMargin + extra) / columns;
            int ix, iy;

            // Extend to the start of the left-most cell if it is not completely visible.
            if ((ix = (x - leftMargin) % colWidth) > 0) {
                width += ix;
                x -= ix;
            }

            // Extend to the start of the top-most row if it is not completely visible.
            if ((iy = y % lineHeight) > 0) {
                height += iy;
                y -= iy;
            }

            // Leftmost canvas pixel is at x, topmost pixel at y;
            // right-most canvas pixel is at x + width - 1,
            // bottom-most pixel at y + height - 1.

            int maxy = y + height;
            int maxx = x + width;

            g.setFont(font);

            // Paint each row of cells.
            for (int j = y; j <= maxy; j += lineHeight) {

                g.setColor(Color.lightGray);
                g.drawLine(x, j, maxx, j);

                int k = x;
                int entry = (j / lineHeight) * columns + (k - leftMargin) / colWidth;

                for (; k <= maxx; k += colWidth) {
                    // Vertical grid lines are drawn only on the first pass, which covers the whole
                    // clip height.
                    // On row 0 the loop stops at the end of the first row; later rows stop at
                    // the last character.
                    if (entry >= (j == 0 ? columns : cellCount)) {
                        break;
                    }
                    if (j == y) {
                        g.setColor(Color.lightGray);
                        g.drawLine(k, y, k, maxy);
                    }

                    if (entry == selected) {
                        g.setColor(Color.lightGray);
                        g.fillRect(k, j, colWidth, lineHeight);
                    }

                    g.setColor(Color.black);
                    // Cell 8 is drawn 2 pixels further right than the others.
                    g.drawChars(cells, entry, 1, entry == 8 ? k + 5 : k + 3,
                        j + lineHeight - 1);

                    entry++;
                }
            }
        }

    }

    public final Dimension getMinimumSize() {
        // Two text rows plus one pixel for the bottom grid line.
        return new Dimension(180, lineHeight * 2 + 1);
    }

    public final Dimension getPreferredSize() {
        return getMinimumSize();
    }
}
