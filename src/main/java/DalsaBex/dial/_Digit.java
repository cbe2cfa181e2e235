/*
 * Enumerates the decimal digits in ordinal order, each tied to its char, so that ordinal() equals
 * the digit's numeric value. Stepping, the nines complement and the rounding test are all plain
 * ordinal arithmetic over values(). digitOfChar maps a char back to its constant by linear search.
 */
package DalsaBex.dial;

/**
 * Represents the digits from 0 to 9.
 */
enum _Digit
{
   
   _0('0'),
   _1('1'),
   _2('2'),
   _3('3'),
   _4('4'),
   _5('5'),
   _6('6'),
   _7('7'),
   _8('8'),
   _9('9'),
   ;
   
   
   static final _Digit FIRST = values()[0];
   private static final _Digit LAST = values()[values().length - 1];
   
   /**
    * @param digitAsChar
    * @return
    * @throws IllegalArgumentException In case the char is not a digit from '0' to
    *            '9'.
    */
   public static _Digit digitOfChar(final char digitAsChar)
      throws IllegalArgumentException
   {
      for (final _Digit digit : values())
      {
         if (digit.getChar() == digitAsChar)
         {
            return digit;
         }
      }
      
      // The message shows the char, its numeric code, and that code minus 65536; valid digits '0'
      // to '9' never reach this line.
      final String
         msg = "The char '" + digitAsChar + "'"
                  + "  == (char)" + (int) digitAsChar + "L"
                  + " == (char)" + (digitAsChar - Character.MAX_VALUE - 1) + "L"
                  + " is not a digit.";
      throw new IllegalArgumentException(msg);
   }
   
   
   private final char theChar;
   
   
   private _Digit(final char theChar)
   {
      this.theChar = theChar;
   }
   
   /**
    * @return
    */
   public final char getChar()
   {
      return theChar;
   }
   
   /**
    * @return The next digit, wrapping from 9 to 0.
    */
   public final _Digit getNext()
   {
      // Wraps around: _9.getNext() is _0, while _4.getNext() is _5.
      return isLast() ? FIRST : digitOfIndex(ordinal() + 1);
   }
   
   /**
    * @return The previous digit, wrapping from 0 to 9.
    */
   public final _Digit getPrevious()
   {
      return isFirst() ? LAST : digitOfIndex(ordinal() - 1);
   }
   
   /**
    * @return
    */
   public final _Digit getToNine()
   {
      // Gives the nines complement by ordinal, for example _3 maps to _6 (9 - 3), and _0 maps to
      // _9.
      return digitOfIndex(9 - ordinal());
   }
   
   /**
    * @return
    */
   public final boolean isFirst()
   {
      return this == FIRST;
   }
   
   /**
    * @return
    */
   public final boolean isLast()
   {
      return this == LAST;
   }
   
   
   /**
    * @return
    */
   public final boolean roundUp()
   {
      // values().length / 2 is 5, so _5 to _9 return true and _0 to _4 return false.
      return ordinal() >= values().length / 2;
   }
   
   /**
    * @param index
    * @return
    */
   private _Digit digitOfIndex(final int index)
   {
      return values()[index];
   }
   
}
