/*
 * Parses a data model XML string with XSD validation, then applies the extra document rules.
 * validateDataModel first rewrites a bare DataModel start tag so it declares the default namespace
 * and the schema location. It then parses with a validating, namespace-aware builder, whose entity
 * resolver serves the schemas from the classpath and whose error handler collects parse errors.
 * Collected errors are raised together as one exception, and only a document with none reaches the
 * static rule list. Each getInstance call builds a new helper with its own factory.
 */
package com.qualara.datamodel.validation;

import com.qualara.datamodel.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DataModelValidationHelper {
	/**
	 * Shared by every helper instance and run in array order after schema validation passes. A
	 * rule added here must tolerate concurrent calls, as ContinuousStringFieldValidationRule does
	 * by synchronizing.
	 */
	private static DataModelValidationRule[] validationRules = new DataModelValidationRule[] {
		new ContinuousStringFieldValidationRule()
	};
	
	/**
	 * String.replace matches this text literally. A start tag that already has attributes, or
	 * extra whitespace, is not rewritten.
	 */
	private static final String DATA_MODEL_START_ELEMENT = "<DataModel>";
	private static final String DATA_MODEL_START_WITH_NAMESPACES = "<DataModel xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
			+ "xmlns=\"http://www.ibm.com/software/analytics/spss/xml/extension\" "
			+ "xsi:schemaLocation=\"http://www.ibm.com/software/analytics/spss/xml/extension schema/DataModel.xsd \">";
	/**
	 * Must equal the default namespace declared in DATA_MODEL_START_WITH_NAMESPACES, because the
	 * XPath rules map their prefix to this URI.
	 */
	public static final String DATA_MODEL_DEFAULT_NAMESPACE_URI = "http://www.ibm.com/software/analytics/spss/xml/extension";
	
	/*
	 * The schemas are loaded as resources from the classpath.
	 */
	private static String SCHEMA_LOCATION = "com/qualara/datamodel/schema/";
	private static String DATAMODEL_SCHEMA = "DataModel.xsd";
	/**
	 * Lowercased so that the resolver can match system ids without regard to case.
	 */
	private static String DATAMODEL_SCHEMA_LOWER = DataModelValidationHelper.DATAMODEL_SCHEMA.toLowerCase();
	private static String DATA_SET_SUMMARIES_SCHEMA = "DataSetSummaries.xsd";
	private static String DATA_SET_SUMMARIES_SCHEMA_LOWER = DataModelValidationHelper.DATA_SET_SUMMARIES_SCHEMA.toLowerCase();
	
	private DocumentBuilderFactory factory = null;
	private DataModelEntityResolver resolver = new DataModelEntityResolver();
	
	private DataModelValidationHelper() throws ParserConfigurationException {
		factory = DocumentBuilderFactory.newInstance();
		// Together with setValidating(true), this Xerces attribute makes the parser check the
		// document against the XSD named by schemaLocation rather than against a DTD.
		factory.setAttribute("http://apache.org/xml/features/validation/schema", true);
		factory.setValidating(true);
		factory.setNamespaceAware(true);
		// Any document that contains a DOCTYPE declaration is rejected by the parser.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	}
	
	private InputSource getDataModelSchemaInputSource() {
		InputSource dataModel = new InputSource(this.getClass().getClassLoader().getResourceAsStream(SCHEMA_LOCATION + DATAMODEL_SCHEMA));
		return dataModel;
	}
	
	private InputSource getDataSetSummariesInputSource() {
		InputSource dataModel = new InputSource(this.getClass().getClassLoader().getResourceAsStream(SCHEMA_LOCATION + DATA_SET_SUMMARIES_SCHEMA));
		return dataModel;
	}
	

	/**
	 * Nothing is cached: each call creates a fresh factory and resolver.
	 */
	public static DataModelValidationHelper getInstance() throws ParserConfigurationException {
		return new DataModelValidationHelper();
	}
	
	public void validateDataModel(String xmlDataModel) throws DataModelValidationException {
		/*
		 * Add the default namespace to the root element so the parser
		 * validates the data model against DataModel.xsd.
		 */
		String newDataModel = getNamespacedDataModel(xmlDataModel);
		DataModelValidationErrorHandler errorHandler = new DataModelValidationErrorHandler();
		try {
			// A new DocumentBuilder is created on every call, since builders are not thread-safe.
			// The factory is reused for the life of this helper.
			DocumentBuilder documentBuilder = factory.newDocumentBuilder();
			documentBuilder.setEntityResolver(resolver);
			documentBuilder.setErrorHandler(errorHandler);
			Document doc = documentBuilder.parse(new InputSource(new StringReader(newDataModel)));
			
			/* Raise any errors */
			if (errorHandler.isError()) {
				// The message text comes from the handler's toString, and the individual messages
				// are attached separately for callers that need them.
				DataModelValidationException dmve = new DataModelValidationException(new LocMsg(Messages.VALIDATION_ERRORS_ENCOUNTERED, (errorHandler.toString())));
				dmve.setErrorMessages(errorHandler.getErrorMessages());
				throw dmve;
			}
			
			// This step is reached only when schema validation reported no errors, so the rules
			// can rely on a schema-valid document.
			runValidationRules(doc);
		} catch (DataModelValidationException dmve) {
			// The rethrow stops the generic catch below from wrapping validation and rule failures
			// as unknown errors.
			throw dmve;
		} catch (Exception e) {
			// Wrap any unexpected exception
			throw new DataModelValidationException(new LocMsg(Messages.UNKNOWN_VALIDATION_ERROR), e);
		}
	}
	
	/*
	 * Given a raw data model, replace a plain <DataModel> start tag with one
	 * that declares the default namespace and the schema location.
	 */
	static String getNamespacedDataModel(String xmlDataModel) {
		// Every occurrence is replaced. For example, "<DataModel><Fields/></DataModel>" gets the
		// namespaced start tag, while "</DataModel>" does not match and is left unchanged.
		String newDataModel = xmlDataModel.replace(DATA_MODEL_START_ELEMENT, DATA_MODEL_START_WITH_NAMESPACES);
		return newDataModel;
	}
	
	private void runValidationRules(Document doc) {
		for (DataModelValidationRule rule : validationRules) {
			rule.validate(doc);
		}
	}
	
	class DataModelEntityResolver implements EntityResolver {
		@Override
		public InputSource resolveEntity(String publicId, String systemId)
				throws SAXException, IOException {

			// Returning null, whether for a null system id or one that matches no known schema,
			// tells the SAX parser to fall back to its default resolution.
			if (systemId != null) {
				systemId = systemId.toLowerCase();
				// The match is a case-insensitive substring test. For example,
				// "schema/DataModel.xsd" lowercases to "schema/datamodel.xsd", which contains
				// "datamodel.xsd".
				if (systemId.contains(DataModelValidationHelper.DATAMODEL_SCHEMA_LOWER)) {
					return getDataModelSchemaInputSource();
				}
				if (systemId.contains(DataModelValidationHelper.DATA_SET_SUMMARIES_SCHEMA_LOWER)) {
					return getDataSetSummariesInputSource();
				}
			}
			return null;
		}
	}
	
	/**
	 * Each call returns a new context with no mappings, which callers then fill with their own
	 * prefixes.
	 */
	public static XPathNamespaceContext createNamespaceContext () {
		XPathNamespaceContext context = new XPathNamespaceContext();
		return context;
	}
}
