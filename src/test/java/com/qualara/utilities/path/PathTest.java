/*
 * Checks that concat joins a context path and another path with single separators, collapsing the
 * leading and doubled slashes, and inserts one separator between relative parts.
 */
package com.qualara.utilities.path;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class PathTest {

	@Test
	public void contextPathResolvesPathsUnderIt() {
		Path ctx = new Path("/tmp/").appendPart("km_dir").appendPart("0");
		assertEquals("/tmp/km_dir/0/out/a.json", ctx.concat(new Path("/out//a.json")).asString());
		assertEquals("a/b", new Path("a").concat(new Path("b")).asString());
	}
}
