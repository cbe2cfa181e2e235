/*
 * Clips a thumbnail (a time interval with min, max, average and deviation of a value) to the
 * rectangle given at construction, and weights it by how much of its time span and value spread
 * fall inside. It then builds a StatisticData and hands it to add(StatisticData). Subclasses
 * supply the raw-segment add and the two-argument thumbnail add. thumbYRange models where values
 * lie between data_min and data_max, so the y weight reflects that spread rather than a plain
 * linear share.
 */
package CyvoTec.utils;

import ttf.doocs.clnt.dTHUMBNAIL;

//--------------------------------------
public abstract class SDWeighted extends StatisticData {
//--------------------------------------

   protected double xLimitMin, xLimitMax, yLimitMin, yLimitMax;

// Konstruktor

//--------------------------------------
public SDWeighted(double xFrom, double yFrom, double xTo, double yTo) {
//--------------------------------------
   xLimitMin = xFrom;
   yLimitMin = yFrom;

   xLimitMax = xTo;
   yLimitMax = yTo;
}

//--------------------------------------
public double xFrom() {
//--------------------------------------
   return xLimitMin;
}

//--------------------------------------
public double xTo() {
//--------------------------------------
   return xLimitMax;
}

//--------------------------------------
abstract public void add(double xFrom, double yFrom, double xTo, double yTo, double sd, int status);
//--------------------------------------

//--------------------------------------
abstract public void add(dTHUMBNAIL thumb, double xEnd);
//--------------------------------------

//--------------------------------------
public void add(dTHUMBNAIL thumb, double xEnd, double weight) {
//--------------------------------------
   double
      xStart = thumb.time_sec_0,
      yStart = thumb.data_min,
      yEnd = thumb.data_max;

   // A thumbnail is dropped when its weight is not positive or when its time span or value range
   // lies wholly outside the limits.
   if (weight <= 0 || xEnd < xLimitMin || xStart > xLimitMax || yEnd < yLimitMin || yStart > yLimitMax) {
      return;
   }

   // The unclipped end is kept because the x weight must divide by the thumbnail's full duration,
   // not the clipped one.
   double xEndOrig = xEnd;

   if (xStart < xLimitMin) xStart = xLimitMin;
   if (xEnd > xLimitMax) xEnd = xLimitMax;

   double xDelta = xEnd - xStart;
   double xWeight = 1;

   // Example: time_sec_0=0, xEnd=10, limits 5..20 clip xStart to 5, so xDelta=5 and
   // xWeight=5/10=0.5.
   if (xEndOrig > thumb.time_sec_0) {   // Not for period = 0
      xWeight = xDelta / (xEndOrig - thumb.time_sec_0);
      if (xWeight <= 0) {
         return;
      }
   }

   if (yStart < yLimitMin) yStart = yLimitMin;
   if (yEnd > yLimitMax) yEnd = yLimitMax;

   double yWeight = 1;

   // Example with deviation 0, average 5, range 0..10, y limits 0..4: both thumbYRange calls give
   // 0, so yWeight is 0 and the thumbnail is dropped.
   if (thumb.data_max > thumb.data_min) {
      double yRange = thumbYRange(thumb, yEnd) - thumbYRange(thumb, yStart);
      yWeight = yRange / (thumb.data_max - thumb.data_min);
      if (yWeight <= 0) {
         return;
      }
   }

   StatisticData data = new StatisticData();

   data.count = thumb.count;
   data.wSum = weight * xWeight * yWeight;

   data.yMin = yStart;
   data.yMax = yEnd;
   data.yMinX = thumb.time_sec_min;
   data.yMaxX = thumb.time_sec_max;

   data.xMean = (xStart + xEnd) * 0.5;

   // This is the variance of a uniform spread over the clipped width.
   data.xVar = xDelta * xDelta / 12;

   data.yVar = thumb.deviation * thumb.deviation;
   data.yMean = thumb.average;

   this.add(data);
}

//--------------------------------------
double thumbYRange(dTHUMBNAIL thumb, double y) {
//--------------------------------------

   if (thumb.data_min >= thumb.data_max) {
      // For a flat thumbnail the curve is a 0/1 step at the average.
      return y >= thumb.average ? 1 : 0;
   }

   double range = thumb.data_max - thumb.data_min;

   // With zero deviation, all weight sits at the average, so the curve jumps from 0 to the full
   // range there.
   if (thumb.deviation == 0) {
      return y >= thumb.average ? range : 0;
   }

   double
      avg = thumb.average - thumb.data_min,
      avg_inv = thumb.data_max - thumb.average,
      mse = thumb.deviation * thumb.deviation,
      v = Math.sqrt(1 + 24*mse/(avg*avg_inv)) - 1;   // shape parameter of the distribution, derived from the variance

   // Above the average, the curve rises from avg_inv at the average to range at data_max. Its last
   // stretch near data_max is a linear tail whose slope is set by v.
   if (y > thumb.average) {               // average < y

      if (y >= thumb.data_max) {          // data_max <= y
         return range;
      }

      if (y > thumb.data_max - (1 - v*0.25)*avg_inv) {
         return range - (thumb.data_max - y)*avg/avg_inv* v / (4 - v);
      }

      return (y - thumb.average)*avg/avg_inv*(4/v - 1) + avg_inv;
   }
   else {                                 // y <= average

      // Below the average, the curve runs from 0 at data_min to avg_inv at the average, with a
      // linear start near data_min and a steeper segment up to the average.
      if (y > thumb.data_min) {           // data_min < y

         if (y > thumb.data_min + avg*(1 - v*0.25)) {
            return  (1 - (thumb.average - y)/avg*(4/v - 1))*avg_inv;
            } else {
                    return (y - thumb.data_min)*avg_inv/avg* v / (4 - v);
            }
      }
      else {                              // y <= data_min
         return 0;
      }
   }
}

}  // class
