/*
 * Wraps a millisecond count with setters from the system clock, from seconds or from another
 * instance, absolute differences, and a readable timestamp. The value is public and mutable, so
 * instances are shared state, not values.
 */
package CyvoTec.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

//--------------------------------------
public class msTime {
//--------------------------------------

public long ms;   // milliseconds

//--------------------------------------
public msTime() {
//--------------------------------------
   ms = 0;
}

public msTime(long t) {
   ms = t;
}

public long ms() { return ms;}
/**
 * Division truncates, and the cast to int can overflow for large millisecond counts.
 */
public int sec() { return (int)(ms / 1000); }

public void set(long t) {
   ms = t;
}

//--------------------------------------
public void setActual() {
//--------------------------------------
   ms = System.currentTimeMillis();
}

public void setSec(int t) {
   // Widening before multiplying keeps the product from overflowing int.
   ms = (long)t * 1000L;
}

//--------------------------------------
public void set(msTime t) {
//--------------------------------------
   if (t != null)
      ms = t.ms();
   else
      ms = 0;
}

/**
 * A null argument throws NullPointerException.
 */
public long deltaAbs(msTime t){ return Math.abs(ms - t.ms); }
public int deltaAbsSec(msTime t){ return (int)(deltaAbs(t) / 1000);}

@Override
public String toString() {
   // Fresh formatters are built on every call, using the default locale and time zone.
   Date date = new Date(ms);
   String dateformat = "dd-MMM-yyyy";
   String timeformat = " HH:mm:ss.SSS";
   SimpleDateFormat dateFormatter = new SimpleDateFormat(dateformat);
   SimpleDateFormat timeFormatter = new SimpleDateFormat(timeformat);
   return dateFormatter.format(date) + " " + timeFormatter.format(date);
}

 }
