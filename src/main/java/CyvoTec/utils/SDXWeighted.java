/*
 * Accumulates straight line segments, given by two end points and a standard deviation, into
 * statistics weighted by their length in x. Each segment is clipped against the x and y limits
 * held by SDWeighted, moving the end points along the line. Thumbnails go through the weighted
 * thumbnail add, using their own duration as the weight.
 */
package CyvoTec.utils;

import ttf.doocs.clnt.dTHUMBNAIL;

//--------------------------------------
public class SDXWeighted extends SDWeighted {
//--------------------------------------

// Конструктор

//--------------------------------------
public SDXWeighted(double xFrom, double yFrom, double xTo, double yTo) {
//--------------------------------------
   super(xFrom, yFrom, xTo, yTo);
}

//--------------------------------------
@Override
public void add(double xFrom, double yFrom, double xTo, double yTo, double sd, int status) {
//--------------------------------------
   double
      xLow = Math.min(xFrom, xTo),
      xHigh = Math.max(xFrom, xTo),
      yLow = Math.min(yFrom, yTo),
      yHigh = Math.max(yFrom, yTo);

   // Segments outside the window are rejected. Vertical ones are rejected too, which keeps the
   // slope below finite.
   if (!(xHigh > xLimitMin && xLow < xLimitMax && yHigh >= yLimitMin && yLow < yLimitMax && xLow != xHigh)) {
      return;
   }

   StatisticData data = new StatisticData();

   // count becomes 1 if at least one x end lies inside the x limits.
   data.count = 0;

   double slope = (yTo - yFrom)/(xTo - xFrom);

   if (xLow < xLimitMin) {
      // The assignment inside the expression moves xLow to the limit while computing the line's y
      // there. A rising line changes its low y, a falling one its high y.
      double y = yTo + ((xLow = xLimitMin) - xTo)*slope;
      if (slope > 0) yLow = y;
      else yHigh = y;
   }
   else {
      data.count = 1;
   }

   if (xHigh > xLimitMax) {
      double y = yTo + ((xHigh = xLimitMax) - xTo)*slope;
      if (slope > 0) yHigh = y;
      else yLow = y;
   }
   else {
      data.count = 1;
   }

   // A flat segment never reaches these y clips, because the rejection test already keeps its
   // single y within the limits. So dividing by slope is safe here.
   if (yLow < yLimitMin) {
      double x = xTo + ((yLow = yLimitMin) - yTo)/slope;
      if (slope > 0) xLow = x;
      else xHigh = x;
   }

   if (yHigh > yLimitMax) {
      double x = xTo + ((yHigh = yLimitMax) - yTo)/slope;
      if (slope > 0) xHigh = x;
      else xLow = x;
   }

   // Clipping can leave no length, for example when the line crosses the window only at a corner.
   if (xLow >= xHigh) {
      return;
   }

   double xDelta = xHigh - xLow;
   double yDelta = yHigh - yLow;

   data.sumStatus = status;
   data.yMinStatus = status;
   data.yMaxStatus = status;

   // The weight is the clipped length in x.
   data.wSum = xDelta;

   data.yMin = yLow;
   data.yMax = yHigh;

   // yMinX and yMaxX use the unclipped end points.
   if (yFrom < yTo) {
      data.yMinX = xFrom;
      data.yMaxX = xTo;
   }
   else {
      data.yMinX = xTo;
      data.yMaxX = xFrom;
   }

   data.xMean = (xLow + xHigh)*0.5;

   data.xVar = xDelta * xDelta / 12;
   // For points along a line, the x–y covariance is the x variance times the slope.
   data.xyVar = data.xVar * slope;
   // The y variance adds the given sd to the spread of a uniform run from yLow to yHigh.
   data.yVar = sd*sd + yDelta * yDelta / 12;
   data.yMean = (yLow + yHigh)*0.5;

   this.add(data);
}

//--------------------------------------
@Override
public void add(dTHUMBNAIL thumb, double x) {
//--------------------------------------
   add(thumb, x, x - thumb.time_sec_0);
}

}  // class
