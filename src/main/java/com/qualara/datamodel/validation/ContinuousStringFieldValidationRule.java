/*
 * Rejects a parsed data model document that has any field whose measure is continuous and whose
 * storage is string. The constructor compiles one namespace-aware XPath expression, and validate
 * evaluates it against the document. If any field matches, validate throws one exception that
 * names all matching fields. validate is synchronized because every call shares the compiled
 * expression, and an XPathExpression is not thread-safe.
 */
package com.qualara.datamodel.validation;

import com.qualara.datamodel.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ContinuousStringFieldValidationRule implements DataModelValidationRule {
	private XPathExpression xPathExpression;
	
	public ContinuousStringFieldValidationRule() {
		XPath xPath = XPathFactory.newInstance().newXPath();
		try {
			XPathNamespaceContext context = DataModelValidationHelper.createNamespaceContext();
			// XPath 1.0 has no default namespace, so unprefixed names would match only elements in
			// no namespace. The namespaced data model elements are therefore addressed through the
			// "default" prefix.
			context.addNamespaceMapping("default", DataModelValidationHelper.DATA_MODEL_DEFAULT_NAMESPACE_URI);
			xPath.setNamespaceContext(context);
			xPathExpression = xPath.compile("//default:DataModel/default:Fields/default:Field[@measure='continuous' and @storage='string']");
		} catch (XPathExpressionException e) {
			// The constructor declares no checked exception, so a compile failure escapes from
			// construction as this unchecked validation exception.
			throw new DataModelValidationException(new LocMsg(Messages.UNKNOWN_VALIDATION_ERROR), e);
		}
	}
	
	@Override
	public synchronized void validate(Document dataModelDocument) throws DataModelValidationException {
		try {
			NodeList nl = (NodeList) xPathExpression.evaluate(dataModelDocument, XPathConstants.NODESET);
			int len = nl.getLength();
			if (len > 0) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < len; i++) {
					Element fieldElement = (Element) nl.item(i);
					String fieldName = fieldElement.getAttribute("name");
					sb.append(fieldName);
					// The separator goes only between names, so fields a, b and c give "a, b, c".
					if (i + 1 < len) sb.append(", ");
				}
				DataModelValidationException dmve = new DataModelValidationException(new LocMsg(Messages.CONTINUOUS_STRING_FIELD_ENCOUNTERED, sb.toString()));
				throw dmve;
			}
		} catch (XPathExpressionException e) {
			throw new DataModelValidationException(new LocMsg(Messages.UNKNOWN_VALIDATION_ERROR), e);
		}
	}
}
