/*
 * Draws and edits a crossword grid inside an AWT container with a horizontal and a vertical
 * scrollbar. Changes are drawn into an off-screen image that paint copies to the screen.
 * updateView redraws one square, the current word or the whole visible window into that image.
 * Mouse and key releases go through selectCell, which takes word bounds from the owning puzzle,
 * scrolls when needed and then calls updateView. The letters array and the parallel cellFlags
 * array are shared by the typing, clearing, checking and revealing methods. setPuzzle must supply
 * data before anything is drawn, and the flags array is only created on the next layout or
 * preference pass of updateView.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Grid cell (col, row) maps to the linear index col + row * gridWidth, which is used for letters,
 * cellFlags, wordStart and wordEnd; the puzzle's directionSteps entry gives the index step along
 * the current direction.
 */
public class CrozzBoard
extends Container
implements AdjustmentListener, KeyListener, MouseListener
{
	private CrozzWord puzzle;
	public boolean modified = false;
	
	private FontMetrics numFontMetrics, guessFontMetrics;
	
	public int selX = 0, selY = 0;	// currently selected square
	public int selIndex = 0;	// index of selected square in cellFlags
	public int cellSize, cornerSize;
	public int direction = 0;	// currently selected direction
	public int offsetX = 0, offsetY = 0;	// top left corner of visible area
	public int visibleCols, visibleRows;	// number of rows and columns fully visible
	public int wordStart = -1, wordEnd = -1;	// index of first and last letters in selected word

	private int minX, maxX, minY, maxY, letterAlign;
	private int topMargin = 0;
	
	private Color backColor, selectColor, wordColor, guessColor, numColor;
	private final Color blackColor = Color.black;
	/**
	 * Indexed by cellFlags & 7; only entries 1, 2 and 4 are filled, so a flag combination such as
	 * 3 or 5 leaves a null entry and draws no corner mark.
	 */
	private Color[] checkColors = new Color[8];
	private Color pencilColor;
	private Color defaultScrollColor = null;
	/**
	 * Set by callers before selectCell, which may lower it from 1 to 0, raise it to 2 after a
	 * scroll, or run 3 on the old word and then switch to 1.
	 */
	private byte paintMode;	// 0=square; 1=word; 2=all; 3=clear

	private int gridWidth, gridHeight;

	public byte[] cellFlags = null;	// index by cell position; 1=correct, 2=incorrect, 4=revealed, 8=pencil
	private char[] letters = null;
	private Font numFont, guessFont;

	private Graphics offscreenGraphics = null;
	private Image offscreenImage = null;
	private Scrollbar[] scrollbars = new Scrollbar[2];

	/**
	 * Pending repaint area from a deferred mode 3 update; the next update joins it to its own
	 * rectangle and then clears it.
	 */
	private Rectangle dirtyRect = null;
	private int pressX, pressY;
	
	public CrozzBoard(CrozzWord parent)
	{
		puzzle = parent;
		addMouseListener(this);

		setLayout(new GridBagLayout());
		// First pass builds the vertical bar (orientation 1) at index 1, second pass the
		// horizontal bar (orientation 0) at index 0, matching the direction values 1 and 0.
		for (int i = 1, vstate = 1 ; i >= 0 ; --i, vstate = 0)
		{
			Scrollbar sb;
			scrollbars[i] = sb = new Scrollbar(vstate, 0, 15, 0, 15);
			sb.setUnitIncrement(1);
			sb.setBlockIncrement(5);
			sb.addAdjustmentListener(this);
			WidgetUtils.addToGridBag(this, sb, i, 1 - i, 1, 1, 1 - i, i, null);
		}

		if (puzzle.windowsCe)
			topMargin = 24;
	}

	/**
	 * Clearing cellFlags makes the following updateView(4) rebuild the flags array, reset the
	 * selection and redraw everything; with null data nothing is laid out.
	 */
	public void setPuzzle(int w, int h, char[] data, boolean mod)
	{
		gridWidth = w;
		gridHeight = h;
		modified = mod;
		cellFlags = null;
		letters = data;
		if (letters != null)
			updateView((byte)4);
	}

	public final void setModified(boolean val)
	{
		modified = val;
	}
	
	/**
	 * Only copies the back buffer; all drawing happens in updateView, so nothing shows until an
	 * image exists.
	 */
	public void paint(Graphics g)
	{
		if (puzzle.windowsCe)
			g.translate(0, topMargin);
		if (offscreenImage != null)
			g.drawImage(offscreenImage, 0, 0, blackColor, null);
	}

	// Handle various types of update including starting up or resizing and
	// changing the puzzle file.  Only change the blit back-buffer and
	// associated stuff if the size has changed - otherwise reuse previous.
	// @param pMode  0=square; 1=word; 2=all; 3=clear; -1=none; 4,5=relayout; 6=reread preferences
	public void updateView(byte pMode)
	{
		if (letters == null)
			return;
		// With no image yet the old size is -1, so the first layout always creates a new image.
		int oldWidth = offscreenImage == null? -1: offscreenImage.getWidth(null);
		int oldHeight = offscreenImage == null? -1: offscreenImage.getHeight(null);
		requestFocus();
		Graphics g = offscreenGraphics;
		int i, imgWidth, imgHeight;
		
		switch (pMode)
		{
		case -1:
			return;
		case 4:	// recompute layout for new puzzle or size
		case 5:
			cellSize = puzzle.getIntPref("SQUARE_SIZE");
			cornerSize = cellSize / (puzzle.epocPlatform? 2: 3);
			Rectangle bounds = getBounds();	// this is actual display area
			int bWidth = bounds.width, bHeight = bounds.height;
			// On Windows CE the board is stretched down to the bottom edge of the screen if it is
			// shorter.
			if (puzzle.windowsCe && bHeight < (i = puzzle.screenSize.height - 1 - bounds.y - topMargin))
			{
				bHeight = i;
				setBounds(bounds.x, bounds.y, bWidth, bHeight);
			}
			visibleCols = bWidth / cellSize;
			visibleRows = bHeight / cellSize;
		
			// scHeight is the width taken by the vertical bar and scWidth the height taken by the
			// horizontal bar.
			int scHeight = scrollbars[1].getSize().width;
			int scWidth = scrollbars[0].getSize().height;
			
			// Two passes are needed because giving up a row to one bar can make the other bar
			// necessary. Example: a 200x200 area, cellSize 20 and 16-pixel bars; an 11-column grid
			// costs a row (184/20 = 9 rows), and a 10-row grid then costs a column (9 columns).
			// Each bar's space is subtracted only once, after which it is zeroed.
			if (!puzzle.customSize)	// adjust for visibility of scrollbars
				for (i = 0 ; i < 2 ; ++i)
				{
					if (gridWidth > visibleCols && scWidth > 0)
					{
						visibleRows = (bHeight - scWidth) / cellSize;
						scWidth = 0;
					}
					if (gridHeight > visibleRows && scHeight > 0)
					{
						visibleCols = (bWidth - scHeight) / cellSize;
						scHeight = 0;
					}
				}
			else
			{
				visibleRows = (bHeight - scWidth) / cellSize;
				visibleCols = (bWidth - scHeight) / cellSize;
			}

			imgWidth = visibleCols * cellSize;
			imgHeight = visibleRows * cellSize;	// crop down to whole cells only

			// A new image is created only when the whole-cell size changes; otherwise the existing
			// image is filled with the background colour and reused.
			if (imgWidth != oldWidth || imgHeight != oldHeight)
			{	// screen size has changed or first startup - create new bit-blt image
				offscreenImage = null;
				offscreenGraphics = null;
				if (oldWidth != imgWidth || oldHeight != imgHeight)
				{
					offscreenImage = createImage(imgWidth, imgHeight);
					offscreenGraphics = g = offscreenImage.getGraphics();
				}
			}
			else
			{	// erase previous area - assume direction unchanged
				g.setColor(backColor);
				g.fillRect(0, 0, imgWidth, imgHeight);
			}
			// Any relayout resets the view to the top-left corner.
			offsetX = offsetY = 0;
			updateScrollbars(0, 0, visibleCols, visibleRows);
		case 6:	// reread fonts and colours
			numFont = new Font(puzzle.getPref("NUM_FONT_NAME"), Font.PLAIN,
							   puzzle.getIntPref("NUM_FONT_SIZE"));
			numFontMetrics = getFontMetrics(numFont);
			guessFont = new Font(puzzle.getPref("GUESS_FONT_NAME"), Font.PLAIN,
								 puzzle.getIntPref("GUESS_FONT_SIZE"));
			guessFontMetrics = getFontMetrics(guessFont);
			selectColor = puzzle.getColorPref("SELECT_COLOR");
			backColor = puzzle.getColorPref("BACKGROUND_COLOR");
			wordColor = puzzle.getColorPref("WORD_COLOR");
			guessColor = puzzle.getColorPref("GUESS_COLOR");
			pencilColor = puzzle.getColorPref("PENCIL_COLOR");
			numColor = puzzle.getColorPref("NUM_COLOR");
			checkColors[1] = puzzle.getColorPref("CK_CORRECT_COLOR");
			checkColors[2] = puzzle.getColorPref("CK_INCORRECT_COLOR");
			checkColors[4] = puzzle.getColorPref("REVEAL_COLOR");
			// letterAlign is the position of the GUESS_ALIGN value in the Aligns list. 0, or -1
			// when the value is missing, gives a fixed x of 6; 1 centres the letter; a higher
			// value right-aligns it.
			letterAlign = puzzle.getList("Aligns", false).indexOf(puzzle.getPref("GUESS_ALIGN"));
			
			// The bars' original background is captured once so setDirection can restore it on the
			// bar that is not highlighted.
			if (defaultScrollColor == null)
				defaultScrollColor = scrollbars[0].getBackground();
			if (letters != null && cellFlags == null)
			{	// first time - create parallel array to track cell flags
				cellFlags = new byte[letters.length];
				// Direction and selection are set to -1 so setDirection(0) is not skipped and
				// selectCell treats the first cell as a new selection.
				direction = -1;
				selX = selY = -1;
				setDirection(0);	// horizontal
				
				// A paint mode of -1 makes the nested updateView return at once, unless selectCell
				// switches to 2 after a scroll; the full redraw happens just below.
				selectAt(puzzle.nextCell(-1, 1, direction), (byte)-1);
			}
			pMode = 2;	// Draw the whole thing (once it is all set up)
		case 0:	// square
		case 1:	// word
		case 2:	// all
		case 3:	// clear residue of previous word
			break;
		}
		// Nothing can be drawn before the flags array and the back buffer both exist.
		if (cellFlags == null || g == null)
			return;
		
		int lastCol = Math.min(offsetX + visibleCols, gridWidth) - 1;
		int lastRow = Math.min(offsetY + visibleRows, gridHeight) - 1;
		
		switch (pMode)
		{	// set the position and size of the updated square
		case 0:
			minX = maxX = selX;
			minY = maxY = selY;
			break;
		case 1:
			// Word bounds come from its linear indices. Example with gridWidth 15, wordStart 32
			// and wordEnd 35: columns 2 to 5 on row 2.
			minX = wordStart % gridWidth;
			maxX = wordEnd % gridWidth;
			minY = wordStart / gridWidth;
			maxY = wordEnd / gridWidth;
			break;
		case 2:
			minX = offsetX;
			maxX = lastCol;
			minY = offsetY;
			maxY = lastRow;
			// fall through
		case 3:	// fill area with black before redrawing squares
			int x = (minX - offsetX) * cellSize;
			int y = (minY - offsetY) * cellSize;
			int w = (maxX - minX + 1) * cellSize;
			int h = (maxY - minY + 1) * cellSize;
			g.setColor(blackColor);
			g.fillRect(x, y, w, h);
			break;
		}

		// Clip the region to the visible window; if the region lies wholly off-screen, min exceeds
		// max and the loops draw nothing.
		minX = Math.max(offsetX, minX);
		maxX = Math.min(maxX, lastCol);
		minY = Math.max(offsetY, minY);
		maxY = Math.min(maxY, lastRow);

		int[] flagXPoints = new int[3];
		int[] flagYPoints = new int[3];
		// Cells of 10 pixels or less get smaller insets for clue numbers and letters.
		int yOffset = cellSize <= 10? 0: 1;
		int numLift = cellSize <= 10? 1: 2;
		
		for (int row = minY, oy = (row - offsetY) * cellSize ;
			 row <= maxY ;
			 ++row, oy += cellSize)
		{
			for (int col = minX, ox = (col - offsetX) * cellSize, offset = col + row * gridWidth ;
				 col <= maxX ;
				 ++col, ox += cellSize, ++offset)
			{
				if (letters == null)
					return;	// hacky approach to puzzle removed while repainting
				char ltr = letters[offset];
				// Block squares keep the black fill.
				if (ltr == '.')
					continue;
				
				// The selected square gets selectColor. Other squares of the current word (same
				// row when horizontal, same column when vertical, index within wordStart..wordEnd)
				// get wordColor, and the rest get backColor.
				g.setColor(direction == 0?
						   (selY != row? backColor:
							wordStart > offset || offset > wordEnd? backColor: 
							selX != col? wordColor: selectColor):
						   (selX != col? backColor:
							wordStart > offset || offset > wordEnd? backColor: 
							selY != row? wordColor: selectColor));
				g.fillRect(ox + 1, oy + 1, cellSize - 2, cellSize - 2);

				if (cellFlags == null)	return;
				
				// Mark state based on checked/revealed flags
				Color flagColor = checkColors[cellFlags[offset] & 07];
				// A triangle of cornerSize in the top-right corner, with its right angle at (ox +
				// cellSize - 1, oy + 1).
				if (flagColor != null)
				{
					g.setColor(flagColor);
					flagXPoints[1] = flagXPoints[2] = ox + cellSize - 1;
					flagXPoints[0] = flagXPoints[1] - cornerSize;
					flagYPoints[0] = flagYPoints[1] = oy + 1;
					flagYPoints[2] = oy + 1 + cornerSize;
					g.fillPolygon(flagXPoints, flagYPoints, 3);
				}
				
				String num = puzzle.getClueText(offset);
				if (num.length() > 0)
				{
					g.setColor(numColor);
					g.setFont(numFont);
					g.drawString(num, ox + yOffset, oy + numFontMetrics.getAscent());
				}
				
				if (letters != null && Character.isLetter(ltr))
				{
					// Bit 8 marks a pencilled letter.
					g.setColor((cellFlags[offset] & 8) == 0? guessColor: pencilColor);
					g.setFont(guessFont);
					int x = 6;
					
					// Example with cellSize 20 and a 10-pixel glyph: centred x = 5, right-aligned
					// x = 9.
					if (letterAlign > 0)
					{	// adjust letter position depending on preference
						x = cellSize - guessFontMetrics.charWidth(ltr);
						if (letterAlign == 1)
							x /= 2;
						else
							--x;
					}
					int lift = numLift;
					// 'Q' is drawn one pixel higher than other letters.
					if (ltr == 'Q')
						++lift;
					g.drawChars(letters, offset, 1, ox + x, oy + cellSize - lift);
				}
			}
		}

		// A full redraw repaints the whole component; other modes repaint only the changed
		// rectangle of cells.
		if (pMode == 2)
			repaint();
		else
		{
			int x = (minX - offsetX) * cellSize;
			int y = (minY - offsetY) * cellSize;
			int w = (maxX - minX + 1) * cellSize;
			int h = (maxY - minY + 1) * cellSize;
			// On EPOC, erasing the old word is not shown on its own; its rectangle is held and
			// joined to the next update so both appear in one repaint.
			if (pMode == 3 && puzzle.epocPlatform)
			{	// defer repaint and merge it with the next update
				dirtyRect = new Rectangle(x, y, w, h);
				return;
			}
			if (dirtyRect != null)
			{
				dirtyRect = dirtyRect.union(new Rectangle(x, y, w, h));
				x = dirtyRect.x; 
				y = dirtyRect.y;
				w = dirtyRect.width;
				h = dirtyRect.height;
			}
			repaint(x, y, w, h);
		}
		dirtyRect = null;
	}

	/**
	 * If the cell is off the grid or is a block, the selection is kept and only mode 1 is reduced
	 * to a single-square redraw. Otherwise the selection, word bounds and scrolling are updated
	 * and the board is redrawn in the resulting mode.
	 */
	private void selectCell(int col, int row)
	{	// try to select a square - bound checking is left to here
		int offset = col >= 0 && col < gridWidth && row >= 0 && row < gridHeight?
			col + row * gridWidth: -1;
		if (offset < 0 || letters[offset] == '.')
		{	// discard previous selection if not new square selectable
			if (paintMode == 1)
				paintMode = 0;
		}
		else
		{
			if (selX != col || selY != row)
			{
				selX = col;
				selY = row;
				selIndex = offset;
			}
			else if (paintMode == 1)
				paintMode = 0;

			// The owning puzzle is told of the cell for both directions, not only the current one.
			for (int dir = 0 ; dir <= 1 ; ++dir)
				puzzle.selectChoice(dir, offset);
		
			int oldStart = wordStart, oldEnd = wordEnd, scrollOfs = -1;
			wordStart = puzzle.wordStart(offset, direction);
			wordEnd = puzzle.wordEnd(offset, direction);

			// Scrolling follows the selection only when skipScroll is set. Example: visibleCols
			// 10, offsetX 0, a horizontal word from column 7 to 12; selecting its first cell sets
			// offsetX to min(7, gridWidth - 10).
			if (puzzle.skipScroll)
			{
				if (col < offsetX || col >= offsetX + visibleCols ||	// scroll so a partially visible word starts at the edge
					(direction == 0 && wordStart == offset && col != offsetX && wordEnd % gridWidth >= offsetX + visibleCols))
					offsetX = scrollOfs = Math.min(col, gridWidth - visibleCols);
				if (row < offsetY || row >= offsetY + visibleRows ||
					(direction == 1 && wordStart == offset && row != offsetY && wordEnd / gridWidth >= offsetY + visibleRows))
					offsetY = scrollOfs = Math.min(row, gridHeight - visibleRows);
			}
			// scrollOfs stays -1 unless one axis moved, and a move needs a full redraw.
			if (scrollOfs >= 0)
			{
				updateScrollbars(offsetX, offsetY, visibleCols, visibleRows);
				paintMode = 2;
			}
			else if (paintMode == 3)
			{	// redraw previous word
				// The old word's area is erased and redrawn in mode 3 before the new word is drawn
				// in mode 1.
				if (oldStart != wordStart || oldEnd != wordEnd)
				{
					minX = oldStart % gridWidth;
					maxX = oldEnd % gridWidth;
					minY = oldStart / gridWidth;
					maxY = oldEnd / gridWidth;
					updateView(paintMode);
				}
				paintMode = 1;
			}
		}
		updateView(paintMode);
	}

	public void selectAt(int offset, byte pMode)
	{
		paintMode = pMode;
		selectCell(offset % gridWidth, offset / gridWidth);
	}

	/**
	 * TRACK carries an absolute position. Unit and block moves are turned into relative steps of 1
	 * and 5, which scrollBy clamps to the grid.
	 */
	public void adjustmentValueChanged(AdjustmentEvent evt)
	{
		Scrollbar sb = (Scrollbar)evt.getSource();
		int val = evt.getValue();
		int dir = -1;
		for (int i = 0 ; i <= 1 ; ++i)
			if (sb == scrollbars[i])
			{
				dir = i;
				break;
			}
		if (dir < 0)
			return;

		switch (evt.getAdjustmentType())
		{
		case AdjustmentEvent.TRACK:
			setOffset(dir, val, true);
			return;
		case AdjustmentEvent.UNIT_INCREMENT:
			val = 1;
			break;
		case AdjustmentEvent.UNIT_DECREMENT:
			val = -1;
			break;
		case AdjustmentEvent.BLOCK_INCREMENT:
			val = 5;
			break;
		case AdjustmentEvent.BLOCK_DECREMENT:
			val = -5;
			break;
		}
		scrollBy(dir, val, true);
	}
	
	/**
	 * Index 0 is the horizontal bar, using the x offset and gridWidth. A bar is hidden when its
	 * axis already fits, unless customSize keeps it shown.
	 */
	private void updateScrollbars(int xOffset, int yOffset, int visX, int visY)
	{
		for (int i = 0, offset = xOffset, visible = visX, size = gridWidth ;
			 i <= 1 ;
			 ++i, offset = yOffset, visible = visY, size = gridHeight)
		{
			Scrollbar sb = scrollbars[i];
			if (!puzzle.customSize && size <= visible)
				sb.setVisible(false);
			else
			{
				sb.setValues(offset, visible, 0, size);
				sb.setVisible(true);
			}
		}
	}
		
	/**
	 * Example: gridWidth 15, visibleCols 10, offsetX 8, step +5 gives min(13, 5) = 5. A grid
	 * narrower than the view clamps to 0.
	 */
	private void scrollBy(int dir, int offset, boolean updateScroll)
	{
		setOffset(dir, dir == 0?
				   Math.max(0, Math.min(offsetX + offset, gridWidth - visibleCols)):
				   Math.max(0, Math.min(offsetY + offset, gridHeight - visibleRows)),
				   updateScroll);
	}
	
	/**
	 * Returns early when the offset is unchanged, so no full redraw is done.
	 */
	private void setOffset(int dir, int offset, boolean updateScroll)
	{
		if (dir == 0)
		{
			if (offsetX == offset)	return;
			offsetX = offset;
		}
		else
		{
			if (offsetY == offset)	return;
			offsetY = offset;
		}
		if (updateScroll)
			updateScrollbars(offsetX, offsetY, visibleCols, visibleRows);

		// redraw the whole visible area
		updateView((byte)2);
	}
	
	public void mousePressed(MouseEvent evt)
	{
		pressX = evt.getX();
		pressY = evt.getY();
		requestFocus();
	}
	
	public void mouseReleased(MouseEvent evt)
	{
		// cellSize is still 0 before the first layout, and dividing by it would throw.
		if (cellSize == 0)	return;
		
		// A drag whose sides differ by at least half a cell sets the direction. Example with
		// cellSize 20: dx 30, dy 5 gives 25 >= 10, so horizontal. A plain click keeps the current
		// direction.
		int dx = Math.abs(evt.getX() - pressX), dy = Math.abs(evt.getY() - pressY);
		if (Math.abs(dx - dy) >= cellSize >> 1)
			setDirection(dx > dy? 0: 1);
		paintMode = 3;	// reset to new word
		
		// The cell is taken from the press point, not the release point.
		selectCell(offsetX + (pressX / cellSize),
				   offsetY + ((pressY - topMargin) / cellSize));
	}

	public void mouseClicked(MouseEvent evt) {}
	public void mouseEntered(MouseEvent evt) {}
	public void mouseExited(MouseEvent evt) {}

	/**
	 * Copies backup values back into the array and clears the flags. Mode 1 falls through to share
	 * mode 0's modified flag but steps along the word; mode 2 covers every index and resets
	 * modified. The mode is then reused as the redraw region.
	 */
	public void clearCells(byte pMode, char[] toClear, char[] backup)
	{
		int start = wordStart, stop = wordEnd, inc = 1;
		switch (pMode)
		{
		case 1:	// current word
			inc = puzzle.directionSteps[direction];
		case 0:	// current letter
			modified = true;
			if (pMode != 1)
				start = stop = selIndex;
			break;
		case 2:	// whole puzzle
			start = 0;
			stop = toClear.length - 1;
			modified = false;
			break;
		default:
			puzzle.showErrorIfAny("Clear", Byte.toString(pMode));
			return;
		}
		for (int offset = start ; offset <= stop ; offset += inc)
		{	// clear flags and entries
			toClear[offset] = backup[offset];
			cellFlags[offset] = 0;
		}
		updateView(pMode);
	}

	/**
	 * Example of the length formula: wordStart 2, wordEnd 62 and a step of 15 give (60 + 15) / 15
	 * = 5 letters. With fillHoles, blanks and '-' become '?' and pencilled letters are
	 * lower-cased; without it, blanks show as '-'.
	 */
	public String getWordText(boolean fillHoles)
	{
		if (letters == null)
			return "";
		int steps = puzzle.directionSteps[direction];
		char[] word = new char[(wordEnd - wordStart + steps) / steps];
		for (int i = 0, wpos = wordStart ; i < word.length ; ++i, wpos += steps)
		{
			char ch = letters[wpos];
			switch (ch)
			{
			case ' ':
			case '-':
				ch = fillHoles? '?': '-';
				break;
			default:
				if (fillHoles && (cellFlags[wpos] & 8) != 0)
					ch = Character.toLowerCase(ch);
			}
			word[i] = ch;
		}
		return new String(word, 0, word.length);
	}

	/**
	 * Picks a range and step for the letter, word or whole grid, marks it and redraws the same
	 * region.
	 */
	public void checkCells(byte pMode, char[] toCheck, char[] correct)
	{
		int start = 0, stop = 0, inc = 0;
		switch (pMode)
		{
		case 0:	// current letter
			start = stop = selIndex;
			inc = 1;
			break;
		case 1:	// current word
			start = wordStart;
			stop = wordEnd;
			inc = puzzle.directionSteps[direction];
			break;
		case 2:	// whole puzzle
			start = 0;
			stop = toCheck.length - 1;
			inc = 1;
			break;
		default:
			puzzle.showErrorIfAny("Check", Byte.toString(pMode));
			return;
		}
		markChecked(toCheck, correct, start, stop, inc);
		updateView(pMode);
	}
	
	/**
	 * Cells that are not letters and revealed cells are skipped. A wrong letter gets bit 2 and
	 * loses bit 1. A right letter only gains bit 1 if it was marked wrong before; one never marked
	 * stays unflagged.
	 */
	private void markChecked(char[] toCheck, char[] correct, int start, int stop, int inc)
	{
		for (int offset = start ; offset <= stop ; offset += inc)
		{
			char ch = toCheck[offset];
			byte flag = cellFlags[offset];
			if (Character.isLetter(ch) && (flag & 4) == 0)
				if (ch != correct[offset])
				{	// set incorrect flag and clear correct flag
					if ((flag & 1) != 0)
						cellFlags[offset] ^= 1;
					cellFlags[offset] |= 2;
				}
				else if ((flag & 2) != 0)
				{	// previously incorrect letter is now correct
					cellFlags[offset] ^= 2;
					cellFlags[offset] |= 1;
				}
		}
	}
	
	/**
	 * Only cells that differ from the solution change. Their flags are set to exactly 4, dropping
	 * any check or pencil bits, and then the puzzle checks whether it is solved.
	 */
	public void revealCells(byte pMode, char[] toReveal, char[] correct)
	{
		int start = wordStart, stop = wordEnd, inc = 1;
		switch (pMode)
		{
		case 0:	// current letter
			start = stop = selIndex;
			break;
		case 1:	// current word
			inc = puzzle.directionSteps[direction];
			break;
		case 2:	// whole puzzle
			start = 0;
			stop = toReveal.length - 1;
			break;
		default:
			puzzle.showErrorIfAny("Reveal", Byte.toString(pMode));
			return;
		}
		for (int offset = start ; offset <= stop ; offset += inc)
			if (toReveal[offset] != correct[offset])
			{	// reveal solution and updated flags
				toReveal[offset] = correct[offset];
				modified = true;
				cellFlags[offset] = 4;
			}

		updateView(pMode);
		puzzle.checkSolved(true);
	}

	/**
	 * The bar for the new direction is tinted with wordColor and the other is restored. Mode 3
	 * makes the next selectCell erase the old word's highlight.
	 */
	public void setDirection(int dir)
	{
		if (dir == direction) return;

		direction = dir;
		puzzle.markDirection(dir);
		scrollbars[dir].setBackground(wordColor);
		scrollbars[1-dir].setBackground(defaultScrollColor);
		paintMode = 3;
	}

	public void keyPressed(KeyEvent evt) {}
	public void keyTyped(KeyEvent evt) {}
	
	/**
	 * Key chords with the menu shortcut modifier are ignored here.
	 */
	public void keyReleased(KeyEvent evt)
	{
		int mods = evt.getModifiers();
		int menuMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		if ((mods & menuMask) != 0)
			return;
		handleKey(evt.getWhen(), evt.getKeyCode(), evt.getKeyChar());
	}

	/**
	 * Sets a cursor step and whether the current square is written. It then writes the letter,
	 * moves along the current direction through selectCell and checks whether the puzzle is
	 * solved.
	 */
	public void handleKey(long timestamp, int code, char ch)
	{
		int offset = 0;
		paintMode = 1;	// partial repaint without re-scrolling
		char letter = ' ';
		boolean isLetter = false;
		
		switch (code)
		{
		// Backspace falls into the Delete case with a step of -1, so it blanks the square and then
		// moves back; Delete blanks the square and stays.
		case KeyEvent.VK_BACK_SPACE:
			offset = -1;
		case KeyEvent.VK_DELETE:
			isLetter = true;	// blank out the current square
			break;
		case KeyEvent.VK_TAB:
		case KeyEvent.VK_ENTER:
			if (letters != null)
				selectAt(puzzle.nextCell(selIndex, 0, direction), (byte)3);
			return;
		case KeyEvent.VK_ESCAPE:
			// Escape quits only if more than 500 ms have passed since the puzzle's timestamp; an
			// IllegalStateException from handleQuit is ignored.
			if (timestamp - puzzle.timestamp > 500)
				try {
					puzzle.handleQuit();
				} catch (IllegalStateException ex) {}
			return;
		case KeyEvent.VK_PAGE_UP:
			if (letters != null)
				scrollBy(direction, -5, true);
			return;
		case KeyEvent.VK_PAGE_DOWN:
			if (letters != null)
				scrollBy(direction, 5, true);
			return;
		case KeyEvent.VK_END:
			if (letters != null)
				setOffset(direction, Math.max(0, direction == 0? gridWidth - visibleCols: gridHeight - visibleRows), true);
			return;
		case KeyEvent.VK_HOME:
			if (letters != null)
				setOffset(direction, 0, true);
			return;
		case KeyEvent.VK_LEFT:
		case KeyEvent.VK_RIGHT:
			// An arrow across the current direction only switches direction; the step stays 0, so
			// the same cell is selected again with the new word.
			if (letters != null && direction == 1)
			{	// switch to horizontal instead of moving
				setDirection(0);
				break;
			}
			offset = code == KeyEvent.VK_RIGHT? 1: -1;
			break;
		case KeyEvent.VK_UP:
		case KeyEvent.VK_DOWN:
			if (letters != null && direction == 0)
			{	// switch to vertical instead of moving
				setDirection(1);
				break;
			}
			offset = code == KeyEvent.VK_DOWN? 1: -1;
			break;
		default:
			letter = ch;
			isLetter = Character.isLetter(letter) || letter == ' ';
			if (isLetter)
			{
				// The puzzle's findNearestFree result is used as the cursor step after the letter
				// is written.
				offset = puzzle.findNearestFree(selIndex, wordStart, wordEnd, direction);
				break;
			}
			// Characters that are not letters or spaces act as shortcuts for the puzzle's dialogs,
			// loading the next item, saving and preferences.
			if (letter == '9')
				puzzle.openDialog.setVisible(true);
			else if (letter == '+' && puzzle.nextItem.isEnabled())
				puzzle.openDialog.loadNext(1);
			else if (letter == '@' && puzzle.saveAsItem.isEnabled())
				puzzle.saveToRecent();
			else if (letter == '$')
				puzzle.openDialog.showDialog();
			else if (letter == ')')
				puzzle.handlePrefs();
			requestFocus();
			return;
		}
		if (letters == null)
			return;

		// The index is kept because selectCell below may move selIndex.
		int pos = selIndex;	// selIndex changes in selectCell()
		// Revealed squares cannot be overwritten, but the cursor still moves.
		if (isLetter && (cellFlags[pos] & 4) == 0)
		{
			letters[pos] = Character.toUpperCase(letter);
			modified = true;
			// A new letter is pencilled when pencil mode is on. Retyping over a pencilled letter
			// with pencil mode off makes it permanent, and with pencil mode on it stays pencilled.
			if ((cellFlags[pos] & 8) == 0)
			{	// letter is being written; mark as pencil if required but don't overwrite a pencilled letter
				if (puzzle.pencilMode)
					cellFlags[pos] |= 8;
			}
			else if (!puzzle.pencilMode)
			{	// user wants to make pencil letter permanent
				cellFlags[pos] ^= 8;
			}
			
			// With a solution and input mode on, each typed letter is checked at once.
			if (puzzle.hasSolution && puzzle.inputMode)
				markChecked(letters, puzzle.solution, pos, pos, 1);
		}
			
		// move the cursor by offset along the current direction
		if (direction == 0)
			selectCell(selX + offset, selY);
		else
			selectCell(selX, selY + offset);
		
		if (isLetter)	// check whether the puzzle is now solved
			puzzle.checkSolved(true);
	}
}
