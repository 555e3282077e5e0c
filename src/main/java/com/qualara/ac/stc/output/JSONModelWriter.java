/*
 * Streams one theta's fitted model as JSON through a UTF-8 writer. The figures come from a
 * finished EstimationIteration and the field names from the parameters. Coordinates are looked up
 * in the given STLocations by the ids of the iteration's location map, so both must share ids.
 */
package com.qualara.ac.stc.output;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.stc.estimation.EstimationIteration;
import com.qualara.ac.stc.estimation.STCLocationStatistics;
import com.qualara.ac.stc.settings.STCSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.json.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the cluster model of one theta as JSON: theta, log-likelihood, iterations and sigma2,
 * the target and inputs, the coefficients of each cluster, and each location's coordinates,
 * membership probabilities and most probable cluster.
 */
public class JSONModelWriter {

	public static void writeModelResultToJson(OutputStream os, STLocations locations, EstimationIteration process,
			STCSettings settings, Parameters parameters) throws IOException {
		// The writer is flushed at the end but never closed, which leaves the caller's stream
		// open.
		Writer out = new OutputStreamWriter(os, StandardCharsets.UTF_8);
		JsonWriter w = new JsonWriter(out, false);
		ParamParser p = ParamParser.getParser(parameters);
		w.openObject();
		w.field("theta", process.getTheta());
		w.field("logLikelihood", process.getLoglikeValue());
		w.field("iterations", process.getIterations());
		w.field("sigma2", process.getSigma2());
		w.field("targetField", p.getString("targetField"));
		w.field("inputFieldList");
		w.openArray();
		// Without an inputFieldList parameter the array is written empty.
		if (p.hasParam("inputFieldList")) {
			for (String name : p.getStringList("inputFieldList")) {
				w.value(name);
			}
		}
		w.closeArray();
		w.field("clusters");
		w.openArray();
		double[][] betas = process.getBetas();
		for (int k = 0; k < betas.length; k++) {
			w.openObject();
			w.field("cluster", k);
			w.field("coefficients");
			values(w, betas[k]);
			w.closeObject();
		}
		w.closeArray();
		w.field("locations");
		w.openArray();
		// The location map is a TreeMap, so locations come out in ascending id order.
		for (Map.Entry<Integer, STCLocationStatistics> e : process.getLocationInfos().entrySet()) {
			STPoint point = locations.getLocation(e.getKey());
			double[] z = e.getValue().getzJ();
			// The most probable cluster is the first index holding the largest probability; for
			// example, z = (0.4, 0.4, 0.2) gives cluster 0.
			int best = 0;
			for (int k = 1; k < z.length; k++) {
				if (z[k] > z[best]) {
					best = k;
				}
			}
			w.openObject();
			w.field("id", e.getKey());
			w.field("x", point.getCoordinate(0));
			w.field("y", point.getCoordinate(1));
			w.field("cluster", best);
			w.field("probabilities");
			values(w, z);
			w.closeObject();
		}
		w.closeArray();
		w.closeObject();
		out.flush();
	}

	private static void values(JsonWriter w, double[] values) {
		w.openArray();
		for (double v : values) {
			w.value(v);
		}
		w.closeArray();
	}
}
