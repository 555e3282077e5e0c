package com.qualara.ac.stpscore.base;

import com.qualara.ac.ppmscore.base.PPMScoreXMLParser;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;

import java.io.InputStream;

/**
 * Reads the model of the input containers that the STP engine exports: the PMML of the PPM
 * engine, whose jobs it runs (entry ppm.xml), with its time and location fields.
 */
public class STPScoreXMLParser extends PPMScoreXMLParser {

	public STPScoreXMLParser() {
	}

	public STPScoreXMLParser(ContainerChannel containers) {
		super(containers);
	}

	/** @return the model entry of the container, or null */
	public InputStream findSTPXML(ReadableContainer container) {
		return findPPMXML(container);
	}
}
