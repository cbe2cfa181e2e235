/*
 * The layout of a tick dial for a string: a row of increment markers, the string, and a row of
 * decrement markers, one cell per char of the current font's digit width, centred in the
 * component. getSize measures it with the font of a graphics context; the other methods use the
 * last measure.
 */
package DalsaBex.dial;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

final class _TickDial_Layout
{
   
   private int nChars, charWidth, ascent, valueHeight, markerHeight;
   
   Dimension getSize(final Graphics2D g2, final String s)
   {
      final FontMetrics fm = g2.getFontMetrics();
      nChars = s.length();
      charWidth = fm.charWidth('0');
      ascent = fm.getAscent();
      valueHeight = fm.getAscent() + fm.getDescent();
      markerHeight = Math.max(3, fm.getAscent() / 2);
      return new Dimension(nChars * charWidth, 2 * markerHeight + valueHeight);
   }
   
   /** The left edge of the layout centred in the width w. */
   int getX0(final int w)
   {
      return (w - nChars * charWidth) / 2;
   }
   
   /** The top edge of the layout centred in the height h. */
   int getY0(final int h)
   {
      return (h - 2 * markerHeight - valueHeight) / 2;
   }
   
   int getCharWidth()
   {
      return charWidth;
   }
   
   int getMarkerHeight()
   {
      return markerHeight;
   }
   
   /** The base line of the string below the top edge. */
   int getBaseLine()
   {
      return markerHeight + ascent;
   }
   
   int getValueHeight()
   {
      return valueHeight;
   }
   
   /**
    * @return The step of the marker at (x, y) of a component of the given size: an increment in
    *         the upper row, a decrement in the lower, else <code>null</code>.
    */
   _RDOperation opAt(final Dimension cmpSize, final int x, final int y)
   {
      final int dx = x - getX0(cmpSize.width), dy = y - getY0(cmpSize.height);
      if (charWidth <= 0 || dx < 0 || dx >= nChars * charWidth)
      {
         return null;
      }
      final int iChar = dx / charWidth;
      if (dy >= 0 && dy < markerHeight)
      {
         return new _RDOperation(_RDOperation.EKind.IncChar, iChar);
      }
      if (dy >= markerHeight + valueHeight && dy < 2 * markerHeight + valueHeight)
      {
         return new _RDOperation(_RDOperation.EKind.DecChar, iChar);
      }
      return null;
   }
   
}
