/*
 * Combines two PMML models into a single PMML container as an analytic-framework component. The
 * framework calls init to move the component to Initialized, then setInputContainers. That call
 * takes the PMML entries from the first two containers of the first channel that carry one, and
 * the merge writes its result into a new container held in outputContainers. getContainerChannel
 * later exposes that list to downstream consumers. Any failure sets state to Failed, and cancel()
 * sets Canceled, which makes a later merge do nothing.
 */
package com.qualara.ac.pmmlmerger;

import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.pmmlmerger.util.PMMLMergerWorker;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class PMMLMergerComponent implements AnalyticComponent,
		 ContainerProducer {

	private final static Logger LOGGER = Logger
			.getLogger(PMMLMergerComponent.class);

	private static final String PMMLMERGER_OUTPUT_CONTAINER_CHANNEL_ID = "PMMLMergerOutput";

	private final static PMMLMergerComponentDescriptor DESCRIPTOR = new PMMLMergerComponentDescriptor();

	private ComponentContext context;

	/**
	 * The merge runs only when this is Initialized, so an input call before init or after cancel
	 * produces no output container.
	 */
	private State state = State.Loaded;

	/**
	 * Filled by writeMergerResultToContainers and read by every iterator that getContainerChannel
	 * hands out.
	 */
	private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();

	public PMMLMergerComponent() {
		state = State.Loaded;
	}

	@Override
	public void init(ComponentContext context,
			Parameters parameters) {
		this.context = context;
		state = State.Initialized;
	}

	@Override
	public void cancel() {
		state = State.Canceled;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return DESCRIPTOR;
	}

	@Override
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> containerChannels) {

		// Both lists are kept so the finally block can close every stream and container opened
		// here, including containers that held no PMML entry.
		ArrayList<InputStream> inPMMLStreams = new ArrayList<InputStream>();
		ArrayList<ReadableContainer> inputContainers = new ArrayList<ReadableContainer>();

		try {
			boolean found = false;
			Traversable<ContainerChannel> cc_iter = containerChannels.build();
			// Only the first container channel is read; any further channels are ignored.
			if (cc_iter.hasNext()) {
				ContainerIterator ct_iter = cc_iter.next()
						.getContainerIterator();
				// Example: containers A (PMML), B (none) and C (PMML) give streams from A and C,
				// stop after C, and leave A, B and C in inputContainers. A fourth container would
				// not be opened.
				while (!found && ct_iter.hasNext()) {

					ReadableContainer inputContainer = ct_iter.next();
					inputContainer.open();

					ContainerReadEntry entry = inputContainer
							.getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_PMML_XML
									.getMimeType());
					if (entry != null) {
						inPMMLStreams.add(entry.getData());
						if (inPMMLStreams.size() == 2) {
							found = true;
						}
					}
					inputContainers.add(inputContainer);
				}
			}
			// Fewer than two PMML entries in the first channel, or no channel at all, is an error.
			if (!found) {
				LOGGER.error("the input PMML model is not found.");
				throw new ACException(ACMessages.PMML_NOT_EXISTING);
			}

			writeMergerResultToContainers(inputContainers, inPMMLStreams,
					outputContainers);
		} catch (ACException e) {
			state = State.Failed;
			throw e;
		} finally {

			// Streams are closed before their containers. An IOException from any close marks the
			// component Failed and is rethrown as PMML_PARSE_ERROR.
			try {
				for (InputStream inPMMLStream : inPMMLStreams) {
					inPMMLStream.close();
				}

				for (ReadableContainer reader : inputContainers) {
					IOUtils.close(reader);
				}

			} catch (IOException ex) {
				LOGGER.error("PMMLMergerComponent error: A IOException thrown { "
						+ ex + "}");
				state = State.Failed;
				throw new ACException(ACMessages.PMML_PARSE_ERROR, ex);
			}
		}
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> recordChannels) {

	}

	@Override
	public ContainerChannel getContainerChannel() {
		// Each call gives a fresh channel, and each iterator walks outputContainers from the
		// start.
		return new ContainerChannel() {
			@Override
			public String getName() {
				return PMMLMERGER_OUTPUT_CONTAINER_CHANNEL_ID;
			}

			@Override
			public ContainerIterator getContainerIterator() {
				return new ContainerIterator() {
					final Iterator<ReadableContainer> iter = outputContainers
							.iterator();

					@Override
					public boolean hasNext() {
						return iter.hasNext();
					}

					@Override
					public ReadableContainer next() {
						return iter.next();
					}

					@Override
					public float getProgress() {
						return 0;
					}
				};
			}
		};
	}

	@Override
	public void release() {
		context = null;
	}

	/**
	 * Returns true whenever it does not throw, including when nothing is done because the state is
	 * not Initialized.
	 */
	private boolean writeMergerResultToContainers(
			ArrayList<ReadableContainer> inContainers,
			ArrayList<InputStream> inPMMLs,
			List<ReadableContainer> readContainers) {

		WritableContainer writableContainer = null;
		if (state == State.Initialized) {

			writableContainer = context.getContainerService()
					.buildContainer(
							"PMML",
							new MetaData(new Tuple2<String, String>(
									"mime-type",
									MimeType.APPLICATION_VND_SPSS_PMML_XML
											.getMimeType())));

			writableContainer.open();
			OutputStream outStream = null;
			ArrayList<InputStream> in2PMMLs = new ArrayList<InputStream>(2);
			boolean outputClosed = false;

			try {
				outStream = writableContainer.createEntry(new ContainerEntry(
						"PMML.xml", new MetaData(new Tuple2<String, String>(
								"mime-type",
								MimeType.APPLICATION_VND_SPSS_PMML_XML
										.getMimeType()))));

				PMMLMergerWorker worker = new PMMLMergerWorker();

				// The first pair of streams, collected in setInputContainers, goes to
				// createPMMLReaders. Merging then needs a second pair, which the loop below
				// obtains by reopening the containers.
				boolean suc = worker.createPMMLReaders(inPMMLs.get(0),
						inPMMLs.get(1));

				// reopen the input containers to read the PMML streams again for merging
				for (ReadableContainer reader : inContainers) {
					reader.close();
					reader.open();
					ContainerReadEntry entry = reader
							.getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_PMML_XML
									.getMimeType());
					if (entry != null) {
						in2PMMLs.add(entry.getData());
					}
				}
				suc = worker.mergePMML(in2PMMLs.get(0), in2PMMLs.get(1),
						outStream);

				LOGGER.info("mergePMML() : " + suc);
				// A false result from the merge is reported as PMML_EXPORT_ERROR, as is any
				// non-ACException failure caught below.
				if (!suc) {
					throw new ACException(ACMessages.PMML_EXPORT_ERROR);
				}
				outStream.close();
				writableContainer.close();
				// Set only after both closes succeed, so the finally block closes the output
				// stream and container only on failure.
				outputClosed = true;
			} catch (ACException e) {
				LOGGER.error("Error occurred:" + e + "Error message:"
						+ e.getMessage(), e);
				throw e;
			} catch (Exception e) {
				throw new ACException(
						ACMessages.PMML_EXPORT_ERROR, e);
			} finally {
				IOUtils.close(in2PMMLs.toArray(new InputStream[0]));
				if (!outputClosed) {
					IOUtils.close(outStream, writableContainer);
				}
			}
			// Reached only after a successful merge, so outputContainers holds only completed
			// containers.
			readContainers.add(writableContainer.asReadableContainer());
		}

		return true;
	}
}
