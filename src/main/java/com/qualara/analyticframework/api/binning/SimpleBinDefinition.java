package com.qualara.analyticframework.api.binning;

import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.json.JObject;
import com.qualara.json.JsonWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Equal-width bins along one axis: how many bins, their width, where the first starts and where
 * the last ends. Any of the four may be unknown (null) until {@link #calculateBins} works them out
 * from the range of the data.
 */
public class SimpleBinDefinition
{
    private static final String BIN_COUNT = "binCount";
    private static final String BIN_WIDTH = "binWidth";
    private static final String BIN_START = "binStart";
    private static final String BIN_END = "binEnd";

    protected Long binCount;
    protected Double binWidth;
    protected Double binStart;
    protected Double binEnd;

    public SimpleBinDefinition(Long binCount, Double binWidth, Double binStart, Double binEnd)
    {
      this.binCount = binCount;
      this.binWidth = binWidth;
      this.binStart = binStart;
      this.binEnd = binEnd;
    }

    public Long getBinCount()
    {
      return binCount;
    }

    public Double getBinWidth()
    {
      return binWidth;
    }

    public Double getBinStart()
    {
      return binStart;
    }

    public Double getBinEnd()
    {
      return binEnd;
    }

    public long getBinCountValue()
    {
      return binCount;
    }

    public double getBinWidthValue()
    {
      return binWidth;
    }

    public double getBinStartValue()
    {
      return binStart;
    }

    /**
     * @return true when all four values are known
     */
    public boolean isFullDefinition()
    {
      return binCount != null && binWidth != null && binStart != null && binEnd != null;
    }

    /**
     * @return false when a known count or width is not positive, or a known start is not below a
     *         known end
     */
    public boolean isValidBinSpec()
    {
      return (binCount == null || binCount > 0) && (binWidth == null || binWidth > 0)
          && (binStart == null || binEnd == null || binStart < binEnd);
    }

    /**
     * Forgets all four values, so that they are worked out again from the data.
     */
    public void clearInvalidSpec()
    {
      binCount = null;
      binWidth = null;
      binStart = null;
      binEnd = null;
    }

    /**
     * Works out the unknown values: start and end default to the bounds of the data; a missing
     * width comes from the count, and a missing count too from Wilkinson's rule on the record count;
     * the count is then the bins of that width needed to cover start to end, and the end is moved to
     * the end of the last bin.
     */
    public static SimpleBinDefinition calculateBins(SimpleBinDefinition def, double lowerBound, double upperBound, long recordCount)
    {
      double start = def.binStart != null ? def.binStart : lowerBound;
      double end = def.binEnd != null ? def.binEnd : upperBound;
      double width;
      if (def.binWidth != null)
      {
        width = def.binWidth;
      }
      else
      {
        long count = def.binCount != null ? def.binCount : HexBinningUtils.getWilkinsonBins(Math.max(recordCount, 1));
        width = end > start ? (end - start) / count : 1;
      }
      long count = Math.max(1, (long) Math.ceil((end - start) / width));
      return new SimpleBinDefinition(count, width, start, start + count * width);
    }

    /**
     * Writes the known values as fields of the JSON object being written.
     */
    protected void writeObject(JsonWriter writer)
    {
      if (binCount != null)
        writer.field(BIN_COUNT, binCount);
      if (binWidth != null)
        writer.field(BIN_WIDTH, binWidth);
      if (binStart != null)
        writer.field(BIN_START, binStart);
      if (binEnd != null)
        writer.field(BIN_END, binEnd);
    }

    public static SimpleBinDefinition createSimpleBinDefinition(JObject jObject)
    {
      return new SimpleBinDefinition(jObject.getLong(BIN_COUNT), jObject.getDouble(BIN_WIDTH),
          jObject.getDouble(BIN_START), jObject.getDouble(BIN_END));
    }

    public static SimpleBinDefinition createSimpleBinDefinition(StructParamValue value)
    {
      Parameter count = value.get(BIN_COUNT);
      return new SimpleBinDefinition(count == null || count.getValue() == null ? null : count.getValueAs(IntParamValue.class).getValue(),
          realValue(value, BIN_WIDTH), realValue(value, BIN_START), realValue(value, BIN_END));
    }

    /** an int given for a real value is taken as well */
    private static Double realValue(StructParamValue value, String name)
    {
      Parameter p = value.get(name);
      ParamValue v = p == null ? null : p.getValue();
      if (v instanceof IntParamValue)
        return ((IntParamValue) v).getValue() == null ? null : ((IntParamValue) v).getValue().doubleValue();
      return v == null ? null : ((RealParamValue) v).getValue();
    }

    /**
     * @return the four values as optional expected parameters
     */
    public static List<ExpectParam> createAfExpectParamList()
    {
      List<ExpectParam> list = new ArrayList<ExpectParam>();
      list.add(new ExpectParam(BIN_COUNT, new ExpectIntParam(), true));
      list.add(new ExpectParam(BIN_WIDTH, new ExpectRealParam(), true));
      list.add(new ExpectParam(BIN_START, new ExpectRealParam(), true));
      list.add(new ExpectParam(BIN_END, new ExpectRealParam(), true));
      return list;
    }

    /**
     * @return the known values as parameters
     */
    public List<Parameter> toAfParameterList()
    {
      List<Parameter> list = new ArrayList<Parameter>();
      if (binCount != null)
        list.add(new Parameter(BIN_COUNT, new IntParamValue(binCount)));
      if (binWidth != null)
        list.add(new Parameter(BIN_WIDTH, new RealParamValue(binWidth)));
      if (binStart != null)
        list.add(new Parameter(BIN_START, new RealParamValue(binStart)));
      if (binEnd != null)
        list.add(new Parameter(BIN_END, new RealParamValue(binEnd)));
      return list;
    }
}
