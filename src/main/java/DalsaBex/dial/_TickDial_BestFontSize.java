/*
 * Finds the point size at which a string's layout, measured by _TickDial_Layout with a graphics
 * context's font, best fills a component's size. The public method wraps the string, component
 * size and graphics in a __LayOut and classifies the fit with dimCompare. It then grows the font
 * one point at a time while the layout still fits, or shrinks it until it fits or reaches 1 point.
 * The search changes the font of the graphics context itself, so the public method restores the
 * original font in a finally block and returns the result separately.
 */
package DalsaBex.dial;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;

/**
 * Singleton calculating the font size with which a string fits best into a
 * component.
 */
final class _TickDial_BestFontSize
{
   
   /**
    * The fitting of one dimension into another.
    */
   enum EDimFit
   {
      
      /** The dimensions are equal. */
      Exact,
      /**
       * Both the width and the height of the first dimension are smaller or equal
       * than the corresponding width or height of the second, and at least one of
       * them is smaller.
       */
      Inside,
      /** At least one dimension is larger than the one of the second. */
      TooLarge
   }
   
   
   static final EDimFit dimCompare(final Dimension lhs, final Dimension rhs)
   {
      // Exact is checked first; for a 100x20 component a 100x20 layout is Exact, 100x18 is Inside
      // and 101x18 is TooLarge.
      if (dimEquals(lhs, rhs))
      {
         return EDimFit.Exact; // The dimensions are equal.
      }
      
      if (dimFitsInside(lhs, rhs))
      {
         return EDimFit.Inside;
      }
      // At least one dimension goes outside or past the dimension of the
      // component.
      return EDimFit.TooLarge;
   }
   
   /**
    * Returns true in case the given dimensions are equal.
    * 
    * @return True in case the given dimensions are equal.
    */
   static final boolean dimEquals(final Dimension lhs, final Dimension rhs)
   {
      return rhs.equals(lhs);
   }
   
   
   /**
    * @param lhs
    * @param rhs
    * @return
    */
   static final boolean dimFitsInside(final Dimension lhs, final Dimension rhs)
   {
      // The fitting has to have at least one dimension beeing smaller.
      return lhs.width <= rhs.width && lhs.height < rhs.height ||
               lhs.width < rhs.width && lhs.height <= rhs.height;
   }
   
   /** Singleton */
   private static final _TickDial_BestFontSize instance = new _TickDial_BestFontSize();
   
   
   /**
    * @return
    */
   public static _TickDial_BestFontSize getInstance()
   {
      return instance;
   }
   
   /**
    * Calculates the font with which the layout of <code>string</code> fits best
    * into the component.
    * <p>
    * Every returned font has the style of the initial font and at least 1 point.
    * <b>The {@link Graphics2D#getFont() initial font} of the graphical context
    * <code>g2</code> must not be <code>null</code>, otherwise a
    * <code>NullPointerException</code> will be thrown.</b> The initial font of
    * <code>g2</code> is restored afterwards.
    * 
    * @param cmp The component with the desired maximum font size property.
    * @param g2 The gaphics context of this component with the assumed to be not
    *            <code>null</code> initial font.
    * @return The font of best size. Never <code>null</code>.
    */
   public final Font calcFontOfBestSize(final Component cmp, final Graphics2D g2,
      final String string)
   {
      final Font originalGraphicsFont = g2.getFont();
      
      try
      {
         // The component size is read once, so the whole search measures against a fixed target.
         return calcFontOfBestSize(new __LayOut(string, cmp.getSize(), g2));
      }
      finally
      {
         g2.setFont(originalGraphicsFont);
      }
   }
   
   /**
    * @param ts
    * @return The font with the best size.
    */
   private Font calcFontOfBestSize(__LayOut ts)
   {
      // In the Exact case the current font of g2 already fits exactly and is returned unchanged.
      switch (ts.calcFitOfLayoutInsideControl())
      {
      case Inside:
         this.calcMaximumIncreasableFont(ts);
         break;
      case TooLarge:
         calcMinimumDecreasableFont(ts);
         break;
      case Exact:
         break;
      }
      return ts.getFont();
   }
   
   
   /**
    * Increases the font size point by point while the layout still fits inside
    * the component and sets the last fitting font.
    * 
    * @param ts
    */
   private void calcMaximumIncreasableFont(_TickDial_BestFontSize.__LayOut ts)
   {
      // Starts from the current font, which the caller has already found to fit inside.
      Font tsMaxFittingFont = ts.getFont();
      boolean finished = false;
      
      while (!finished && ts.increaseFont())
      {
         switch (ts.calcFitOfLayoutInsideControl())
         {
         case Exact:
            finished = true;
            tsMaxFittingFont = ts.getFont();
            break;
         case Inside:
            finished = false;
            tsMaxFittingFont = ts.getFont();
            break;
         // The too-large font stays set on g2 until setFont below restores the last fitting one;
         // if 12 and 13 points fit but 14 does not, the result is 13.
         case TooLarge:
            // The previous font was the largest fitting one. Finished.
            finished = true;
            break;
         }
      }
      
      ts.setFont(tsMaxFittingFont);
   }
   
   
   /**
    * Decreases the font size point by point while the layout is too large, down
    * to a size of 1 point.
    * 
    * @param ts
    */
   private void calcMinimumDecreasableFont(_TickDial_BestFontSize.__LayOut ts)
   {
      // Leaves the first font that fits; if even 1 point is too large, that 1-point font stays set
      // and is returned anyway.
      for (;;)
      {
         switch (ts.calcFitOfLayoutInsideControl())
         {
         case Inside:
         case Exact:
            return;
         case TooLarge:
            // The font has to be decreased.
            break;
         }
         
         final boolean canDecrease = ts.decreaseFont();
         if (!canDecrease)
         {
            return;
         }
      }
   }
   
   /**
    * The layout of a string drawn with the current font of a graphics context,
    * compared against the size of a component.
    */
   private class __LayOut
   {
      
      private final String string;
      
      private final Dimension cmpSize;
      private final Graphics2D g2;
      
      /**
       * Each __LayOut gets its own layout helper, and every measurement goes through it.
       */
      private final _TickDial_Layout td = new _TickDial_Layout();
      
      /**
       * @param string
       * @param cmpSize
       * @param g2
       */
      __LayOut(final String string, final Dimension cmpSize, final Graphics2D g2)
      {
         this.string = string;
         
         this.cmpSize = cmpSize;
         this.g2 = g2;
      }
      
      
      EDimFit calcFitOfLayoutInsideControl()
      {
         return dimCompare(getSize(), cmpSize);
      }
      
      
      /**
       * @return
       */
      Font getFont()
      {
         return g2.getFont();
      }
      
      /**
       * @param font
       */
      void setFont(final Font font)
      {
         g2.setFont(font);
      }
      
      /**
       * @return
       */
      boolean increaseFont()
      {
         return changeFontSizeByPoints(+1);
      }
      
      /**
       * @return
       */
      boolean decreaseFont()
      {
         return changeFontSizeByPoints(-1);
      }
      
      /**
       * @return
       */
      private Dimension getSize()
      {
         // Measured anew on each call with g2's current font, so every font change is reflected in
         // the next comparison.
         return td.getSize(g2, string);
      }
      
      /**
       * Does not reconfigure this component.
       * 
       * @param deltaPointSize
       * @return <code>true</code> in case the point size of the font could be
       *         changed.
       */
      private boolean changeFontSizeByPoints(final float deltaPointSize)
      {
         // Font.getSize gives the integer point size, so the search moves in whole points.
         final float newPointSize = getFont().getSize() + deltaPointSize;
         
         // Decreasing from 1 point would give 0, which is rejected: the font stays unchanged and
         // false ends the shrinking loop.
         final boolean success = newPointSize >= 1.0f;
         if (success)
         {
            setFont(getFont().deriveFont(newPointSize));
         }
         
         return success;
      }
      
      @Override
      public String toString()
      {
         // Building this text measures the layout twice with g2's current font.
         return getClass().getSimpleName() + ", " + calcFitOfLayoutInsideControl()
                  + ", layout: " + getSize()
                  + ", component: " + cmpSize
         ;
         
      }
      
   }
   
}
