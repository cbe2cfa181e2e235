/*
 * A tick dial: shows the value of one address in the monospaced font of the size that fills the
 * component best, with a marker above each digit that can be increased and below each that can be
 * decreased (grey when the step would leave the range). In run mode a click on a marker steps that
 * digit and writes the value to the address. A value out of range is shown in red.
 */
package DalsaBex.dial;

import DalsaBex.ADOOCS_JComponent;
import DalsaBex.dcpeers.DCPeer_Address;
import DalsaBex.dcpeers.DCPeer_Basic;
import DalsaBex.dcpeers.DCPeer_Component;
import DalsaBex.dcpeers.DCPeer_ToolTip;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

public class DalsaBex_2 extends ADOOCS_JComponent<DCPeer_Basic>
{
   
   private final _TickDial_Peer dial = new _TickDial_Peer(this);
   
   /** The layout of the last paint, which clicks are matched against. */
   private _TickDial_Layout layout = null;
   
   public DalsaBex_2()
   {
      setPreferredSize(new Dimension(120, 60));
      setSize(new Dimension(120, 60));
      initDCPeers(new DCPeer_Component(this), new DCPeer_Address(this), dial, new DCPeer_ToolTip(this));
      addMouseListener(new MouseAdapter()
      {
         @Override
         public void mouseClicked(final MouseEvent e)
         {
            if (isRunMode() && isEnabled() && e.getButton() == MouseEvent.BUTTON1)
            {
               clickAt(e.getX(), e.getY());
            }
         }
      });
   }
   
   /** Steps the digit of the marker at (x, y), if there is one. */
   private void clickAt(final int x, final int y)
   {
      if (layout == null)
      {
         final Graphics2D g2 = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
         measure(g2, dial.getRangedDouble().toStrings().sValue);
         g2.dispose();
      }
      final _RDOperation op = layout.opAt(getSize(), x, y);
      if (op != null)
      {
         dial.step(op);
      }
   }
   
   /** Sets the font of best size for s on g2 and lays s out with it. */
   private _TickDial_Layout measure(final Graphics2D g2, final String s)
   {
      g2.setFont(_MonospacedFontFactory.createDefaultFont());
      g2.setFont(_TickDial_BestFontSize.getInstance().calcFontOfBestSize(this, g2, s));
      final _TickDial_Layout l = new _TickDial_Layout();
      l.getSize(g2, s);
      layout = l;
      return l;
   }
   
   @Override
   protected void paintComponent(final Graphics g)
   {
      final Graphics2D g2 = (Graphics2D) g.create();
      final _ARangedDouble rd = dial.getRangedDouble();
      final _ARangedDouble.Strings st = rd.toStrings();
      final _TickDial_Layout l = measure(g2, st.sValue);
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      final int x0 = l.getX0(getWidth()), y0 = l.getY0(getHeight());
      final Color fg = getForeground() == null ? Color.BLACK : getForeground();
      g2.setColor(!isEnabled() ? Color.GRAY : rd.outOfRange() ? Color.RED : fg);
      g2.drawString(st.sValue, x0, y0 + l.getBaseLine());
      final int cw = l.getCharWidth(), mh = l.getMarkerHeight();
      final int yDec = y0 + mh + l.getValueHeight();
      for (int i = 0; i < st.sValue.length(); i++)
      {
         final int x = x0 + i * cw;
         paintMarker(g2, st.sIncsEnabled, st.sIncsDisabled, i, x, y0, cw, mh, true, fg);
         paintMarker(g2, st.sDecsEnabled, st.sDecsDisabled, i, x, yDec, cw, mh, false, fg);
      }
      g2.dispose();
   }
   
   /** A triangle pointing up (inc) or down in the cell at (x, y), dark when enabled, light when disabled. */
   private void paintMarker(final Graphics2D g2, final String enabled, final String disabled, final int i,
      final int x, final int y, final int cw, final int mh, final boolean up, final Color fg)
   {
      final boolean on = enabled.charAt(i) != ' ' && isEnabled();
      if (!on && disabled.charAt(i) == ' ' && enabled.charAt(i) == ' ')
      {
         return;
      }
      g2.setColor(on ? fg : Color.LIGHT_GRAY);
      final int m = Math.max(1, cw / 6), tip = up ? y + 1 : y + mh - 1, base = up ? y + mh - 1 : y + 1;
      g2.fillPolygon(new Polygon(new int[] {x + m, x + cw / 2, x + cw - m}, new int[] {base, tip, base}, 3));
   }
   
}
