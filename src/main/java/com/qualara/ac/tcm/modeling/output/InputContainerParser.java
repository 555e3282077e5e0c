package com.qualara.ac.tcm.modeling.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.utilities.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the input containers of the TCM model building: the container of the time series data
 * preparation, whose entry TSDPOutput.json names the fields of the series. The entry is read once;
 * each call of {@link #getInputContainerStream()} gives a new stream over it.
 */
public class InputContainerParser {

	public static final String TSDP_OUTPUT_ENTRY = "TSDPOutput.json";

	private List<ReadableContainer> containers = new ArrayList<ReadableContainer>();
	private String channelName = "tsdpInputContainerChannel";
	private byte[] tsdpOutput = null;

	public void parse(TraversableBuilder<ContainerChannel> inputContainers) {
		if (inputContainers == null) {
			return;
		}
		Traversable<ContainerChannel> channels = inputContainers.build();
		while (channels.hasNext()) {
			parse(channels.next());
		}
	}

	public void parse(ContainerChannel channel) {
		if (channel == null) {
			return;
		}
		channelName = channel.getName();
		ContainerIterator it = channel.getContainerIterator();
		while (it.hasNext()) {
			ReadableContainer container = it.next();
			containers.add(container);
			container.open();
			if (tsdpOutput == null && container.getEntriesSet().contains(TSDP_OUTPUT_ENTRY)) {
				ContainerReadEntry entry = container.getEntry(TSDP_OUTPUT_ENTRY);
				InputStream is = entry.getData();
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int len;
					while ((len = is.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
					tsdpOutput = out.toByteArray();
				} catch (IOException e) {
					IOUtils.close(container);
					throw new ACException(e, Messages.INVALID_INPUT_CONTAINER);
				} finally {
					IOUtils.close(is);
				}
			}
			IOUtils.close(container);
		}
	}

	/**
	 * @return a new stream over the TSDPOutput.json entry, or null when no container has it
	 */
	public InputStream getInputContainerStream() {
		return tsdpOutput == null ? null : new ByteArrayInputStream(tsdpOutput);
	}

	/**
	 * @return a channel over the input containers, to hand them on to the map and reduce tasks
	 */
	public ContainerChannel getContainerChannel() {
		return new OutputContainerChannel(channelName, containers);
	}

	public void close() {
	}
}
