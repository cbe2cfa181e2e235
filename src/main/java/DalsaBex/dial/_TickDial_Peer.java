/*
 * The DC peer element of the tick dial's number: min, max and precision, the live "value" that
 * the address element delivers, and the steps made by clicks. A step that stays in range is taken
 * over and written as "set" to the other elements. Every change repaints the dial and puts the
 * range into the tool tip, as an error while the value is out of range.
 */
package DalsaBex.dial;

import DalsaBex.dcpeers.DCPeer_Basic;
import DalsaBex.dcutil.DCAlgUtil;

import JalveZo.DOOCSParameter;

import editor.jddd;

import java.awt.Component;
import java.util.List;

final class _TickDial_Peer extends DCPeer_Basic implements _ARangedDouble._RangedDoubleListener
{
   
   private final _ARangedDouble rd = new _RangedDouble();
   
   _TickDial_Peer(final Component owner)
   {
      super(owner);
   }
   
   _ARangedDouble getRangedDouble()
   {
      return rd;
   }
   
   @Override
   public void canNowUseDataExchange()
   {
      rd.register(this);
   }
   
   @Override
   public void onRangedDoubleChange(final _ARangedDouble r)
   {
      owner.repaint();
      final String range = r.getMinS() + " .. " + r.getMaxS();
      if (r.outOfRange())
      {
         exchange("toolTipError.range", r.getValS() + (r.tooLarge() ? " above " : " below ") + range);
      }
      else
      {
         exchange("toolTip.range", range);
      }
   }
   
   /**
    * Takes the step when it keeps the value in range and writes the new value.
    * 
    * @return True in case the step was taken.
    */
   boolean step(final _RDOperation op)
   {
      if (!rd.canOp(op))
      {
         return false;
      }
      rd.setAllExceptTypeFrom(rd.op(op));
      rd.fireRangedDoubleChange();
      exchange("set", rd.getValS());
      return true;
   }
   
   @Override
   public void addDoocsParameter(final List<DOOCSParameter> paramLst, final Component cmp)
   {
      paramLst.add(new DOOCSParameter("min", jddd.ParameterTypes.DOUBLE, jddd.Levels.NORMAL));
      paramLst.add(new DOOCSParameter("max", jddd.ParameterTypes.DOUBLE, jddd.Levels.NORMAL));
      paramLst.add(new DOOCSParameter("precision", jddd.ParameterTypes.INTEGER, jddd.Levels.NORMAL));
   }
   
   @Override
   public Object getDOOCSParameter(final String parameter, final Component cmp, final Object... ofArray)
   {
      if (parameter.equalsIgnoreCase("min"))
      {
         return Double.toString(rd.getMin());
      }
      else if (parameter.equalsIgnoreCase("max"))
      {
         return Double.toString(rd.getMax());
      }
      else if (parameter.equalsIgnoreCase("precision"))
      {
         return Integer.toString(rd.getPrecision());
      }
      else if (parameter.equalsIgnoreCase("value"))
      {
         return rd.getValS();
      }
      return null;
   }
   
   @Override
   public void setDOOCSParameter(final String parameter, final String value, final Component cmp)
   {
      if (parameter.equalsIgnoreCase("min"))
      {
         rd.setMin(DCAlgUtil.toDouble(value));
      }
      else if (parameter.equalsIgnoreCase("max"))
      {
         rd.setMax(DCAlgUtil.toDouble(value));
      }
      else if (parameter.equalsIgnoreCase("precision"))
      {
         rd.setPrecision((int) Math.round(DCAlgUtil.toDouble(value)));
      }
      else if (parameter.equalsIgnoreCase("value"))
      {
         rd.setVal(DCAlgUtil.toDouble(value));
      }
      else
      {
         return;
      }
      rd.fireRangedDoubleChange();
   }
   
}
