/*
 * Checks that the estimated marginal means component fails with the code AEQAC0015E when run
 * through StreamRun with a container holding only an empty PMML element.
 */
package com.qualara.ac.emmeans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.association.PmmlChannel;
import com.qualara.ac.descriptives.DescriptivesRun;
import com.qualara.ac.sampling.util.StreamRun;
import com.qualara.analyticframework.api.parameters.Parameters;

import org.junit.jupiter.api.Test;

/**
 * The estimated marginal means component through the framework's stream executor.
 */
public class EmmeansComponentTest {

	@Test
	public void inputContainerIsRefusedAsHoldingNoModel() {
		// getContainerChannel is called inside the lambda, so a failure when the output is reached
		// is also caught.
		Throwable e = assertThrows(Throwable.class, () -> StreamRun.run(new EmmeansComponent(), new Parameters(),
				DescriptivesRun.csv("x:c\n1"), PmmlChannel.of(PmmlChannel.xml("<PMML/>"))).getContainerChannel());
		// The ACException may be wrapped, so the first one in the cause chain is checked, and a
		// chain without one fails the test.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ACException) {
				assertEquals("AEQAC0015E", ((ACException) t).getLocMsg().getCode());
				return;
			}
		}
		fail(e.toString());
	}
}
