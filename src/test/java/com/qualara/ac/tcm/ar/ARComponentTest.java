package com.qualara.ac.tcm.ar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.ac.tcm.TCMRun;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.i18n.LocException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Forecasts a target series with a TCM model: y(t) = 1 + 2 x(t-2).
 */
public class ARComponentTest {

	static Map<String, List<Double>> forecast(int span) throws Exception {
		RecordChannel input = TCMRun.lagInput();
		RecordChannel out = TCMRun.run(new ARComponent(), new Parameters(new Parameter("forecastSpan", new IntParamValue(span))),
				input, TCMRun.modelContainer(TCMRun.lagModel(input.getDataModel())), new ARMapComponent()).getRecordChannels().next();
		return TCMRun.seriesOf(out);
	}

	@Test
	void forecastsTheTargetFromTheLagsOfItsPredictor() throws Exception {
		Map<String, List<Double>> out = forecast(2);
		// y(5) = 1 + 2 x(3) = 9 and y(6) = 1 + 2 x(4) = 11; within the data, the predictions from x
		assertEquals(Arrays.asList(null, null, 3.0, 5.0, 7.0, 9.0, 11.0), out.get("A/y_predicted"));
		assertEquals(Arrays.asList(null, null, 3.0, 5.0, 7.0, null, null), out.get("A/y"));
		assertEquals(2, out.size());
	}

	@Test
	void aForecastThatNeedsUnknownPredictorValuesFails() {
		// y(7) needs x(5), past the data, and x is no target that could be forecast
		LocException e = assertThrows(LocException.class, () -> forecast(3));
		assertEquals("AEQTC0015W", e.getLocMsg().getCode());
	}
}
