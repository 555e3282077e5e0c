/*
 * Holds an ordered list of cut points that split a numeric axis into numbered bins, and maps a
 * number to its bin number. getBinnedValue walks the cut points with belongsToTheLeft and
 * belongsToTheRight, and both of those read the descending flag to flip their comparisons. The
 * same settings move through three forms: JSON text (toJsonString and
 * createBinDefinitionCollection), framework parameter structs (toStructParameterValue and
 * createBinDefinitions), and a schema from createExpectParam. All three use the same key constants
 * and share the defaults of false, false, startBin 1 and belongsRight true.
 */
package com.qualara.ac.binning;

import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectBoolParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;
import com.qualara.json.JArray;
import com.qualara.json.JObject;
import com.qualara.json.JsonDeflater;
import com.qualara.json.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BinDefinitions 
{
	private static final String LOWER_UNBOUNDED = "lowerUnbounded";
	private static final String UPPER_UNBOUNDED = "upperUnbounded";
	private static final String START_BIN = "startBin";
	private static final String BINS = "bins";
	private final static String CUT_POINT = "cutPoint";
	private final static String BELONGS_RIGHT = "belongsRight";
	private final static String DESCENDING = "descending";
	
	/**
	 * The unbounded flags add an open-ended bin before the first cut point or after the last one;
	 * when they are false, values outside the cut points get no bin.
	 */
	private boolean lowerUnbounded = false;  
	private boolean upperUnbounded = false;
	
	/**
	 * Number given to the first bin; each later bin counts up by one from here.
	 */
	private int startBin = 1;
	
	/**
	 * Cut points in axis order, ascending unless descending is set; n cut points give n-1 inner
	 * bins plus one bin for each unbounded end.
	 */
	private List<CutPoint> bins = new ArrayList<>();
	private boolean descending = false;
	
	/**
	 * Leaves every default in place for the factory methods, which then set the fields directly.
	 */
	BinDefinitions()
	{}
	
	public BinDefinitions(int startBin, CutPoint...cutPoints)
	{
		this.startBin = startBin;
		// Arrays.asList gives a fixed-size view backed by the varargs array, so this list cannot
		// grow afterwards.
		bins = Arrays.asList(cutPoints);
	}

	
	public BinDefinitions(int startBin, List<CutPoint> cutPoints)
	{
		this.startBin = startBin;
		// Keeps the caller's list itself, so later changes to that list change the bins.
		bins = cutPoints;
	}

	
	public BinDefinitions(int startBin, List<CutPoint> cutPoints, boolean descending)
	{
		this(startBin, cutPoints);
		this.descending = descending;
	}

	public BinDefinitions(boolean lowerUnbounded, boolean upperUnbounded, int startBin, List<CutPoint> bins)
	{
		this.lowerUnbounded = lowerUnbounded;
		this.upperUnbounded = upperUnbounded;
		
		this.startBin = startBin;
		
		this.bins = bins;
	}
	
	public BinDefinitions(boolean lowerUnbounded, boolean upperUnbounded, int startBin, CutPoint...bins)
	{
		this.lowerUnbounded = lowerUnbounded;
		this.upperUnbounded = upperUnbounded;
		
		this.startBin = startBin;
		
		this.bins = Arrays.asList(bins);
	}	
	
	public BinDefinitions(boolean lowerUnbounded, boolean upperUnbounded, int startBin, boolean descending, CutPoint...bins)
	{
		this(lowerUnbounded, upperUnbounded, startBin, bins);
		this.descending = descending;
	}
	
	public boolean isDescending()
	{
	    return descending;
	}
	
	public boolean isLowerUnbounded() 
	{
		return lowerUnbounded;
	}

	public boolean isUpperUnbounded()
	{
		return upperUnbounded;
	}

	public int getStartBin()
	{
		return startBin;
	}

	
	public List<CutPoint> getBins()
	{
		// Read-only view of the live list, not a snapshot.
		return Collections.unmodifiableList(bins);
	}
	
	
	/**
	 * Returns the bin number, or null for a null input or a value outside every bin. Example with
	 * startBin 1, lowerUnbounded true, upperUnbounded false and cut points 0 and 10, both
	 * belongsRight: -5 returns 1 in the lower check; 5 moves the counter to 2 and then matches the
	 * pair 0..10, so it returns 2; 10 and 12 both fail that pair, reach 3 and return null.
	 */
	public Long getBinnedValue(Number number)
	{
		if(number == null)
		{
			return null;
		}
		
		// Comparisons run on doubles, so a NaN input fails every test and returns null, and very
		// large long values may lose precision.
		double numberValue = number.doubleValue();
		int currentBinValue = startBin;
		
		if(isLowerUnbounded())
		{
			// Each unbounded end reads the first or last cut point, so a definition with an
			// unbounded end needs at least one cut point.
			CutPoint cp = bins.get(0);
			if(belongsToTheLeft(numberValue, cp))
			{
				return (long)currentBinValue;
			}
			else
			{
				currentBinValue ++;
			}
		}
		
		// Each adjacent pair bounds one inner bin; the counter advances even on a miss, so each
		// bin number stays tied to its pair's position.
		for(int i=0; i + 1<bins.size(); i++)
		{
			CutPoint leftBound = bins.get(i);
			CutPoint rightBound = bins.get(i+1);
			
			if(belongsToTheRight(numberValue, leftBound) && belongsToTheLeft(numberValue, rightBound))
			{
				return (long)currentBinValue;
			}
			else
			{
				currentBinValue ++;
			}
			
		}
		
		// At this point currentBinValue already points one past the last inner bin.
		if(isUpperUnbounded())
		{
			CutPoint cp = bins.get(bins.size()-1);
			if(belongsToTheRight(numberValue, cp))
			{
				return (long)currentBinValue;
			}			
		}
		
		return null;
	}
	
	/**
	 * True when the value lies on the earlier side of cp in list order. In descending mode the
	 * comparisons flip, so in both orders belongsRight sends a value equal to the cut point toward
	 * the numerically larger side.
	 */
	boolean belongsToTheLeft(double numberValue, CutPoint cp)
	{
		double cutPointValue = cp.getCutPoint();
		if(isDescending() )
		{
			return (numberValue > cutPointValue) || (numberValue == cutPointValue && cp.isBelongsRight());
		}
		else
		{
			return (numberValue < cutPointValue) || (numberValue == cutPointValue && !cp.isBelongsRight());
		}
	}
	

	/**
	 * Mirror of belongsToTheLeft: for any non-NaN value exactly one of the two is true, so a value
	 * equal to a cut point never lands in both neighbouring bins.
	 */
	boolean belongsToTheRight(double numberValue, CutPoint cp)
	{
		double cutPointValue = cp.getCutPoint();
		if(isDescending())
		{
			return (numberValue < cutPointValue) || (numberValue == cutPointValue && !cp.isBelongsRight());
		}
		else
		{
			return (numberValue > cutPointValue) || (numberValue == cutPointValue && cp.isBelongsRight());	
		}		
	}
	
	
	@Override
	public String toString()
	{
		return "BinDefinitions [lowerUnbounded=" + lowerUnbounded
		    + ", upperUnbounded=" + upperUnbounded + ", startBin=" + startBin + ", bins="
		    + bins + ", descending=" + descending + "]";
	}


	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((bins == null) ? 0 : bins.hashCode());
		result = prime * result + (descending ? 1231 : 1237);
		result = prime * result + (lowerUnbounded ? 1231 : 1237);
		result = prime * result + startBin;
		result = prime * result + (upperUnbounded ? 1231 : 1237);
		return result;
	}


	/**
	 * Compares bins through List.equals, so order matters, and an Arrays.asList list equals an
	 * ArrayList holding the same cut points.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BinDefinitions other = (BinDefinitions)obj;
		if (bins == null)
		{
			if (other.bins != null)
				return false;
		}
		else if (!bins.equals(other.bins))
			return false;
		if (descending != other.descending)
			return false;
		if (lowerUnbounded != other.lowerUnbounded)
			return false;
		if (startBin != other.startBin)
			return false;
		if (upperUnbounded != other.upperUnbounded)
			return false;
		return true;
	}
	
	public String toJsonString(boolean compact)
	{
		JsonWriter writer = new JsonWriter(compact);
		
		writer.openObject();
		
		writer.field(LOWER_UNBOUNDED, lowerUnbounded);
		writer.field(UPPER_UNBOUNDED, upperUnbounded);
		
		writer.field(START_BIN, startBin);
		
		// descending is written only when true, and the readers default it to false.
		if(isDescending())
		{
			writer.field(DESCENDING, true);
		}
		
		writer.field(BINS);
		writer.openArray();
		
		for(CutPoint cutPoint : bins )
		{
			writer.openObject();
			writer.field(CUT_POINT, cutPoint.getCutPoint());
			writer.field(BELONGS_RIGHT, cutPoint.isBelongsRight());
			writer.closeObject();
		}
		writer.closeArray();
		
		writer.closeObject();
		
		return writer.toString();
	}

	/**
	 * Fills a default instance from a parsed object: missing flags and a missing startBin keep
	 * their defaults, and a missing belongsRight becomes true. The bins array has no default here.
	 */
	public static BinDefinitions createBinDefinitionCollection(JObject jObject)
	{
		BinDefinitions definition = new BinDefinitions();
		Boolean lowerBoolean = jObject.getBoolean(LOWER_UNBOUNDED);
		Boolean upperBoolean = jObject.getBoolean(UPPER_UNBOUNDED);
		Boolean descending = jObject.getBoolean(DESCENDING);
		Integer startInt = jObject.getInt(START_BIN);
		
		if(descending != null)
		{
		    definition.descending = descending;
		}
		
		if(lowerBoolean != null)
		{
			definition.lowerUnbounded  = lowerBoolean;
		}

		if(upperBoolean != null)
		{
			definition.upperUnbounded  = upperBoolean;
		}
		
		if(startInt != null)
		{
			definition.startBin = startInt;
		}
		
		JArray bins = jObject.getArray(BINS);
		List<CutPoint> cutPointList = new ArrayList<BinDefinitions.CutPoint>();
		for(int i=0; i<bins.getSize(); i++)
		{
		    JObject bin = bins.getObject(i);
		    Number cutPoint = bin.getDouble(CUT_POINT);
		    boolean belongsRight = true;
			if(bin.getBoolean(BELONGS_RIGHT) != null)
		    {
		        belongsRight = bin.getBoolean(BELONGS_RIGHT);
		    }
		    
	        CutPoint cp = new CutPoint(cutPoint, belongsRight);
	        cutPointList.add(cp);
		}
		definition.bins = cutPointList;
		
		return definition;
	}

	public static BinDefinitions createBinDefinitionCollection(String jsonString) throws IOException
	{
		JsonDeflater deflater = new JsonDeflater();
		return createBinDefinitionCollection(deflater.deflateObject(new StringReader(jsonString)));
	}

	/**
	 * Schema for the struct form: its default values match the field defaults, and cutPoint is the
	 * only member given false as the third argument.
	 */
	public static ExpectStructParam createExpectParam()
	{
		ExpectParam lowerUnboundedParm = new ExpectParam(LOWER_UNBOUNDED, new ExpectBoolParam(false), true);
		ExpectParam upperUnboundedParm = new ExpectParam(UPPER_UNBOUNDED, new ExpectBoolParam(false), true);
		ExpectParam descendingParm = new ExpectParam(DESCENDING, new ExpectBoolParam(false), true);
		ExpectParam startBinParm = new ExpectParam(START_BIN, new ExpectIntParam(1), true);                                                       
		ExpectStructParam binParm = new ExpectStructParam(
		                                                  new ExpectParam(CUT_POINT, new ExpectRealParam(), false),
		                                                  new ExpectParam(BELONGS_RIGHT, new ExpectBoolParam(true), true)
		                                                  );
		ExpectParam binsParm = new ExpectParam(BINS, new ExpectListParam(binParm));
		
		ExpectStructParam expectParm = new ExpectStructParam(
		                                                     lowerUnboundedParm,
		                                                     upperUnboundedParm,
		                                                     startBinParm,
		                                                     descendingParm,
		                                                     binsParm
		                                                     );
		return expectParm;
		 
	}

	public StructParamValue toStructParameterValue()
	{
		List<Parameter> paramList = new ArrayList<Parameter>();
		
		if(isLowerUnbounded())
		{
			paramList.add(new Parameter(LOWER_UNBOUNDED, new BoolParamValue(true)));
		}
		
		if(isUpperUnbounded())
		{
			paramList.add(new Parameter(UPPER_UNBOUNDED, new BoolParamValue(true)));
		}
		
		if(isDescending())
		{
		    paramList.add(new Parameter(DESCENDING, new BoolParamValue(true)));
		}
		
		// Values equal to their defaults are left out, and createBinDefinitions reads them back as
		// those same defaults.
		if(1 != startBin)
		{
			paramList.add(new Parameter(START_BIN, new IntParamValue(Integer.valueOf(startBin))));
		}
	
		List<ParamValue> binParms = new ArrayList<ParamValue>();
		for(CutPoint cp : getBins())
		{
			binParms.add(new StructParamValue(
			                                  new Parameter(CUT_POINT, new RealParamValue(cp.getCutPoint())),
			                                  new Parameter(BELONGS_RIGHT, new BoolParamValue(cp.isBelongsRight()))
			                                  ));
		}
		paramList.add(new Parameter(BINS, new ListParamValue(binParms)));	
		
		return new StructParamValue(paramList);
	}

	/**
	 * Reverses toStructParameterValue: optional members fall back to defaults, while bins and each
	 * cutPoint are read without a null check and every list entry is cast to StructParamValue.
	 */
	public static BinDefinitions createBinDefinitions(StructParamValue paramValue)
	{
		Parameter lowerParm = paramValue.get(LOWER_UNBOUNDED);
		Parameter upperParm = paramValue.get(UPPER_UNBOUNDED);
		Parameter startBinParm = paramValue.get(START_BIN);
		Parameter descending = paramValue.get(DESCENDING);
		
		BinDefinitions toReturn = new BinDefinitions();
		
		if(lowerParm != null)
		{
			toReturn.lowerUnbounded = lowerParm.getValueAs(BoolParamValue.class).getValue();
		}
		
		if(upperParm != null)
		{
			toReturn.upperUnbounded = upperParm.getValueAs(BoolParamValue.class).getValue();
		}
		
		if(startBinParm != null)
		{
			toReturn.startBin = startBinParm.getValueAs(IntParamValue.class).getValue().intValue();
		}
		
		if(descending != null)
		{
		    toReturn.descending = descending.getValueAs(BoolParamValue.class).getValue();          
		}

		Parameter binsParm = paramValue.get(BINS);
		ListParamValue binsParmValues = binsParm.getValueAs(ListParamValue.class);
		List<CutPoint> cutPoints = new ArrayList<BinDefinitions.CutPoint>();
		for(ParamValue binParmValue : binsParmValues)
		{
			StructParamValue binStructValue = (StructParamValue)binParmValue;
			
			double cutPointValue = binStructValue.get(CUT_POINT).getValueAs(RealParamValue.class).getValue();
			boolean belongsRight = true;
			if(binStructValue.get(BELONGS_RIGHT) != null)
			{
				belongsRight  = binStructValue.get(BELONGS_RIGHT).getValueAs(BoolParamValue.class).getValue();
			}
			
			cutPoints.add(new CutPoint(cutPointValue, belongsRight));
		}

		toReturn.bins = cutPoints;
		return toReturn;
	}

	/**
	 * One boundary on the axis; belongsRight, true by default, decides which neighbouring bin
	 * takes a value exactly equal to it.
	 */
	public static class CutPoint
	{
		private double cutPoint;
		private boolean belongsRight = true;

		public CutPoint(Number cutPoint, boolean belongsRight)
		{
			// Stored as a double, so the Number is unboxed here and a null Number throws
			// NullPointerException.
			this.cutPoint = cutPoint.doubleValue();
			this.belongsRight  = belongsRight;
		}

		public double getCutPoint()
		{
			return cutPoint;
		}

		public boolean isBelongsRight()
		{
			return belongsRight;
		}
		
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + (belongsRight ? 1231 : 1237);
			long temp;
			temp = Double.doubleToLongBits(cutPoint);
			result = prime * result + (int)(temp ^ (temp >>> 32));
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CutPoint other = (CutPoint)obj;
			if (belongsRight != other.belongsRight)
				return false;
			// Compares bit patterns to stay consistent with hashCode, so NaN equals NaN, and 0.0
			// and -0.0 differ here even though getBinnedValue treats them as equal.
			if(Double.doubleToLongBits(cutPoint)!=Double.doubleToLongBits(other.cutPoint))
			{
				return false;
			}
			return true;
		}

		@Override
		public String toString()
		{
			return "CutPoint [cutPoint=" + cutPoint + ", belongsRight=" + belongsRight + "]";
		}
		
	}
}
