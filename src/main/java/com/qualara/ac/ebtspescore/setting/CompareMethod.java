package com.qualara.ac.ebtspescore.setting;

/**
 * The measure by which the matched patterns are ranked and put out.
 */
public enum CompareMethod
{
	CONFIDENCE, SUPPORT
}
