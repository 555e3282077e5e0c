package com.qualara.utilities.path;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable slash-separated path. Empty parts are dropped, so "/a//b/" reads as "/a/b".
 */
public class Path {
	private final boolean absolute;
	private final List<String> parts;

	public Path(String path) {
		this(path.startsWith("/"), new ArrayList<String>(), path);
	}

	private Path(boolean absolute, List<String> parts, String more) {
		this.absolute = absolute;
		this.parts = parts;
		for (String part : more.split("/")) {
			if (!part.isEmpty()) {
				parts.add(part);
			}
		}
	}

	/**
	 * @return a new path with the part added at the end, e.g. "/tmp" and "a" give "/tmp/a"
	 */
	public Path appendPart(String part) {
		return new Path(absolute, new ArrayList<String>(parts), part);
	}

	/**
	 * @return a new path with the other path's parts added at the end; the other path is taken
	 *         as relative, e.g. "/a" and "/b/c" give "/a/b/c"
	 */
	public Path concat(Path other) {
		List<String> all = new ArrayList<String>(parts);
		all.addAll(other.parts);
		return new Path(absolute, all, "");
	}

	public String asString() {
		return (absolute ? "/" : "") + String.join("/", parts);
	}

	@Override
	public String toString() {
		return asString();
	}
}
