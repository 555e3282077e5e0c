package com.ibm.spss.binning;

import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.i18n.LocMsg;

/**
 * Exception type for invalid bin settings
 */
public class BinSettingException extends LocException
{
    /**
     * Raised for missing, incomplete or conflicting hex bin settings; the message is localizable.
     */
    public BinSettingException(LocMsg locMsg)
    {
        super(locMsg);
    }
}
