/*
 * Reads the engine parameters, resolves field names to variable indexes, checks them, and fills a
 * Setting through its package-private setters. The order is fields, time interval, event value,
 * pattern options, and finally whether the time interval discretization job must run. That last
 * step must come after setTimeInterval, because isTimeIntervalPersist reads the stored cut points.
 * Any missing required field, unknown field name or out-of-range value fails with ACException.
 */
package com.qualara.ac.ebtspe.setting;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.ebtspe.base.MapReduceJob;
import com.qualara.ac.ebtspe.i18n.Messages;
import com.qualara.ac.ebtspe.mr.reducer.timeintervaldiscret.Transformer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the parameters into a {@link Setting}, finding the fields in the variable list.
 */
public class ParameterParser
{
	private Setting setting;
	private Parameters parameters;
	private VarList varList;

	public ParameterParser(Setting setting, Parameters parameters, VarList varList)
	{
		this.setting = setting;
		this.parameters = parameters;
		this.varList = varList;
	}

	public void parse()
	{
		// A missing or empty job name leaves the Setting's current job unchanged; a name that is
		// no MapReduceJob constant makes valueOf throw.
		String job = getString("__internalCurrentJob");
		if (job != null && !job.isEmpty())
		{
			setting.setCurrentJob(MapReduceJob.valueOf(job));
		}

		int entityID = findField("entityIDField", true);
		int eventTime = findField("eventTimeField", true);
		int eventType = findField("eventTypeField", true);
		// The event value is optional: findField returns -1 when it is absent, which makes
		// hasEventValueField false.
		int eventValue = findField("eventValueField", false);
		// The event time must have Real storage, since time intervals are computed from it.
		if (varList.getVar(eventTime).getStorage() != VariableStorage.Real)
		{
			throw new ACException(Messages.INVALID_FIELD, varList.getVar(eventTime).getName());
		}
		// The index test comes first, so getVar is never called with -1.
		boolean eventValueCat = eventValue >= 0 && varList.getVar(eventValue).isCategorical();
		setting.setFields(entityID, eventTime, eventType, eventValue, eventValueCat);

		double[] timeCutPoints = getDoubles("timeIntervalCutPoints");
		String trans = getString("timeIntervalTransform");
		// AUTO, empty or missing fixes no transformation: the method is NONE, and the auto flag is
		// set only when no time cut points were given. For example, AUTO with cut points [1, 5]
		// gives NONE with auto false. Any other name must match a Transformer.Method constant, or
		// valueOf throws.
		boolean auto = trans == null || trans.isEmpty() || "AUTO".equals(trans);
		Transformer.Method method = auto ? Transformer.Method.NONE : Transformer.Method.valueOf(trans);
		setting.setTimeInterval(timeCutPoints, getInt("timeIntervalNumBins", 3, 1), method, auto && timeCutPoints == null);
		setting.setEventValue(getDoubles("eventValueCutPoints"), getInt("eventValueNumBins", 3, 1));

		double minSupport = getDouble("minVerticalSupport", 0.1d);
		// Accepted range is (0, 1]: 0 is rejected and 1.0 is accepted.
		if (minSupport <= 0.0d || minSupport > 1.0d)
		{
			throw new ACException(Messages.INVALID_PARAMETER, "minVerticalSupport", minSupport);
		}
		Object failure = raw("failureTypeList");
		List<String> failureTypes = null;
		// A non-list or an empty list leaves failureTypes null; otherwise each element is kept as
		// its string form.
		if (failure instanceof List && !((List<?>) failure).isEmpty())
		{
			failureTypes = new ArrayList<String>();
			for (Object o : (List<?>) failure)
			{
				failureTypes.add(String.valueOf(o));
			}
		}
		Object export = raw("exportDiscretData");
		// maxPatternLevel may be 0, which Setting treats as automatic. Export is true only when
		// the value's string parses as true, ignoring case.
		setting.setPattern(failureTypes, minSupport, getInt("maxPatternLevel", 3, 0),
				export != null && Boolean.parseBoolean(export.toString()));

		// The categories of the entity ID and event type (and of a categorical event value) come
		// from the time discretization job unless the data model lists them.
		boolean need = setting.isTimeIntervalPersist() || !hasValueList(entityID) || !hasValueList(eventType)
				|| (eventValueCat && !hasValueList(eventValue));
		// The job is needed whenever the time cut points are found from the data, or when any of
		// the listed variables lacks its own value list.
		setting.setNeedTimeIntervalDiscretJob(need);
	}

	/**
	 * Each event type has the event value states of its own, so there must be event types to hold
	 * them.
	 */
	public static void checkEventValueNumberOfStateEachType(VarList varList, Setting setting)
	{
		// Fails when the event type variable has no encoder or the encoder has no categories.
		Encoder encoder = varList.getVar(setting.getEventTypeVarIdx()).getEncoder();
		if (encoder == null || encoder.getNumOfCategories() == 0)
		{
			throw new ACException(Messages.NO_ENOUGH_VALID_RECORD);
		}
	}

	private boolean hasValueList(int idx)
	{
		Encoder e = varList.getVar(idx).getEncoder();
		// True only for an encoder that has its own value list with at least one category.
		return e != null && e.hasValueList() && e.getNumOfCategories() > 0;
	}

	private int findField(String name, boolean required)
	{
		String field = getString(name);
		if (field == null || field.isEmpty())
		{
			if (required)
			{
				throw new ACException(Messages.INVALID_FIELD, name);
			}
			return -1;
		}
		// A name that is not in the variable list throws even for an optional field; only an
		// absent or empty name gives -1.
		int idx = varList.indexOf(field);
		if (idx < 0)
		{
			throw new ACException(Messages.INVALID_FIELD, field);
		}
		return idx;
	}

	private Object raw(String name)
	{
		// A null parameters object and a missing parameter both give null, so callers fall back to
		// their defaults.
		Parameter p = parameters == null ? null : parameters.getParameter(name);
		return p == null ? null : p.getRawValue();
	}

	private String getString(String name)
	{
		Object o = raw(name);
		return o == null ? null : o.toString();
	}

	private int getInt(String name, int def, int min)
	{
		Object o = raw(name);
		// Parsed as a double and truncated toward zero, so "3.7" gives 3, before the check against
		// min.
		int v = o == null ? def : (int) Double.parseDouble(o.toString());
		if (v < min)
		{
			throw new ACException(Messages.INVALID_PARAMETER, name, v);
		}
		return v;
	}

	private double getDouble(String name, double def)
	{
		Object o = raw(name);
		return o == null ? def : Double.parseDouble(o.toString());
	}

	private double[] getDoubles(String name)
	{
		Object o = raw(name);
		// Returns null unless the value is a non-empty list; each element is parsed through its
		// string form.
		if (!(o instanceof List) || ((List<?>) o).isEmpty())
		{
			return null;
		}
		List<?> l = (List<?>) o;
		double[] d = new double[l.size()];
		for (int i = 0; i < d.length; i++)
		{
			d[i] = Double.parseDouble(String.valueOf(l.get(i)));
		}
		return d;
	}
}
