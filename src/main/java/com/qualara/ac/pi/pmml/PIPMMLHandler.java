/*
 * Loads the model PMML bytes from the input container into a PISharedPMML. writePMML later parses
 * those bytes as XML and sets an importance attribute on each MiningField whose name matches a
 * predictor in the PIValues. It then writes the result to a new PMML container and appends that
 * container to the output list. readPMML and setPIValues must both run before writePMML. Either a
 * director or a component context can build the handler; only its container service is kept.
 */
package com.qualara.ac.pi.pmml;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.pi.evaluation.PIValues;
import com.qualara.ac.pi.i18n.Messages;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.mimetype.MimeType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the PMML of the model from the input container, and writes it again with the importance
 * of each predictor as the "importance" attribute of its MiningField.
 */
public class PIPMMLHandler {

	private final ContainerService containerService;
	private final ReadableContainer inputContainer;
	private final List<ReadableContainer> outputContainers;
	private PISharedPMML pmml = null;
	private PIValues piValues = null;

	public PIPMMLHandler(DirectorContext context, ReadableContainer inputContainer,
			List<ReadableContainer> outputContainers) {
		this(context.getContainerService(), inputContainer, outputContainers);
	}

	public PIPMMLHandler(ComponentContext context, ReadableContainer inputContainer,
			List<ReadableContainer> outputContainers) {
		this(context.getContainerService(), inputContainer, outputContainers);
	}

	private PIPMMLHandler(ContainerService containerService, ReadableContainer inputContainer,
			List<ReadableContainer> outputContainers) {
		this.containerService = containerService;
		this.inputContainer = inputContainer;
		this.outputContainers = outputContainers;
	}

	/** @throws ACException if the input container holds no PMML entry */
	public void readPMML() {
		// A missing container and a container without a PMML entry raise the same NoAvailablePMML
		// error.
		if (inputContainer == null) {
			throw new ACException(Messages.NoAvailablePMML);
		}
		// The container is opened here and closed in the finally block, whether the read succeeds
		// or fails.
		inputContainer.open();
		try {
			ContainerReadEntry entry = inputContainer.getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType());
			if (entry == null) {
				throw new ACException(Messages.NoAvailablePMML);
			}
			InputStream in = entry.getData();
			pmml = new PISharedPMML(in.readAllBytes());
			in.close();
		} catch (ACException e) {
			throw e;
		} catch (Exception e) {
			throw new ACException(e, ACMessages.PMML_NOT_EXISTING);
		} finally {
			inputContainer.close();
		}
	}

	public PISharedPMML getPMML() {
		return pmml;
	}

	public void setPIValues(PIValues piValues) {
		this.piValues = piValues;
	}

	/** Adds a PMML container, the model with the importance of its predictors, to the outputs. */
	public void writePMML() {
		MetaData metaData = new MetaData(new Tuple2<String, String>("mime-type",
				MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType()));
		WritableContainer container = containerService.buildContainer(ACConstants.CONTAINER_ID_PMML, metaData);
		container.open();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for the wildcard namespace lookup of MiningField
			// below.
			factory.setNamespaceAware(true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// Secure processing is on and any DOCTYPE declaration is refused. A PMML that carries
			// one fails to parse and ends in XML_EXPORT_ERROR.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(pmml.getPMML()));
			// The wildcard matches MiningField elements in whatever namespace the document
			// declares.
			NodeList fields = doc.getElementsByTagNameNS("*", "MiningField");
			for (int i = 0; i < fields.getLength(); i++) {
				Element field = (Element) fields.item(i);
				// A field whose name is not among the predictors keeps its attributes unchanged.
				int index = piValues.getPredictors().indexOf(field.getAttribute("name"));
				if (index != -1) {
					field.setAttribute("importance", Double.toString(piValues.getImportance()[index]));
				}
			}
			// The document is written as one entry named PMML.xml, with the same mime-type
			// metadata as the container.
			OutputStream os = container.createEntry(new ContainerEntry("PMML.xml", metaData));
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(os));
			os.close();
		} catch (Exception e) {
			// Any failure to parse, transform or write is wrapped as XML_EXPORT_ERROR, and the
			// container is still closed.
			throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
		} finally {
			container.close();
		}
		// The container is added only after a successful write; if an exception is thrown,
		// outputContainers is left unchanged.
		outputContainers.add(container.asReadableContainer());
	}
}
