/*
 * Runs the linear SVM job as a one-component execution stream whose map and reduce components sit
 * beside it in a temporary provider. svm parses the first two output containers as XML, and num
 * reads a single number from one of them by XPath. The tests check a separable two-class margin, a
 * regression fit inside its epsilon band, and that a one-category target is refused with its
 * message code.
 */
package com.qualara.ac.svm;

import static com.qualara.ac.tree.chaid.ChaidComponentTest.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.loader.JarComponentProvider;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorrunner.AfExecutionConfig;
import com.qualara.analyticframework.directorrunner.RunExecutionContext;
import com.qualara.utilities.i18n.LocException;

import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The linear SVM job through the framework's stream executor, with its map and reduce components
 * deployed beside it, checked against machines worked out by hand.
 */
public class SVMComponentTest {

	/** @return the PMML and StatXML of an SVM run */
	static Document[] svm(final Parameters params, RecordChannel input) throws Exception {
		// The map and reduce components are registered beside the job so the executor can resolve
		// them from the same provider when the job runs.
		JarComponentProvider provider = new JarComponentProvider(Files.createTempDirectory("svm").toString());
		final SVMComponent component = new SVMComponent();
		provider.addComponent(component);
		provider.addComponent(new SVMMapComponent());
		provider.addComponent(new SVMReduceComponent());
		// The anonymous subclass sets the stream component's fields in an instance initializer:
		// node id "0", module "svm", component "svm_", and the test's parameters.
		ExecutionStream stream = new ExecutionStream.Builder().setComponents(new Components(new StreamComponent() {
			{
				id = "0";
				moduleId = "svm";
				componentId = "svm_";
				parameters = params;
			}
		})).setDataConnections(new DataConnections().connect("0", "application")).setApplicationInputData("0", input)
				.build();
		ComponentOutput out = StreamExecutor.newExecutor(stream, new RunExecutionContext(), new AfExecutionConfig(provider))
				.getOutputs().getItem("0");
		ContainerIterator it = out.getContainerChannel().getContainerIterator();
		// Exactly two containers are read, in the order the job emits them; each is parsed from
		// its first entry.
		Document[] docs = new Document[2];
		for (int i = 0; i < 2; i++) {
			ReadableContainer c = it.next();
			c.open();
			docs[i] = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(c.getEntry(c.getEntriesSet().iterator().next()).getData());
		}
		return docs;
	}

	/**
	 * The XPath is evaluated as a string, which for a node set is the value of its first node in
	 * document order; a path that matches nothing gives an empty string and a
	 * NumberFormatException.
	 */
	static double num(Document doc, String xpath) throws Exception {
		return Double.parseDouble((String) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.STRING));
	}

	/**
	 * The high iteration cap and the 1e-10 tolerance let the solver get close enough to meet the
	 * tests' 1e-6 and 1e-3 tolerances.
	 */
	static Parameters params(double penalty, double epsilon) {
		return new Parameters(Parameter.makeStringParam("targetField", "y"), Parameter.makeRealParam("penalty", penalty),
				Parameter.makeRealParam("epsilon", epsilon), Parameter.makeIntParam("maxIterations", 100000),
				Parameter.makeRealParam("convergenceTolerance", 1e-10));
	}

	@Test
	public void separableClassesGetTheWidestMargin() throws Exception {
		// x 1, 2 give a and 4, 5 give b: scaled by mean 3 and sd sqrt(10/3), the margin of the cases
		// 2 and 4 puts the boundary at 3 with slope 1 on x: f(x) = x - 3, below 0 for a
		Document[] out = svm(params(1000, 0.1), data("y:n,x:c", "a,1", "a,2", "b,4", "b,5"));
		// local-name() matches the PMML elements whatever namespace the document declares; this
		// picks the machine that separates a from b.
		String machine = "//*[local-name()='SupportVectorMachine' and @targetCategory='a' and @alternateTargetCategory='b']";
		// Only the first vector instance that the machine's support vectors refer to is checked.
		assertEquals(1, num(out[0], "//*[local-name()='VectorInstance' and @id=" + machine
				+ "/*[local-name()='SupportVectors']/*/@vectorId]/*[local-name()='Array']"), 1e-6);
		// The coefficients' absoluteValue is the intercept of f(x) = x - 3.
		assertEquals(-3, num(out[0], machine + "/*[local-name()='Coefficients']/@absoluteValue"), 1e-6);
		assertEquals(1, num(out[1], "//ClassificationTable/@accuracy"), 0);
	}

	@Test
	public void continuousTargetIsFittedInsideTheEpsilonBand() throws Exception {
		// y = 2 x + 1 exactly: every case lies in the band of the fit, which is the line within epsilon
		Document stat = svm(params(1000, 0.001), data("y:c,x:c", "3,1", "5,2", "7,3", "9,4", "11,5"))[1];
		// With penalty 1000 and epsilon 0.001 the slope must come within 1e-3 of 2; the intercept
		// is allowed 3e-3.
		assertEquals(2, num(stat, "//Machine/Coefficient/@value"), 1e-3);
		assertEquals(1, num(stat, "//Machine/@intercept"), 3e-3);
		assertEquals(1, num(stat, "//Fit/@rSquare"), 1e-6);
	}

	@Test
	public void constantTargetIsRefused() {
		// Three cases of a single category are refused; the loop walks the cause chain and stops
		// at the first LocException, whose code is compared.
		Throwable e = assertThrows(Throwable.class, () -> svm(params(1, 0.1), data("y:n,x:c", "a,1", "a,2", "a,3")));
		String code = null;
		for (Throwable t = e; t != null && code == null; t = t.getCause()) {
			code = t instanceof LocException ? ((LocException) t).getLocMsg().getCode() : null;
		}
		assertEquals("AEQAC0007E", code);
	}
}
