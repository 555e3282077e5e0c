/*
 * Resolves XPath prefixes through a map filled by addNamespaceMapping, and answers the reverse
 * prefix lookups by scanning that map.
 */
package com.qualara.datamodel.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Namespace context for XPath expressions, holding the prefix to namespace URI mappings added to
 * it.
 */
public class XPathNamespaceContext implements NamespaceContext {

	private final Map<String, String> prefixToUri = new HashMap<String, String>();

	public void addNamespaceMapping(String prefix, String namespaceURI) {
		// Adding the same prefix again replaces its earlier URI.
		prefixToUri.put(prefix, namespaceURI);
	}

	@Override
	public String getNamespaceURI(String prefix) {
		if (prefix == null) {
			throw new IllegalArgumentException("null prefix");
		}
		String uri = prefixToUri.get(prefix);
		// An unbound prefix resolves to XMLConstants.NULL_NS_URI, the JAXP value for no namespace.
		return uri != null ? uri : XMLConstants.NULL_NS_URI;
	}

	@Override
	public String getPrefix(String namespaceURI) {
		Iterator<String> it = getPrefixes(namespaceURI);
		return it.hasNext() ? it.next() : null;
	}

	@Override
	public Iterator<String> getPrefixes(String namespaceURI) {
		List<String> prefixes = new ArrayList<String>();
		// A linear scan; when several prefixes share one URI their order follows the HashMap, so
		// getPrefix may return any of them.
		for (Map.Entry<String, String> e : prefixToUri.entrySet()) {
			if (e.getValue().equals(namespaceURI)) {
				prefixes.add(e.getKey());
			}
		}
		return prefixes.iterator();
	}
}
