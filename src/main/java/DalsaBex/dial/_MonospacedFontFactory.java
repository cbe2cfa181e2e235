/*
 * Picks a font name, style and size for the running OS family by matching it against fixed groups
 * once, at class load, and returns a new Font from that group on each request. A trial
 * construction of the group's font guards the choice: if it throws, the default group is used
 * instead.
 */
package DalsaBex.dial;

import DalsaBex.dcutil.DCGeneralUtil;

import java.awt.Font;

/**
 * Creates the default monospaced font for the current OS.
 */
class _MonospacedFontFactory
{
   
   
   /**
    * Groups of OS families sharing the same default font.
    */
   @Deprecated
   enum _EOSGroup
   {
      
      /**
       * Style 1 is the value of Font.BOLD, and 16 is the point size; both groups use the same
       * style and size and differ only in font name.
       */
      DefaultGroup("Monospaced", 1, 16, DCGeneralUtil.EOSFamily.Windows, DCGeneralUtil.EOSFamily.Unknown),
      MacGroup("Courier", 1, 16, DCGeneralUtil.EOSFamily.Mac, DCGeneralUtil.EOSFamily.Linux,
               DCGeneralUtil.EOSFamily.SunOS)
      ;
      
      /**
       * @return The group containing <code>os</code>, or the default group.
       */
      public static final _EOSGroup find_EOSGroup(final DCGeneralUtil.EOSFamily os)
      {
         _EOSGroup[] groups = values();
         // The first group listing os wins; an OS family listed in no group gets DefaultGroup.
         for (_EOSGroup group : groups)
         {
            for (final DCGeneralUtil.EOSFamily anOSOfGroup : group.osses)
            {
               if (os == anOSOfGroup)
               {
                  return group;
               }
            }
         }
         
         return DefaultGroup;
      }
      
      public final String defaultFontName;
      public final int style, size;
      
      
      private final DCGeneralUtil.EOSFamily[] osses;
      
      
      _EOSGroup(final String defaultFontName, final int style, final int size,
         final DCGeneralUtil.EOSFamily... osses)
      {
         this.defaultFontName = defaultFontName;
         this.style = style;
         this.size = size;
         
         this.osses = osses;
      }
      
      /**
       * @return
       */
      public final Font createDefaultFont()
      {
         return new Font(defaultFontName, style, size);
      }
      
   }
   
   /**
    * Computed once during class initialization; every later createDefaultFont call uses this group
    * without checking the OS again.
    */
   private static final _EOSGroup OSGROUP = createOSGroup();
   
   /**
    * Finds the group of the current OS, falling back to the default group in case
    * its default font can not be created.
    */
   private static _EOSGroup createOSGroup()
   {
      final DCGeneralUtil.EOSFamily os = DCGeneralUtil.EOSFamily.getCurrent();
      _EOSGroup group = _EOSGroup.find_EOSGroup(os);
      try
      {
         // The created font is discarded; the call only tests whether construction throws for this
         // group.
         group.createDefaultFont();
      }
      catch (final Exception e)
      {
         System.err.println(_MonospacedFontFactory.class.getSimpleName() + ".createOSGroup()"
                  + " can not create a default font for the current OS "
                  + "\"" + os.name() + "\"."
                  + " Try to use the default."
         );
         return _EOSGroup.DefaultGroup;
      }
      return group;
   }
   
   
   /**
    * @return
    */
   public static final Font createDefaultFont()
   {
      // Each call returns a newly constructed Font, so callers may derive from it without
      // affecting one another.
      return OSGROUP.createDefaultFont();
   }
   
   
}
