/*
 * Runs the convertor API component with no record input and one container holding a monthly
 * TSDPOutput.json, then reads the time points, future flags and offsets it writes to
 * TIME_POINTS.json. One test asks for points by index from the last observation, one asks for a
 * span of times, and one checks that a span whose start is after its end is refused.
 */
package com.qualara.ac.tsdp.acapi.convertor;

import static com.qualara.ac.sampling.util.StreamRun.container;
import static com.qualara.ac.sampling.util.StreamRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.json.java.JSONObject;
import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.utilities.i18n.LocException;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Runs the convertor API over a monthly output of the time-series data preparation whose points
 * are 2026-01-01, 02-01 and 03-01.
 */
public class ConvertorApiComponentTest {

	/**
	 * The time variable is in days since the epoch, and its steps of 31 and 28 days are whole
	 * months.
	 */
	static final String TSDP = "{\"settings\":{\"timeInterval\":\"MONTH\",\"increments\":1},"
			+ "\"output\":{\"timeFormat\":\"date\",\"timeVariable\":[20454,20485,20513]}}";

	static JSONObject timePoints(Parameter... params) throws Exception {
		// No record channel is passed, and the TSDP output comes in as the only container.
		ComponentOutput out = run(new ConvertorApiComponent(), new Parameters(params), null, container("TSDPOutput.json", TSDP));
		ReadableContainer c = out.getContainerChannel().getContainerIterator().next();
		c.open();
		return JSONObject.parse(c.getEntry("TIME_POINTS.json").getData());
	}

	@Test
	void newestPointsCountFromTheLastObservation() throws Exception {
		JSONObject json = timePoints(new Parameter("apiType", new StringParamValue("NEWEST")),
				new Parameter("startIndex", new IntParamValue(-1)), new Parameter("endIndex", new IntParamValue(2)));
		// Feb 1 .. May 1, in seconds
		assertEquals(Arrays.asList(1769904000.0, 1772323200.0, 1775001600.0, 1777593600.0), json.get("timePoints"));
		assertEquals(Arrays.asList(false, false, true, true), json.get("futureFlags"));
		// Index 0 is the last observation, the third point; startIndex -1 to endIndex 2 inclusive
		// gives four points, and only those after index 0 are flagged as future.
		assertEquals(Arrays.asList(-1L, 0L, 1L, 2L), json.get("referIndexFromLastObservation"));
	}

	@Test
	void timesBetweenPointsMoveInwardToTheNearestPoints() throws Exception {
		// Jan 15 moves forward to Feb 1, Mar 10 back to Mar 1
		JSONObject json = timePoints(new Parameter("apiType", new StringParamValue("TIME")),
				new Parameter("stdStartTime", new IntParamValue(1768435200L)), new Parameter("stdEndTime", new IntParamValue(1773100800L)));
		// Both ends move toward each other, so only the two points inside the span remain.
		assertEquals(Arrays.asList(1769904000.0, 1772323200.0), json.get("timePoints"));
	}

	@Test
	void aStartAfterTheEndIsRefused() {
		LocException e = assertThrows(LocException.class, () -> timePoints(new Parameter("apiType", new StringParamValue("TIME")),
				new Parameter("stdStartTime", new IntParamValue(1773100800L)), new Parameter("stdEndTime", new IntParamValue(1768435200L))));
		assertEquals("AEQTD0005E", e.getLocMsg().getCode());
	}
}
