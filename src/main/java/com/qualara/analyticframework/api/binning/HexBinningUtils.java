package com.qualara.analyticframework.api.binning;

import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

/**
 * Placement of hex bins from the bin definitions of the two axes.
 */
public class HexBinningUtils
{
    /** log10(2), so dividing a base-10 log by it gives a base-2 log */
    private static final double LOG_2 = Math.log10(2.0);

    private HexBinningUtils()
    {
    }

    /**
     * Wilkinson's rule for a first estimate of the number of bins from the total of the weights
     * (the record count), e.g. 1000 gives 3 + floor(9 / 0.301) = 32.
     */
    public static int getWilkinsonBins(double totalOfWeights)
    {
      double logWeights = Math.log10(totalOfWeights);
      return 3 + (int) Math.floor((logWeights * logWeights) / LOG_2);
    }

    /**
     * @return the hex bin of the key: x at the centre of its column, y a quarter of a row up in even
     *         columns and three quarters up in odd ones
     */
    public static HexBin getHexBin(SimpleBinDefinition xDef, SimpleBinDefinition yDef, HexBin.HexBinKey binKey)
    {
      if (!xDef.isFullDefinition() || !yDef.isFullDefinition())
      {
        throw new BinSettingException(new LocMsg(Messages.INCOMPLETE_HEX_BIN_SPEC));
      }
      double x = xDef.getBinStartValue() + (binKey.getXId() + 0.5) * xDef.getBinWidthValue();
      double yOffs = binKey.getXId() % 2 != 0 ? 0.75 : 0.25;
      double y = yDef.getBinStartValue() + (binKey.getYId() + yOffs) * yDef.getBinWidthValue();
      return new HexBin(binKey, x, y);
    }
}
