package com.qualara.ac.tsc.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.utilities.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads the input containers of the model building components: the time series data preparation
 * output (entry "TSDPOutput.json") that describes the series records. The containers stay open
 * until {@link #close()}.
 */
public class ContainerParser {

	private static final Logger log = Logger.getLogger(ContainerParser.class);

	/** The entry of the data preparation output. */
	public static final String TSDP_ENTRY = "TSDPOutput.json";

	private TSDPOutput tsdpOutput;
	private byte[] tsdpJson;
	private final List<ReadableContainer> containers = new ArrayList<ReadableContainer>();

	/**
	 * Opens every container and reads the data preparation output from the one that holds it.
	 */
	public void parse(ContainerIterator containerIter) {
		while (containerIter.hasNext()) {
			ReadableContainer container = containerIter.next();
			container.open();
			containers.add(container);
			ContainerReadEntry entry = container.getEntriesSet().contains(TSDP_ENTRY) ? container.getEntry(TSDP_ENTRY) : null;
			if (entry != null) {
				InputStream is = entry.getData();
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					for (int n = is.read(buffer); n >= 0; n = is.read(buffer)) {
						bytes.write(buffer, 0, n);
					}
					tsdpJson = bytes.toByteArray();
					tsdpOutput = new TSDPOutput(new ByteArrayInputStream(tsdpJson), false);
				} catch (IOException e) {
					throw new ACException(e, ACMessages.JSON_PARSE_ERROR);
				} finally {
					IOUtils.close(is);
				}
				log.debug("TSDP output read from container " + container.getName());
			}
		}
	}

	/**
	 * @return the data preparation output, or null when no container held it
	 */
	public TSDPOutput getTsdpOutput() {
		return tsdpOutput;
	}

	/**
	 * @return the text of the data preparation output, or null when no container held it
	 */
	public byte[] getTsdpJson() {
		return tsdpJson;
	}

	/**
	 * Closes the containers read.
	 */
	public void close() {
		for (ReadableContainer container : containers) {
			IOUtils.close(container);
		}
		containers.clear();
	}
}
