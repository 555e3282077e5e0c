/*
 * Runs the score component with its map component over the five-point lag input, using the model
 * that lagModel builds from a given data model. The first test checks that the forecast extends y
 * by two predicted points and pads x with nulls. The second test expects input that differs from
 * the model's data model to be refused.
 */
package com.qualara.ac.tcm.score;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.ac.tcm.TCMRun;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.utilities.i18n.LocException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Scores series with a TCM model, y(t) = 1 + 2 x(t-2), one forecast step a job.
 */
public class TCMScoreComponentTest {

	/**
	 * modelData lets a test embed in the StatXML a data model other than the input's.
	 */
	static Map<String, List<Double>> score(RecordChannel input, DataModel modelData, int span) throws Exception {
		// isDataEncoded is false because lagInput's records hold the region and metric strings,
		// not their codes.
		Parameters params = new Parameters(Parameter.makeBoolParam("isDataEncoded", false), new Parameter("forecast", new StructParamValue(Parameter.makeBoolParam("doForecast", true),
				new Parameter("forecastSpan", new IntParamValue(span)))));
		return TCMRun.seriesOf(TCMRun.run(new TCMScoreComponent(), params, input,
				TCMRun.modelContainer(TCMRun.lagModel(modelData)), new TCMScoreMapComponent()).getRecordChannels().next());
	}

	@Test
	void forecastsAppendTheTargetsFutureValues() throws Exception {
		RecordChannel input = TCMRun.lagInput();
		// A span of 2 appends two points after the five observed ones.
		Map<String, List<Double>> out = score(input, input.getDataModel(), 2);
		// y(5) = 1 + 2 x(3) = 9, y(6) = 1 + 2 x(4) = 11; x is no target and gets no forecast
		assertEquals(Arrays.asList(null, null, 3.0, 5.0, 7.0, 9.0, 11.0), out.get("A/y"));
		// x is not a target, so it keeps its five values, and the two forecast positions stay
		// null.
		assertEquals(Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0, null, null), out.get("A/x"));
	}

	@Test
	void dataUnlikeTheModelsDataIsRefused() {
		RecordChannel input = TCMRun.lagInput();
		// the model was built on data whose values field is named otherwise
		DataModel other = input.getDataModel().map(f -> f.getName().equals("values")
				? new Field.Builder().setName("points").setStorage(f.getStorage())
						.setMeasure(f.getMeasure()).setStructure(f.getStructure()).setElementCount(f.getElementCount()).build()
				: f);
		// The model's data model names the list field "points" while the input's says "values", so
		// error AEQTC0010E is expected.
		LocException e = assertThrows(LocException.class, () -> score(input, other, 1));
		assertEquals("AEQTC0010E", e.getLocMsg().getCode());
	}
}
