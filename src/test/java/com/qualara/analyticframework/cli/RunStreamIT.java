/*
 * Runs the filter fields example through RunStream.run both directly and inside an OSGi framework.
 * Both paths are expected to give the same CSV. It also checks that stopping a bundle removes what
 * an OSGiComponentProvider returns for a component and a director. A further test checks the code
 * thrown for an unknown field.
 */
package com.qualara.analyticframework.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.analyticframework.api.loader.osgi.OSGiComponentProvider;
import com.qualara.utilities.i18n.LocException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.launch.Framework;

/**
 * Runs the shipped examples through the start, with the components of the built jar.
 */
class RunStreamIT {

	@TempDir
	Path out;

	@Test
	void filterFieldsKeepsTheListedFieldsInOrder() throws Exception {
		RunStream.run(new String[] { "examples/filterFields/stream.xml", out.toString(), "filter=examples/filterFields/input.csv" });
		// The fields keep the order the stream lists, c before a. An empty value stays an empty
		// CSV cell.
		assertEquals(Arrays.asList("c,a", "2.5,1", "3.5,2", ",3"), Files.readAllLines(out.resolve("filter.csv")));
	}

	@Test
	void filterFieldsRunsInAnOSGiFramework() throws Exception {
		// -osgi comes before the positional arguments and must not change the output.
		RunStream.run(new String[] { "-osgi", "examples/filterFields/stream.xml", out.toString(), "filter=examples/filterFields/input.csv" });
		assertEquals(Arrays.asList("c,a", "2.5,1", "3.5,2", ",3"), Files.readAllLines(out.resolve("filter.csv")));
	}

	@Test
	void stoppingTheBundleUnregistersItsComponents() throws Exception {
		// The framework is started outside RunStream.run, so the test must stop it itself.
		Framework framework = RunStream.startFramework();
		try {
			OSGiComponentProvider provider = new OSGiComponentProvider(framework.getBundleContext());
			assertEquals("filterFields", provider.getComponent("filterFields", "filterFields").getDescriptor().getComponentId());
			assertNotNull(provider.getDirector("mrsampling", "director"));
			// The bundle is taken by its index in the context's list. After it stops, both lookups
			// below must return null, so registrations follow the bundle's lifecycle.
			framework.getBundleContext().getBundles()[1].stop();
			assertNull(provider.getComponent("filterFields", "filterFields"));
			assertNull(provider.getDirector("mrsampling", "director"));
		} finally {
			framework.stop();
			// A timeout of 0 waits without limit, so the framework is fully down before the next
			// test.
			framework.waitForStop(0);
		}
	}

	@Test
	void filterFieldsRejectsAnUnknownField() {
		LocException e = assertThrows(LocException.class, () -> RunStream.run(new String[] {
				"examples/filterFields/unknown-field.xml", out.toString(), "filter=examples/filterFields/input.csv" }));
		assertEquals("AEQFC3242E", e.getLocMsg().getCode());
	}
}
