/*
 * Small numeric helpers of the DC components: text to number, the extremes of an int array, and a
 * linear map of one value range onto another that can be applied to whole arrays.
 */
package DalsaBex.dcutil;

public class DCAlgUtil {

	/** Parses a decimal number; surrounding blanks are ignored. */
	public static double toDouble(String text) {
		return Double.parseDouble(text.trim());
	}

	public static int minInts(int[] values) {
		int min = Integer.MAX_VALUE;
		for (int v : values) min = Math.min(min, v);
		return min;
	}

	public static int maxInts(int[] values) {
		int max = Integer.MIN_VALUE;
		for (int v : values) max = Math.max(max, v);
		return max;
	}

	/**
	 * Maps fromMin..fromMax linearly onto toMin..toMax. An empty source range maps every value to
	 * the middle of the target range.
	 */
	public static LinearRangeMap createLinearRangeMap(double fromMin, double fromMax, double toMin, double toMax) {
		return new LinearRangeMap(fromMin, fromMax, toMin, toMax);
	}

	public static class LinearRangeMap {
		private final double scale;
		private final double offset;

		private LinearRangeMap(double fromMin, double fromMax, double toMin, double toMax) {
			if (fromMax == fromMin) {
				scale = 0.0;
				offset = (toMin + toMax) / 2.0;
			} else {
				scale = (toMax - toMin) / (fromMax - fromMin);
				offset = toMin - fromMin * scale;
			}
		}

		public double apply(double value) {
			return value * scale + offset;
		}

		/** Maps every element in place, rounded to the nearest int. */
		public void applyToAll(int[] values) {
			for (int i = 0; i < values.length; i++) {
				values[i] = (int) Math.round(apply(values[i]));
			}
		}
	}
}
