/*
 * Holds the settings of one model build: the variable indexes of the fields, the time interval and
 * event value discretization options, the pattern mining options and the current job.
 * ParameterParser fills it through the package-private setters, and the rest of the engine reads
 * it through the getters. Several getters derive a flag from stored values rather than storing it,
 * so changing a stored value also changes those flags.
 */
package com.qualara.ac.ebtspe.setting;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.ebtspe.base.MapReduceJob;
import com.qualara.ac.ebtspe.mr.reducer.timeintervaldiscret.Transformer;

import java.util.List;

/**
 * The settings of a model build, read from the parameters by {@link ParameterParser}.
 */
public class Setting
{
	private ACMessageService messageService = null;
	/**
	 * Stays UNKNOW until a job name is parsed.
	 */
	private MapReduceJob currentJob = MapReduceJob.UNKNOW;

	/**
	 * -1 means the field is not set. After parsing, only the event value can still be -1, since
	 * ParameterParser requires the other three fields.
	 */
	private int entityIDVarIdx = -1;
	private int eventTimeVarIdx = -1;
	private int eventTypeVarIdx = -1;
	private int eventValueVarIdx = -1;
	private boolean eventValueCatVar = false;

	/**
	 * null means the user gave no cut points, which makes isTimeIntervalPersist true.
	 */
	private double[] timeIntervalValueCutPoints = null;
	private int timeIntervalNumBins = 3;
	private Transformer.Method timeIntervalTransMethod = Transformer.Method.NONE;
	/**
	 * ParameterParser sets this only when the transform is AUTO, empty or missing and no time cut
	 * points were given.
	 */
	private boolean timeIntervalTransAuto = true;
	private boolean needTimeIntervalDiscretJob = true;

	private double[] eventValueCutPoints = null;
	private int eventValueNumBins = 3;

	private List<String> failureTypeList = null;
	private double minVerticalSupport = 0.1d;
	/**
	 * 0 means the pattern level is chosen automatically, as isPatternLevelAuto reports.
	 */
	private int maxPatternLevel = 3;
	private boolean exportDiscretData = false;
	private boolean checkUserMissing = true;

	public ACMessageService getMessageService()
	{
		return messageService;
	}

	public void setMessageService(ACMessageService messageService)
	{
		this.messageService = messageService;
	}

	public MapReduceJob getCurrentJob()
	{
		return currentJob;
	}

	public void setCurrentJob(MapReduceJob currentJob)
	{
		this.currentJob = currentJob;
	}

	public int getEntityIDVarIdx()
	{
		return entityIDVarIdx;
	}

	public int getEventTimeVarIdx()
	{
		return eventTimeVarIdx;
	}

	public int getEventTypeVarIdx()
	{
		return eventTypeVarIdx;
	}

	public int getEventValueVarIdx()
	{
		return eventValueVarIdx;
	}

	public boolean hasEventValueField()
	{
		return eventValueVarIdx >= 0;
	}

	public boolean isEventValueCatVar()
	{
		return eventValueCatVar;
	}

	/** @return whether the time interval cut points are found from the data */
	public boolean isTimeIntervalPersist()
	{
		// True when the timeIntervalCutPoints parameter was missing or an empty list.
		return timeIntervalValueCutPoints == null;
	}

	public double[] getTimeIntervalValueCutPoints()
	{
		return timeIntervalValueCutPoints;
	}

	public int getTimeIntervalNumBins()
	{
		return timeIntervalNumBins;
	}

	public Transformer.Method getTimeIntervalTransMethod()
	{
		return timeIntervalTransMethod;
	}

	public boolean isTimeIntervalTransAuto()
	{
		return timeIntervalTransAuto;
	}

	public boolean needTimeIntervalDiscretJob()
	{
		return needTimeIntervalDiscretJob;
	}

	public boolean isEventValueUseUserCutPoints()
	{
		// This and isEventValuePersist never both hold, and both are false without an event value
		// field or with a categorical one.
		return hasEventValueField() && !eventValueCatVar && eventValueCutPoints != null;
	}

	/** @return whether continuous event values are cut by cut points found from the data */
	public boolean isEventValuePersist()
	{
		return hasEventValueField() && !eventValueCatVar && eventValueCutPoints == null;
	}

	public double[] getEventValueCutPoints()
	{
		return eventValueCutPoints;
	}

	public int getEventValueNumBins()
	{
		return eventValueNumBins;
	}

	public List<String> getFailureTypeList()
	{
		return failureTypeList;
	}

	public double getMinVerticalSupport()
	{
		return minVerticalSupport;
	}

	public boolean isPatternLevelAuto()
	{
		return maxPatternLevel == 0;
	}

	public int getMaxPatternLevel()
	{
		return maxPatternLevel;
	}

	public boolean isExportDiscretData()
	{
		return exportDiscretData;
	}

	public boolean isCheckUserMissing()
	{
		return checkUserMissing;
	}

	/**
	 * Package-private, so only classes in the setting package can change the field indexes.
	 */
	void setFields(int entityID, int eventTime, int eventType, int eventValue, boolean eventValueCat)
	{
		this.entityIDVarIdx = entityID;
		this.eventTimeVarIdx = eventTime;
		this.eventTypeVarIdx = eventType;
		this.eventValueVarIdx = eventValue;
		this.eventValueCatVar = eventValueCat;
	}

	void setTimeInterval(double[] cutPoints, int numBins, Transformer.Method method, boolean auto)
	{
		this.timeIntervalValueCutPoints = cutPoints;
		this.timeIntervalNumBins = numBins;
		this.timeIntervalTransMethod = method;
		this.timeIntervalTransAuto = auto;
	}

	void setNeedTimeIntervalDiscretJob(boolean need)
	{
		this.needTimeIntervalDiscretJob = need;
	}

	void setEventValue(double[] cutPoints, int numBins)
	{
		this.eventValueCutPoints = cutPoints;
		this.eventValueNumBins = numBins;
	}

	void setPattern(List<String> failureTypeList, double minVerticalSupport, int maxPatternLevel,
			boolean exportDiscretData)
	{
		this.failureTypeList = failureTypeList;
		this.minVerticalSupport = minVerticalSupport;
		this.maxPatternLevel = maxPatternLevel;
		this.exportDiscretData = exportDiscretData;
	}
}
