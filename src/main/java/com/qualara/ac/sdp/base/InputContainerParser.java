/*
 * Pulls metadata out of the containers of an input container channel. parseContainer opens each
 * container in turn. From a "StatXML.xml" entry it reads a DataModel and derives a VarList from it
 * together with the parameters. When JSON parsing is requested, it keeps the
 * "subFieldsForEachListField" object from an "SDCOutput.json" entry. Callers read the results
 * through the getters after parseContainer returns; a getter gives null when no matching entry was
 * found, and later containers overwrite values set by earlier ones.
 */
package com.qualara.ac.sdp.base;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.json.JsonParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

public class InputContainerParser {
    private static final Logger log = Logger.getLogger(InputContainerParser.class);
    private ContainerChannel inputContainer;
    private DataModel dataModel;
    private Parameters parameters;
    private VarList varList;
    /**
     * Null unless a parsed SDCOutput.json produced a non-null object for
     * "subFieldsForEachListField".
     */
    private JSONObject DCOutputJSONObject;
    
    
    /**
     * Only stores its arguments; nothing is read until parseContainer is called.
     */
    public InputContainerParser(ContainerChannel inputContainer, Parameters parameters) {
        this.inputContainer = inputContainer;
        this.parameters = parameters;
    }
    
    /**
     * isParserJson controls whether "SDCOutput.json" is looked up; "StatXML.xml" is always looked
     * up, and a container lacking either entry is skipped for that entry.
     */
    public void parseContainer(boolean isParserJson) {
        
        ContainerIterator it = inputContainer.getContainerIterator();
        
        while(it.hasNext()) {
            ReadableContainer container = it.next();
            // Each container is opened here and closed at the bottom of the loop, also when
            // parsing throws.
            container.open();
            try {
            
            ContainerReadEntry readerEntry = container.getEntry("StatXML.xml");
            if ( readerEntry != null) {
                InputStream inputStream = readerEntry.getData();
                parseXML(inputStream);
            }
            if (isParserJson) {
                readerEntry = container.getEntry("SDCOutput.json");
                if ( readerEntry != null) {
                    InputStream inputStream = readerEntry.getData();
                    parseJSON(inputStream);
                }
            }
            
            } finally {
            IOUtils.close(container);
            }
        }
    }
    
    /**
     * Expects a root element StatXML and reads every DataModel element found among the tags until
     * the closing StatXML, with a later DataModel replacing an earlier one. Stream errors become
     * XML_PARSE_ERROR.
     */
    private void parseXML(InputStream inputStream) {
        
        XMLStreamReader xmlReader = null;
                    
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // external entities are never resolved
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            // The stream is decoded as UTF-8 regardless of any encoding declared in the document.
            xmlReader = factory.createXMLStreamReader(inputStream, "UTF-8");

            // If the reader is not positioned at the document start, nothing is parsed, but the
            // VarList step below still runs on any DataModel kept from an earlier container.
            if (xmlReader.getEventType() == XMLStreamConstants.START_DOCUMENT) {
                XMLHelper.nextTag(xmlReader);
                
                String localName = xmlReader.getLocalName();
                // A document whose first element is anything other than StatXML is rejected with
                // STATXML_NOT_EXISTING.
                if (!localName.equals("StatXML")) {
                    log.error("The StatXML of Descriptive is missing.");
                    throw new ACException(ACMessages.STATXML_NOT_EXISTING);
                }
                boolean done = false;
                while (!done) {
                    int event = XMLHelper.nextTag(xmlReader);
                    String tag = xmlReader.getLocalName();
                    if (event == XMLStreamConstants.END_ELEMENT && tag.equals("StatXML")) {
                        done = true;
                    } else if ((event == XMLStreamConstants.START_ELEMENT)
                            && tag.equals("DataModel")) {
                        dataModel = new DataModel();
                        // dataModel.read consumes the DataModel element from the reader before the
                        // loop looks for the next tag.
                        dataModel.read(xmlReader);
                    }
                }
            }
            
            if ( dataModel != null ) {
                // The VarList is rebuilt only when a DataModel exists, so it always matches the
                // most recent one.
                varList = VarListHelper.createVarList(dataModel, parameters);
            }
        } catch (XMLStreamException e) {
            log.error("Failed to parse StatXML of Descriptive.");
            throw new ACException(ACMessages.XML_PARSE_ERROR);
        } finally {
            if ( xmlReader != null ) {
                try {
                    xmlReader.close();
                } catch (XMLStreamException e) {
                    log.error("Failed to close the XML reader.");
                    throw new ACException(ACMessages.XML_PARSE_ERROR);
                }
                
            }
        }
        
    }
    
    /**
     * Parses the whole stream as one JSON object. Read errors become JSON_PARSE_ERROR, and the
     * cast below requires the "subFieldsForEachListField" value to be a JSON object.
     */
    private void parseJSON(InputStream inputStream) {
        
        try {
            JSONObject jsonObject = JSONObject.parse(inputStream);
            
            if ( jsonObject != null ) {
                JsonParser jsonParser = new JsonParser(jsonObject);
                
                this.DCOutputJSONObject = (JSONObject)jsonParser.getObject("subFieldsForEachListField");
            }
          }
          catch (IOException e1) {
              throw new ACException(ACMessages.JSON_PARSE_ERROR);
          }
    }

    public DataModel getDataModel() {
        return dataModel;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public VarList getVarList() {
        return varList;
    }

    public JSONObject getDCOutputJSONObject() {
        return DCOutputJSONObject;
    }

}
