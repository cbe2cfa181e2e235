/*
 * Models a double bounded by a minimum and a maximum whose value can be stepped up or down one
 * character of its text form at a time, and announces changes to listeners. Subclasses supply the
 * value, bounds, precision, formatting and per-character stepping; this base derives the range
 * checks from getVal, getMin and getMax. It also builds the Strings marker rows from toString and
 * the can/could predicates. Listeners sit in a copy-on-write list, so notification can iterate
 * while listeners register or deregister, and register calls a new listener at once.
 */
package DalsaBex.dial;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A ranged double value that can be increased or decreased by its digits of its
 * string representation.
 * <p>
 * A class extending this abstract ranged double acts as a ranged double
 * modifier with respect to all of its extending classes. Some modification
 * functions return an instance of an extending class.
 */
abstract class _ARangedDouble
{
   static final int DEFAULT_PRECISION = 2;
   static final double DEFAULT_MIN = -1000.0;
   static final double DEFAULT_VAL = 0.0;
   static final double DEFAULT_MAX = 1000.0;
   
   
   /**
    * Is notified about changes of a ranged double.
    */
   static interface _RangedDoubleListener
   {
      
      public void onRangedDoubleChange(_ARangedDouble rd);
      
   }
   
   /**
    * The string representation of a ranged double together with the marker lines
    * showing which of its chars can or could be increased or decreased.
    */
   class Strings
   {
      
      /**
       * CHAR_INC and CHAR_DEC are the same char, so the increase rows and the decrease rows differ
       * only in which row they occupy, not in their symbol.
       */
      private static final char CHAR_INC = '^';
      private static final char CHAR_BLANK = ' ';
      private static final char CHAR_DEC = '^';
      
      final String sIncsEnabled;
      final String sIncsDisabled;
      final String sValue;
      final String sDecsEnabled;
      final String sDecsDisabled;
      
      Strings(final _ARangedDouble rd)
      {
         // When the subclass reports that no leading plus is required, the first char of toString
         // is dropped; the indices passed to canIncChar and the others below then count from the
         // first char of the trimmed string.
         boolean firstCharRemoval = rd.noLeadingPlusRequiredRequired();
         
         String s = rd.toString();
         // The length check keeps an empty toString result from reaching substring(1, 0), which
         // would throw.
         sValue = firstCharRemoval && (s.length() > 0) ? s.substring(1, s.length()) : s;
         
         StringBuilder sbIncsEnabled = new StringBuilder();
         StringBuilder sbIncsDisabled = new StringBuilder();
         StringBuilder sbDecsEnabled = new StringBuilder();
         StringBuilder sbDecsDisabled = new StringBuilder();
         
         char[] charArray = sValue.toCharArray();
         // Each row gets exactly one char per char of sValue, so all five strings have equal
         // length and line up column by column.
         for (int iChar = 0; iChar < charArray.length; iChar++)
         {
            sbIncsEnabled.append(rd.canIncChar(iChar) ? CHAR_INC : CHAR_BLANK);
            sbDecsEnabled.append(rd.canDecChar(iChar) ? CHAR_DEC : CHAR_BLANK);
            
            // The disabled rows mark positions that could in principle be stepped but currently
            // cannot, so no position is marked in both the enabled and the disabled row of the
            // same direction.
            sbIncsDisabled.append(rd.couldIncChar(iChar) && !rd.canIncChar(iChar) ? CHAR_INC
                     : CHAR_BLANK);
            sbDecsDisabled.append(rd.couldDecChar(iChar) && !rd.canDecChar(iChar) ? CHAR_DEC
                     : CHAR_BLANK);
         }
         
         sIncsEnabled = sbIncsEnabled.toString();
         sIncsDisabled = sbIncsDisabled.toString();
         sDecsEnabled = sbDecsEnabled.toString();
         sDecsDisabled = sbDecsDisabled.toString();
      }
      
      @Override
      public String toString()
      {
         return "Strings [sIncsEnabled = " + sIncsEnabled + ",\n"
                  + "        sIncsDisabled = " + sIncsDisabled + ",\n"
                  + "               sValue = " + sValue + ",\n"
                  + "         sDecsEnabled = " + sDecsEnabled + ",\n"
                  + "        sDecsDisabled = " + sDecsDisabled + ",\n"
                  + "        ]";
      }
      
   }// class Strings
   
   /**
    * A copy-on-write list gives fireRangedDoubleChange a fixed snapshot to iterate, even while
    * other threads register or deregister.
    */
   private final CopyOnWriteArrayList<_RangedDoubleListener> listeners = new CopyOnWriteArrayList<_RangedDoubleListener>();
   
   
   abstract public int getNChars();
   
   
   abstract public String getMinS();
   
   abstract public String getValS();
   
   abstract public String getMaxS();
   
   
   abstract public double getMin();
   
   abstract public double getVal();
   
   abstract public double getMax();
   
   
   /**
    * @param min
    */
   abstract public void setMin(final double min);
   
   /**
    * @param val
    */
   abstract public void setVal(final double val);
   
   /**
    * @param max
    */
   abstract public void setMax(final double max);
   
   
   abstract public void setAllExceptTypeFrom(final _ARangedDouble r);
   
   
   abstract public int getPrecision();
   
   
   abstract public void setPrecision(final int precision);
   
   
   /**
    * @param rd A value to compare this values with.
    * @return True in case this and the given a value are exactly equal.
    */
   abstract public boolean equalsInValue(final double rd);
   
   /**
    * @param decIndex >= 0
    * @return
    * @throws ArithmeticException In case the min and or max could not be
    *            calculated.
    */
   abstract public _ARangedDouble incChar(final int decIndex) throws ArithmeticException;
   
   /**
    * @param decIndex >= 0
    * @return
    * @throws ArithmeticException In case the min and or max could not be
    *            calculated.
    */
   abstract public _ARangedDouble decChar(final int decIndex) throws ArithmeticException;
   
   
   abstract public _ARangedDouble op(final _RDOperation e);
   
   abstract public boolean canOp(final _RDOperation e);
   
   
   /**
    * @param decIndex >= 0
    * @return
    */
   abstract public boolean couldIncChar(final int decIndex);
   
   /**
    * @param decIndex >= 0
    * @return
    */
   abstract public boolean couldDecChar(final int decIndex);
   
   /**
    * @param decIndex
    * @return
    */
   abstract public boolean canIncChar(final int decIndex);
   
   /**
    * @param decIndex
    * @return
    */
   abstract public boolean canDecChar(final int decIndex);
   
   /**
    * @return True in case the current value is > the maximum.
    */
   final public synchronized boolean tooLarge()
   {
      // The comparison is strict, so a value equal to the maximum is still in range; tooSmall
      // below treats the minimum the same way.
      return getVal() > getMax();
   }
   
   /**
    * @return True in case the current value is < the minimum.
    */
   final public synchronized boolean tooSmall()
   {
      return getMin() > getVal();
   }
   
   
   /**
    * @return tooLarge() || tooSmall()
    */
   final public synchronized boolean outOfRange()
   {
      return tooLarge() || tooSmall();
   }
   
   
   /**
    * @return !outOfRange()
    */
   final public boolean hasValidValue()
   {
      return !outOfRange();
   }
   
   
   /**
    * Creates the {@link Strings} of this instance.
    */
   final public synchronized Strings toStrings()
   {
      // Any exception from the Strings constructor is passed on as the cause of an
      // IllegalStateException.
      try
      {
         return new Strings(this);
      }
      catch (final Exception ex)
      {
         throw new IllegalStateException("Strings could not be built", ex);
      }
   }
   
   abstract boolean noLeadingPlusRequiredRequired();
   
   
   /**
    * For debugging
    * 
    * @return
    */
   abstract public String getSType();
   
   private CopyOnWriteArrayList<_RangedDoubleListener> getListeners()
   {
      return listeners;
   }
   
   /**
    * Registers the listener <code>lst</code>.
    * <p>
    * The new listener will be notified immediately, i.e.,
    * {@link _RangedDoubleListener#onRangedDoubleChange(_ARangedDouble)} will be
    * invoked for this instance.
    * <p>
    * A listener that has been registered before is not added twice, but it is
    * notified again.
    */
   public void register(final _RangedDoubleListener lst)
   {
      // A null listener is ignored: it is neither stored nor called.
      if (lst == null)
      {
         return;
      }
      
      // addIfAbsent keeps each listener at most once, but the call below runs either way, so
      // registering twice still produces a second notification.
      getListeners().addIfAbsent(lst);
      lst.onRangedDoubleChange(this);
   }
   
   /**
    * Deregisters <code>lst</code>.
    * 
    * @return True in case <code>lst</code> has been deregistered now, which means
    *         that it won't be invoked from this instance until it
    *         {@link #register(_RangedDoubleListener)}s the next time. But if it
    *         has not been registered before, then <code>false</code> is returned.
    */
   public boolean deregister(final _RangedDoubleListener lst)
   {
      // A null argument short-circuits to false without touching the list.
      return lst != null && getListeners().remove(lst);
   }
   
   /**
    * Informs all registered {@link _RangedDoubleListener listeners} about a
    * change of this instance.
    * <p>
    * Exceptions thrown by {@link _RangedDoubleListener listeners} are suppressed
    * while printing them to the console.
    */
   public final void fireRangedDoubleChange()
   {
      // The loop walks the snapshot taken when it starts, so listeners added or removed by a
      // callback only take effect on the next fire.
      for (final _RangedDoubleListener lst : getListeners())
      {
         try
         {
            lst.onRangedDoubleChange(this);
         }
         catch (final Exception ex)
         {
            // Only Exception is caught, so Errors thrown by a listener still propagate and skip
            // the remaining listeners.
            System.out.println(getClass().getSimpleName() + ".fireRangedDoubleChange() let on "
                     + lst + " to " + ex);
         }
      }
   }
   
}
