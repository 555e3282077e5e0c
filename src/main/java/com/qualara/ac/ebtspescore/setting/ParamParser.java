/*
 * Builds a Setting from the pattern model's field positions and two parameters, topN and
 * compareMethod, falling back to 3 and CONFIDENCE when either is missing.
 */
package com.qualara.ac.ebtspescore.setting;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.ebtspe.i18n.Messages;
import com.qualara.ac.ebtspescore.base.PatternXMLParse;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * Reads the score parameters, and the field positions that the pattern model gives, into a
 * {@link Setting}.
 */
public class ParamParser
{
	private Parameters parameters;

	public ParamParser(Parameters parameters)
	{
		this.parameters = parameters;
	}

	public Setting parse(PatternXMLParse xmlParser)
	{
		Setting setting = new Setting();
		setting.setFields(xmlParser.getEntityIDIndex(), xmlParser.getEventTimeIndex(), xmlParser.getEventTypeIndex(),
				xmlParser.getEventValueIndex());
		Object topn = raw("topN");
		// The raw value is read as a double and truncated, so "2.9" gives 2 and "0.5" gives 0,
		// which the check below rejects.
		int n = topn == null ? 3 : (int) Double.parseDouble(topn.toString());
		if (n < 1)
		{
			throw new ACException(Messages.INVALID_PARAMETER, "topN", n);
		}
		Object method = raw("compareMethod");
		// valueOf needs the exact constant name; any other non-empty value throws
		// IllegalArgumentException.
		setting.setOutput(n, method == null || method.toString().isEmpty() ? CompareMethod.CONFIDENCE
				: CompareMethod.valueOf(method.toString()));
		return setting;
	}

	private Object raw(String name)
	{
		// With no parameters at all, every lookup yields null and the defaults apply.
		Parameter p = parameters == null ? null : parameters.getParameter(name);
		return p == null ? null : p.getRawValue();
	}
}
