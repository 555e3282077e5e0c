/*
 * Reducer step of the TSDP map/reduce jobs. getRecordChannels reads the mrJobType parameter and,
 * only for the TRANSPOSE phase, builds a JSON container named TSDP_DataQuality that is handed to
 * MapReduceFactory's reduce output; the record output itself comes from the factory.
 * getContainerChannel later publishes that same container as a single readable container, so it is
 * meant to follow getRecordChannels.
 */
package com.qualara.ac.tsdp;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.tsdp.base.BaseComponent;
import com.qualara.ac.tsdp.mr.MapReduceFactory;
import com.qualara.ac.tsdp.settings.MRJobType;
import com.qualara.ac.tsdp.settings.TSDPSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

public class TSDPReduceComponent extends BaseComponent implements ContainerProducer{
	/**
	 * Stays null unless a TRANSPOSE reduce has run on this instance; the container channel treats
	 * null as nothing to publish.
	 */
	protected WritableContainer outputContainer;

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tsdp", "tsdp_reducer", "reducer component of TSDP engine",
				TSDPSupportedParameters.getSupportedParameters());
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		super.setInputData(inputData);
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		ParamParser parser = ParamParser.getParser(this.parameters);
		// valueOf needs an exact enum constant name, such as COMPUTING or TRANSPOSE, and throws
		// IllegalArgumentException for any other string.
		MRJobType jobType = MRJobType.valueOf(parser.getString("mrJobType"));
		
		//output container is used for store the output return by reducer in TRANSPOSE phase
		if (jobType.equals(MRJobType.TRANSPOSE)) {
			MetaData meta = new MetaData(new Tuple2<String, String>("mime-type",MimeType.APPLICATION_JSON.getMimeType()));
			outputContainer = context.getContainerService().buildContainer("TSDP_DataQuality", meta);
		}
		
		return MapReduceFactory.createReduceOutput(inputRecordChannel, sharedDataChannel, parameters, inputContainer, this.outputContainer);
	}

	@Override
	public ContainerChannel getContainerChannel() {
		return new ContainerChannel() {

			@Override
			public ContainerIterator getContainerIterator() {
				return new ContainerIterator() {
					// The iterator yields at most one element and starts as true only when a
					// container was built.
					private boolean hasNext = (outputContainer != null);

					@Override
					public boolean hasNext() {
						return hasNext;
					}

					@Override
					public ReadableContainer next() {
						// The flag is cleared first so that any later hasNext reports no more
						// elements; the writable container is closed here before its readable view
						// is returned.
						hasNext = false;
						if (outputContainer != null) {
							IOUtils.close(outputContainer);
							return outputContainer.asReadableContainer();
						} else {
							return null;
						}
					}

					@Override
					public float getProgress() {
						return 1.0f;
					}
				};
			}

			@Override
			public String getName() {
				return "TSDP_DataQuality";
			}
		};
	}
}
