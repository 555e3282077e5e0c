package com.qualara.ac.hexbinning;

import com.qualara.ac.binning.i18n.Messages;
import com.qualara.analyticframework.api.binning.BinSettingException;
import com.qualara.analyticframework.api.binning.HexBin;
import com.qualara.analyticframework.api.binning.SimpleBinDefinition;
import com.qualara.utilities.i18n.LocMsg;

public class HexBinningUtils
{
	/***
	 * static utility class - can not be instantiated
	 */
	private HexBinningUtils()
	{
	}

	/**
	 * Holds log10(2), so dividing a base-10 log by it gives a base-2 log.
	 */
	private static final double LOG_2 = Math.log10(2.0);
	/**
	 * The candidate step multipliers and their simplicity scores are paired by index, so both
	 * arrays must stay the same length and order.
	 */
	private static final double[] NICE_GAP_RADIX_VALUES = new double[]
	{ 1, 5, 2, 2.5, 3 };
	private static final double[] NICE_GAP_RADIX_SCORES = new double[]
	{ 1, 0.9, 0.8, 0.5, 0.2 };
	private static final int[] X_OFFSETS = new int[]
	{ -1, 2, -1, 0 };
	private static final int[] Y_OFFSETS = new int[]
	{ 0, 0, -1, 2 };

	/**
	 * Given a range of values x the function computes and returns the largest
	 * power of ten that is not larger than x.
	 * 
	 * @param x
	 *            the range of values
	 * @return the largest power of ten that is not larger than x
	 */
	public static double getLowestPowerOfTen(double x)
	{
		// Expects x > 0; for example x = 37 gives floor(1.568) = 1, which returns 10. Zero or a
		// negative x gives NaN or 0.
		x = Math.floor(Math.log10(x));
		x = Math.pow(10, x);
		return x;
	}

	/**
	 * Given a range of values x the function computes a "nice" interval width.
	 * 
	 * @param min
	 *            the minimum value in the range of values
	 * @param max
	 *            the maximum value in the range of values
	 * @return a "nice" interval width
	 */
	public static double getNicestDelta(double min, double max)
	{

		// Returns 1 when the range is empty or reversed, so callers always get a positive width.
		if (max <= min)
		{
			return 1;
		}
		double delta = 0;
		double best_nice = (double) -100;
		// Falls back to a fifth of the range, used only if no candidate scores above -100.
		double result = (max - min) / 5.0;
		double new_min;
		double new_max;
		for (int j = 1; j < 10; j++)
		{
			// j is the number of steps tried; dividing by 0.7·j picks the power of ten for that
			// step count.
			double tens = getLowestPowerOfTen((max - min) / (j * 0.7));
			for (int i = 0; i < 5; i++)
			{
				delta = tens * NICE_GAP_RADIX_VALUES[i];
				double base = Math.floor(min / delta) * delta;
				double delta_factor = (min - base) / delta;
				// The 1e-7 tolerance stops rounding error from dropping new_min one step below a
				// min that lies exactly on a step.
				new_min = base + Math.floor(delta_factor + 0.0000001) * delta;
				new_max = new_min + (j * delta);
				double simplicity = NICE_GAP_RADIX_SCORES[i];
				// Scores 1 at five steps and falls off on either side; for example j = 2 gives 1 -
				// 3/2 = -0.5.
				double granularity = 1 - Math.abs(j - 5.0) / Math.min(j, 5.0);
				double coverage = -3.0;
				// A span that fails to cover [min, max] scores -3, and coverage below 70% loses a
				// further 1.
				if ((min >= new_min) && (max <= new_max))
				{
					coverage = (max - min) / (new_max - new_min);
					if (coverage < 0.7)
					{
						coverage -= 1.0;
					}
				}
				// Since only a strictly greater score replaces the best, ties go to the smaller j
				// and then to the earlier multiplier.
				double this_nice = granularity + simplicity + coverage;
				if (this_nice > best_nice)
				{
					result = delta;
					best_nice = this_nice;
				}
			}
		}
		return result;
	}

	/**
	 * 
	 * Use "Wilkinson's rule" to do an initial estimate of the number of bins.
	 * This method uses the total number of records/ observations for the
	 * initial estimate. If too many bins are generated then the rule to remove
	 * incomplete bins kicks but to minimize that it is better to overestimate
	 * number of bins to begin with.
	 * 
	 * @param totalOfWeights
	 * @return
	 */
	public static int getWilkinsonBins(double totalOfWeights)
	{
		int result = 3;
		// Expects totalOfWeights > 0. For example, 1000 gives 3 + floor(9 / 0.301) = 3 + 29 = 32.
		double log_weights = Math.log10(totalOfWeights);
		result += (int) Math.floor((log_weights * log_weights) / LOG_2);

		return result;
	}

	/**
	 * 
	 * Given x, y vallues return the binkey that these values would lie in. It
	 * may be that this bin has not been completely filled but the defintion can
	 * be relied upon to describe the space this value is in
	 * 
	 * @param xDef
	 * @param yDef
	 * @param x_value
	 * @param y_value
	 * @return
	 */
	public static HexBin.HexBinKey getApproximateHexBinKey(SimpleBinDefinition xDef, SimpleBinDefinition yDef, double x_value, double y_value)
	{
		HexBin.HexBinKey binKey;
		if (xDef.isFullDefinition() && yDef.isFullDefinition())
		{
			// translate the actual point (x_value, y_value) into bin point
			// coordinates
			double tmpX = x_value - xDef.getBinStartValue();
			tmpX /= xDef.getBinWidthValue();
			double tmpY = y_value - yDef.getBinStartValue();
			tmpY /= yDef.getBinWidthValue();
			// Floor, not a cast, so values below the bin start land in negative ids instead of
			// being pulled toward 0.
			int x_bin_id = (int) Math.floor(tmpX);
			int y_bin_id = (int) Math.floor(tmpY);
			binKey = new HexBin.HexBinKey(x_bin_id, y_bin_id);
		} else
		{
			throw new BinSettingException(new LocMsg(Messages.INCOMPLETE_HEX_BIN_SPEC));
		}
		return binKey;

	}

	/**
	 * 
	 * Given 2 bin definitions and a bin key these are used to produce a hexbin.
	 * 
	 * @param xDef
	 * @param yDef
	 * @param binKey
	 * @return
	 */
	public static HexBin getHexBin(SimpleBinDefinition xDef, SimpleBinDefinition yDef, HexBin.HexBinKey binKey)
	{
		HexBin hexBin;
		if (xDef.isFullDefinition() && yDef.isFullDefinition())
		{
			// translate bin key coordinates into hex bin location coordinates;
			// x is the centre of the bin, y is offset depending on whether
			// the x bin key is odd or even
			double x_value = xDef.getBinStartValue() + (binKey.getXId() + 0.5) * xDef.getBinWidthValue();
			// Odd x columns are shifted half a row up, so their centres sit at 0.75 of the bin
			// height while even columns sit at 0.25.
			double y_offs = binKey.getXId() % 2 != 0 ? 0.75 : 0.25;
			double y_value = yDef.getBinStartValue() + (binKey.getYId() + y_offs) * yDef.getBinWidthValue();

			hexBin = new HexBin(binKey, x_value, y_value);
		} else
		{
			throw new BinSettingException(new LocMsg(Messages.INCOMPLETE_HEX_BIN_SPEC));
		}
		return hexBin;
	}

	/**
	 * 
	 * Given x, y vallues return the binkey that these values would lie in. It
	 * may be that this bin has not been completely filled but the defintion can
	 * be relied upon to describe the space this value is in.
	 * 
	 * This approximation is based on the slanted lines of a hex block.
	 * 
	 * @param xDef
	 *            - x bin defintions
	 * @param yDef
	 *            - y bin defintions
	 * @param x_value
	 *            - x value
	 * @param y_value
	 *            - y value
	 * @return
	 */
	public static HexBin.HexBinKey getExactHexBinKey(SimpleBinDefinition xDef, SimpleBinDefinition yDef, double x_value, double y_value)
	{
		// Works in thirds of the x width, shifted by half a third, so that a column spans 3 units
		// and only the part above 2 can belong to the next column.
		double real_x_binKey = ((x_value - xDef.getBinStartValue()) * 3 / xDef.getBinWidthValue()) - 0.5;
		int x_bin_id = (int) Math.floor(real_x_binKey / 3.0);
		double x_scaled = real_x_binKey - (x_bin_id * 3);
		// Matches the odd/even column shift used by getHexBin, expressed in half-height units.
		double y_offs = x_bin_id % 2 != 0 ? 0.5 : -0.5;
		double real_y_binKey = ((y_value - yDef.getBinStartValue()) * 2 / yDef.getBinWidthValue()) - y_offs;
		int y_bin_id = (int) Math.floor(real_y_binKey / 2.0);
		double y_scaled = real_y_binKey - (y_bin_id * 2);
		// do check for rhs
		if (x_scaled > 2.0)
		{
			// right side. check upper and lower slant lines
			// upper slant line that has a 45 degree angle up left
			// points (2,2 4,0)
			// equation is y = -x + 4
			double A = -1;
			double B = 4.0;
			// Points on or above the upper slant belong to the next column, which for an odd
			// column is one row up.
			if (y_scaled >= ((A * x_scaled) + B))
			{
				// move to the next x bin; y bin key increases if the
				// current x bin key is odd
				if (x_bin_id % 2 != 0)
				{
					y_bin_id++;
				}
				x_bin_id++;
			}
			// lower slant line from points (2, 0) (4, 2) which has a 45 degree
			// angle up right
			// 
			// equation is y = 1x - 2
			double C = 1.0;
			double D = -2.0;
			// This test uses the updated x_bin_id, so after a move to an odd column the row does
			// not drop.
			if (y_scaled < ((C * x_scaled) + D))
			{
				// move to the next x bin; y bin key decreases if the
				// current x bin key is even
				if (x_bin_id % 2 == 0)
				{
					y_bin_id--;
				}
				x_bin_id++;
			}
		}

		return new HexBin.HexBinKey(x_bin_id, y_bin_id);
	}
}
