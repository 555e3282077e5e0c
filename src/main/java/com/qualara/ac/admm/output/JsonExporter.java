package com.qualara.ac.admm.output;

import com.qualara.json.JsonWriter;

import java.util.List;

/**
 * Writes the result of an ADMM estimation as JSON: whether it converged, the number of outer
 * iterations, the final parameters with the objective and penalty values and the number of records
 * that the objective covers, and, if asked, the history of the iterations.
 */
public class JsonExporter {

	private final List<OptimHistoryItem> history;
	private final boolean converged;
	private final boolean exportHistory;
	private final boolean internalError;

	public JsonExporter(List<OptimHistoryItem> history, boolean converged, boolean exportHistory,
			boolean internalError) {
		this.history = history;
		this.converged = converged;
		this.exportHistory = exportHistory;
		this.internalError = internalError;
	}

	public void export(JsonWriter w) {
		w.openObject();
		w.field("converged", converged);
		w.field("isInternalValid", !internalError);
		w.field("numOfIterations", history.size());
		if (!history.isEmpty()) {
			item(w, history.get(history.size() - 1));
		}
		if (exportHistory) {
			w.field("history");
			w.openArray();
			for (OptimHistoryItem item : history) {
				w.openObject();
				item(w, item);
				w.field("rho", item.getRho());
				w.closeObject();
			}
			w.closeArray();
		}
		w.closeObject();
	}

	private static void item(JsonWriter w, OptimHistoryItem item) {
		w.field("parameters");
		array(w, item.getGlobalParams());
		w.field("objectiveFunction", number(item.getObjFun()));
		w.field("penaltyFunction", number(item.getPenFun()));
		w.field("numOfRecords", item.getNumRecords());
	}

	private static void array(JsonWriter w, double[] values) {
		w.openArray();
		for (double v : values) {
			w.value(number(v));
		}
		w.closeArray();
	}

	private static Object number(double v) {
		return Double.isNaN(v) || Double.isInfinite(v) ? null : Double.valueOf(v);
	}
}
