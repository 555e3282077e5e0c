package com.qualara.ac.paramdistfit.mr;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;

/**
 * The data-parallel plan of a job of the parametric distribution fit: a map stream running
 * lta:pdf_map and a reduce stream running lta:pdf_reduce, both with the director's parameters.
 */
public class PDFPlan implements DataParallelPlan {

	private final Parameters parameters;

	public PDFPlan(Parameters parameters) {
		this.parameters = parameters;
	}

	@Override
	public ExecutionStream getMapStream() {
		return stream("pdf_map");
	}

	@Override
	public ExecutionStream getReduceStream() {
		return stream("pdf_reduce");
	}

	private ExecutionStream stream(final String component) {
		return new ExecutionStream(new Components(new StreamComponent() {
			{
				id = "0";
				componentId = component;
				moduleId = "lta";
				parameters = PDFPlan.this.parameters;
			}
		}), new DataConnections().connect("0", "application"), null);
	}
}
