package com.qualara.analyticframework.api.binning;

import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.i18n.LocMsg;

/**
 * An invalid hex bin setting
 */
public class BinSettingException extends LocException
{

    /**
     * Constructor with localized message
     * 
     * @param locMsg the localized message
     */
    public BinSettingException(LocMsg locMsg)
    {
      // Unchecked, since HexBinConfig throws it from methods that declare no throws clause.
      super(locMsg);
    }

}
