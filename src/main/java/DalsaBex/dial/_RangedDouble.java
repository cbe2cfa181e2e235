/*
 * The ranged double of the tick dial. Its text is the sign, the integer digits (as many as the
 * widest of min, value and max needs, padded with zeros) and the digits of the precision; the
 * value is shown rounded half up. A step adds or subtracts the weight of one digit on that text
 * with carry and borrow through _Digit; a step below zero turns the borrowed digits into their
 * ten's complement and flips the sign. Steps return a new instance; the owner copies it in with
 * setAllExceptTypeFrom.
 */
package DalsaBex.dial;

import java.math.BigDecimal;

final class _RangedDouble extends _ARangedDouble
{
   
   private double min;
   private double val;
   private double max;
   private int precision;
   
   _RangedDouble()
   {
      this(DEFAULT_MIN, DEFAULT_VAL, DEFAULT_MAX, DEFAULT_PRECISION);
   }
   
   _RangedDouble(final double min, final double val, final double max, final int precision)
   {
      this.min = min;
      this.val = val;
      this.max = max;
      setPrecision(precision);
   }
   
   @Override
   public synchronized int getNChars()
   {
      return toString().length() - (noLeadingPlusRequiredRequired() ? 1 : 0);
   }
   
   @Override
   public synchronized String getMinS()
   {
      return plain(min);
   }
   
   @Override
   public synchronized String getValS()
   {
      return plain(val);
   }
   
   @Override
   public synchronized String getMaxS()
   {
      return plain(max);
   }
   
   @Override
   public synchronized double getMin()
   {
      return min;
   }
   
   @Override
   public synchronized double getVal()
   {
      return val;
   }
   
   @Override
   public synchronized double getMax()
   {
      return max;
   }
   
   @Override
   public synchronized void setMin(final double min)
   {
      this.min = min;
   }
   
   @Override
   public synchronized void setVal(final double val)
   {
      this.val = val;
   }
   
   @Override
   public synchronized void setMax(final double max)
   {
      this.max = max;
   }
   
   @Override
   public synchronized void setAllExceptTypeFrom(final _ARangedDouble r)
   {
      min = r.getMin();
      val = r.getVal();
      max = r.getMax();
      precision = r.getPrecision();
   }
   
   @Override
   public synchronized int getPrecision()
   {
      return precision;
   }
   
   /** A negative precision counts as 0. */
   @Override
   public synchronized void setPrecision(final int precision)
   {
      this.precision = Math.max(0, precision);
   }
   
   @Override
   public synchronized boolean equalsInValue(final double rd)
   {
      return Double.compare(val, rd) == 0;
   }
   
   @Override
   public _ARangedDouble incChar(final int decIndex) throws ArithmeticException
   {
      return stepped(decIndex, true);
   }
   
   @Override
   public _ARangedDouble decChar(final int decIndex) throws ArithmeticException
   {
      return stepped(decIndex, false);
   }
   
   @Override
   public _ARangedDouble op(final _RDOperation e)
   {
      return e.kind == _RDOperation.EKind.IncChar ? incChar(e.charIndex) : decChar(e.charIndex);
   }
   
   @Override
   public boolean canOp(final _RDOperation e)
   {
      return e.kind == _RDOperation.EKind.IncChar ? canIncChar(e.charIndex) : canDecChar(e.charIndex);
   }
   
   @Override
   public boolean couldIncChar(final int decIndex)
   {
      return isDigitAt(decIndex);
   }
   
   @Override
   public boolean couldDecChar(final int decIndex)
   {
      return isDigitAt(decIndex);
   }
   
   /** True when the step keeps the value inside min and max. */
   @Override
   public boolean canIncChar(final int decIndex)
   {
      return couldIncChar(decIndex) && incChar(decIndex).hasValidValue();
   }
   
   @Override
   public boolean canDecChar(final int decIndex)
   {
      return couldDecChar(decIndex) && decChar(decIndex).hasValidValue();
   }
   
   /** The sign is left out while neither min nor the value is negative. */
   @Override
   synchronized boolean noLeadingPlusRequiredRequired()
   {
      return min >= 0 && toString().charAt(0) == '+';
   }
   
   @Override
   public String getSType()
   {
      return "double";
   }
   
   /** Sign, zero padded integer digits, point and the digits of the precision, e.g. "+0012.35". */
   @Override
   public synchronized String toString()
   {
      if (!Double.isFinite(val))
      {
         return (val < 0 ? "" : "+") + val;
      }
      final int nInt = Math.max(intLength(val), Math.max(intLength(min), intLength(max)));
      final String mag = new String(magnitude(val));
      return (val < 0 && !isZero(mag) ? "-" : "+") + "0".repeat(nInt - intLength(val)) + mag;
   }
   
   private synchronized _RangedDouble stepped(final int decIndex, final boolean up)
      throws ArithmeticException
   {
      if (!isDigitAt(decIndex))
      {
         throw new ArithmeticException("no digit at " + decIndex + " of \"" + this + "\"");
      }
      final String s = toString();
      boolean negative = s.charAt(0) == '-';
      final char[] digits = s.substring(1).toCharArray();
      // the index counts from the shown text, without the sign when it is left out
      final int pos = decIndex - (noLeadingPlusRequiredRequired() ? 0 : 1);
      String text;
      if (up != negative)
      {
         text = (stepDigits(digits, pos, true) ? "1" : "") + new String(digits);
      }
      else
      {
         if (stepDigits(digits, pos, false))
         {
            // the weight was larger than the value: the result is its ten's complement
            for (int i = 0; i < digits.length; i++)
            {
               if (digits[i] != '.')
               {
                  digits[i] = _Digit.digitOfChar(digits[i]).getToNine().getChar();
               }
            }
            stepDigits(digits, digits.length - 1, true);
            negative = !negative;
         }
         text = new String(digits);
      }
      return new _RangedDouble(min, Double.parseDouble((negative ? "-" : "") + text), max, precision);
   }
   
   /**
    * Adds (up) or subtracts one at pos with carry or borrow to the left.
    * 
    * @return True in case the carry or borrow runs past the first digit.
    */
   private static boolean stepDigits(final char[] digits, final int pos, final boolean up)
   {
      for (int i = pos; i >= 0; i--)
      {
         if (digits[i] == '.')
         {
            continue;
         }
         final _Digit digit = _Digit.digitOfChar(digits[i]);
         digits[i] = (up ? digit.getNext() : digit.getPrevious()).getChar();
         if (!(up ? digit.isLast() : digit.isFirst()))
         {
            return false;
         }
      }
      return true;
   }
   
   /** The digits of |x| rounded half up to the precision, e.g. "12.35". */
   private char[] magnitude(final double x)
   {
      final String plain = BigDecimal.valueOf(Math.abs(x)).toPlainString();
      final int dot = plain.indexOf('.');
      final String fraction = dot < 0 ? "" : plain.substring(dot + 1);
      final String shown = (dot < 0 ? plain : plain.substring(0, dot))
               + (precision > 0 ? "." + (fraction + "0".repeat(precision)).substring(0, precision) : "");
      final char[] digits = shown.toCharArray();
      if (fraction.length() > precision && _Digit.digitOfChar(fraction.charAt(precision)).roundUp()
               && stepDigits(digits, digits.length - 1, true))
      {
         return ("1" + new String(digits)).toCharArray();
      }
      return digits;
   }
   
   private int intLength(final double x)
   {
      if (!Double.isFinite(x))
      {
         return 1;
      }
      final String mag = new String(magnitude(x));
      return precision > 0 ? mag.indexOf('.') : mag.length();
   }
   
   private static boolean isZero(final String mag)
   {
      return mag.chars().allMatch(c -> c == '0' || c == '.');
   }
   
   /** The value as plain text rounded to the precision, with a sign only when negative. */
   private String plain(final double x)
   {
      if (!Double.isFinite(x))
      {
         return String.valueOf(x);
      }
      final String mag = new String(magnitude(x));
      return (x < 0 && !isZero(mag) ? "-" : "") + mag;
   }
   
   private synchronized boolean isDigitAt(final int decIndex)
   {
      final int i = decIndex + (noLeadingPlusRequiredRequired() ? 1 : 0);
      final String s = toString();
      return Double.isFinite(val) && decIndex >= 0 && i > 0 && i < s.length() && Character.isDigit(s.charAt(i));
   }
   
}
