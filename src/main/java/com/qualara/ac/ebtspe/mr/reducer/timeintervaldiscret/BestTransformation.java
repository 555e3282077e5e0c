/*
 * Picks the transformation whose transformed intervals are the most symmetric. find computes the
 * absolute skewness under every Transformer.Method and keeps the smallest. Because the comparison
 * is strict, a tie keeps the earlier method in declaration order. A NaN skewness never compares
 * smaller, so that method is never chosen.
 */
package com.qualara.ac.ebtspe.mr.reducer.timeintervaldiscret;

import java.util.List;

/**
 * The transformation of the time intervals whose distribution is the most symmetric: the one of
 * the smallest absolute skewness.
 */
public class BestTransformation
{
	private Transformer.Method transMethod;

	public BestTransformation(Transformer.Method transMethod)
	{
		this.transMethod = transMethod;
	}

	public Transformer.Method getTransMethod()
	{
		return transMethod;
	}

	public static BestTransformation find(List<Double> intervals)
	{
		Transformer.Method best = Transformer.Method.NONE;
		double bestSkew = Double.MAX_VALUE;
		for (Transformer.Method m : Transformer.Method.values())
		{
			double skew = Math.abs(skewness(intervals, Transformer.newInstance(m)));
			if (skew < bestSkew)
			{
				best = m;
				bestSkew = skew;
			}
		}
		return new BestTransformation(best);
	}

	static double skewness(List<Double> values, Transformer t)
	{
		int n = values.size();
		// With fewer than 3 values, every method gives 0, so the first method in declaration order
		// wins.
		if (n < 3)
		{
			return 0.0d;
		}
		double mean = 0.0d;
		for (double v : values)
		{
			mean += t.transform(v);
		}
		mean /= n;
		double m2 = 0.0d, m3 = 0.0d;
		for (double v : values)
		{
			double d = t.transform(v) - mean;
			m2 += d * d;
			m3 += d * d * d;
		}
		m2 /= n;
		m3 /= n;
		// Population skewness, the third central moment over the second to the power 1.5. Equal
		// values give 0. For example, 1, 2, 6 unchanged: mean 3, m2 = 14/3, m3 = 6, skewness about
		// 0.595.
		return m2 == 0.0d ? 0.0d : m3 / Math.pow(m2, 1.5d);
	}
}
