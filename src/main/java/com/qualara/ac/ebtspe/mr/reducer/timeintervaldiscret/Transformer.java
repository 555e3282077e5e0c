package com.qualara.ac.ebtspe.mr.reducer.timeintervaldiscret;

/**
 * A transformation of the time intervals before they are cut into categories.
 */
public abstract class Transformer
{
	/** The transformations: none, natural log of 1+x, square root. */
	public enum Method
	{
		NONE, LOG, SQRT
	}

	public abstract double transform(double value);

	public static Transformer newInstance(final Method method)
	{
		return new Transformer()
		{
			@Override
			public double transform(double value)
			{
				if (method == Method.LOG)
				{
					return Math.log1p(value);
				}
				if (method == Method.SQRT)
				{
					return Math.sqrt(value);
				}
				return value;
			}
		};
	}
}
