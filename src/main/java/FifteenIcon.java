/*
 * Draws a small square icon. The icon has a one-pixel frame, a filled interior, an optional folded
 * triangle at the top right, the label "15" at the top left, and one corner letter near the bottom
 * whose horizontal position depends on alignment. All colors, fonts and the drawn size come from
 * the constructor, but the minimum and preferred sizes are fixed at 31 by 31.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

public
class FifteenIcon extends Canvas
{
public Font labelFont, cornerFont;
public int size, alignment;

public Color background, cornerColor, textColor, foldColor;
public FifteenIcon (int theSize, Font theLabelFont, Font theCornerFont,
		Color backColor, Color txtColor, Color crnColor, Color flipColor,
		int layout)
{
size = theSize;
labelFont = theLabelFont;
cornerFont = theCornerFont;
background = backColor;
textColor = txtColor;
cornerColor = crnColor;
foldColor = flipColor;
alignment = layout;
}
//-----------------------------------------------------------------------------     
public Dimension getMinimumSize()
{
return new Dimension(31, 31);
}
//-----------------------------------------------------------------------------     
public Dimension getPreferredSize()
{
return getMinimumSize();
}
//-----------------------------------------------------------------------------     
public void paint (Graphics g)
{
char[] theCorner = {'W'};
char theChar = theCorner[0];

FontMetrics fieldMetrics = getFontMetrics(labelFont);
FontMetrics cornerMetrics = getFontMetrics(cornerFont);
int cursor = 0;  
int textMargin = 6;
int locationX = 0;
int locationY = 0;
	    
// No color has been set yet, so the frame uses whatever color the Graphics object arrives with.
g.fillRect(locationX, locationY, size, size);    // background

g.setColor(background);

g.fillRect(locationX+1, locationY+1, size-2, size-2);    // inner grid area
	    
if (foldColor != null)
    {
    // folded corner triangle at the top right
    g.setColor(foldColor);
    int h[] = new int[3];
    int k[] = new int[3];
    // With size 31, t is 10, so the triangle's corners are (20,1), (30,1) and (30,11).
    int t = size/3;
    h[0] = locationX + size - t - 1;
    k[0] = k[1] = locationY + 1;
    h[2] = h[1] = locationX + size - 1;
    k[2] = locationY + t + 1;
    g.fillPolygon(h, k, 3);
    }
g.setColor(textColor);
g.setFont(labelFont);

g.drawString("15", locationX+1, locationY+fieldMetrics.getAscent());
g.setColor(cornerColor);
g.setFont(cornerFont);

// Zero or a negative value keeps the left margin of 6, 1 centers the letter, and any other
// positive value right-aligns it. With size 31 and a letter 9 pixels wide, the raw margin is 22,
// which gives 11 when centered and 21 when right-aligned.
if (alignment > 0)  // RIGHT or CENTER justification
    {
    textMargin = size-cornerMetrics.charWidth(theChar);
    if (alignment==1)  // CENTER
	textMargin /= 2;
    else textMargin--;  // RIGHT
    }
g.drawChars(theCorner, cursor, 1, locationX + textMargin, locationY + size - 2);
}

} // end class
