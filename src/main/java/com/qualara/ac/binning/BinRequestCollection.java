package com.qualara.ac.binning;

import com.qualara.ac.binning.i18n.Messages;
import com.qualara.analyticframework.api.binning.BinSettingException;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.json.JArray;
import com.qualara.json.JObject;
import com.qualara.json.JsonDeflater;
import com.qualara.json.JsonWriter;
import com.qualara.utilities.i18n.LocMsg;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Container class for a collection of bin requests. Can be expressed
 * in AF param format and JSON.
 *
 */
public class BinRequestCollection {

	private static final String BIN_REQUESTS = "binRequests";

	private Map<String, BinRequest> orderedMap = new LinkedHashMap<>();
	
    /** Returns true if any request in this collection has no bin definitions */
    public boolean isMissingBinDefinition() {
    	Iterator<BinRequest> iterator = iterator();
    	while(iterator.hasNext()) {
    		BinRequest req = iterator.next();
    		if (req.getBinDefinitions() == null) {
    			return true;
    		}
    	}
    	
    	return false; 
    }
    
    /** Add an object to the collection */
    public void add(BinRequest object) {
    	
    	if (orderedMap.containsKey(object.getOutputFieldName())) {
    		throw new BinSettingException(new LocMsg(Messages.DUPLICATE_OUTPUTFIELDS_REQUESTED,
    												 object.getOutputFieldName()));
    	}
    	
    	orderedMap.put(object.getOutputFieldName(), object);
    }

    /** Retrieve the request for the specified output field name */
    public BinRequest get(String outputFieldName) {
    	return orderedMap.get(outputFieldName);
    }

    /** Remove all entries */
    public void clear() {
    	orderedMap.clear();
    }

    /** Returns true if this collection contains the requested bin request */
    public boolean contains(BinRequest request) {
    	return orderedMap.containsValue(request);
    }
    
    /** Return true if this collection contains the requested output field name */
    public boolean contains(String outFieldName) {
    	return orderedMap.containsKey(outFieldName);
    }

    /** Get the number of entries in this collection */
    public int size() {
    	return orderedMap.size();
    }

    /** Get an iterator over the requests */
    public Iterator<BinRequest> iterator() {
    	return orderedMap.values().iterator();
    }




    /**
     * Construct a collection from an array of JSON bin request objects.
     */
    public static BinRequestCollection createCollection(JArray array) {
        BinRequestCollection collection = new BinRequestCollection();
        for (int i = 0; i < array.getSize(); i++)
        {
            JObject binField = array.getObject(i);
            collection.add(BinRequest.createBinRequest(binField));
        }
        return collection;
    }

    /**
     * Factory method to create a BinRequestCollection from a JSON string
     * @throws IOException when error occurs when parsing the json string
     */
    public static BinRequestCollection createBinRequestCollection(String jsonString) throws IOException {
    	JsonDeflater deflater = new JsonDeflater();
    	return createCollection(deflater.deflateArray(new StringReader(jsonString)));
    }

    /** Generate a JSON string representation of the collection */
    public String toJsonString(boolean compact) {
        JsonWriter writer = new JsonWriter(compact);
        writer.openArray();
        
        for (BinRequest binReq : orderedMap.values()) {
        	writer.value((Object) binReq.toJsonString(compact));
        }
        
        writer.closeArray();
        return writer.toString();
    }

    @Override
	public String toString() {
		return "BinRequestCollection [orderedMap=" + orderedMap + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((orderedMap == null) ? 0 : orderedMap.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BinRequestCollection other = (BinRequestCollection) obj;
		if (orderedMap == null) {
			if (other.orderedMap != null)
				return false;
		} else if (!orderedMap.equals(other.orderedMap))
			return false;
		return true;
	}

	/**
	 * Factory method to return an ExpectParam describing the expect param
	 * version of BinRequestCollection
	 */
	public static ExpectParam createExpectParam() {
		ExpectListParam requestsParam = new ExpectListParam(new ParamValue[]{BinRequest.createExpectParam()});
		
		return new ExpectParam(BIN_REQUESTS, requestsParam);
	}
	
	/** Factory method to initialize a BinRequestCollection from an AF paramValue */
	public static BinRequestCollection createBinRequestCollection(Parameters parameters) {
		
        BinRequestCollection binRequests = new BinRequestCollection();
        
        Parameter param = parameters.getParameter(BIN_REQUESTS);
        if (param == null) {
        	throw new ComponentException(new LocMsg(Messages.BIN_REQUESTS_REQUIRED));
        }
        
        ListParamValue listParmValue = (ListParamValue) param.getValue();
		for (ParamValue parmValue : listParmValue) {
			BinRequest binReq = BinRequest.createBinRequest((StructParamValue) parmValue);
			binRequests.add(binReq);
		}
        
        return binRequests;
	}



	public Parameter toParameter() {
		
		List<ParamValue> parms = new ArrayList<ParamValue>();
		for (BinRequest binReq : orderedMap.values()) {
			parms.add(binReq.toStructParameterValue());
		}
		
		return new Parameter(BIN_REQUESTS, new ListParamValue(parms));
	}

	public void assertValid(DataModel inputDataModel) {
		
		if (inputDataModel == null) {
			return;
		}
		
		Set<String> inputNames = new HashSet<String>();
		Set<String> outputNames = new HashSet<String>();
		
		for (BinRequest binRequest : orderedMap.values()) {
			inputNames.add(binRequest.getInputFieldName());
			outputNames.add(binRequest.getOutputFieldName());
		}
		
		for (String fieldName : outputNames) {
			assertUniqueFieldName(inputDataModel, fieldName);
		}
		
		for (String fieldName : inputNames) {
			assertInputField(inputDataModel, fieldName);
		}
	}

	/** Ensure that the output field name doesn't already exist */
	private void assertUniqueFieldName(DataModel inputDataModel, String fieldName) {
		Field duplicateField = inputDataModel.getFields().getField(fieldName);
		if (duplicateField != null) {
			throw new BinSettingException(new LocMsg(Messages.DUPLICATE_FIELD_NAME, fieldName));
		}
	}	
	
	/** Ensure that the input field truly exists in the datamodel */
	private static void assertInputField(DataModel inputDataModel, String inputFieldName) {
		
		Field inField = inputDataModel.getFields().getField(inputFieldName);
		if (inField == null) {
			throw new BinSettingException(new LocMsg(Messages.MISSING_INPUT_FIELD, inputFieldName));
		}
		
		Storage inStorage = inField.getStorage();
		switch (inStorage){
		case DATE:
		case TIME:
		case TIMESTAMP:
		case INT:
		case REAL:
			break;
		default: throw new BinSettingException(new LocMsg(Messages.INVALID_STORAGE_TYPE, inputFieldName, inStorage.name()));
		}		
	}
	
	/** Returns a copy of the input datamodel with the extra fields that will get generated */
	public DataModel augmentDataModel(DataModel inputModel) {
		
		if (inputModel == null) {
			return null;
		}
		
		final Iterator<BinRequest> reqIter = iterator();
		
		DataModel toReturn = new DataModel() {{
			dataSummaries=inputModel.getDataSummaries();
			fieldFormats=inputModel.getFieldFormats();
			fieldGroups=inputModel.getFieldGroups();
			recordCounts=inputModel.getRecordCounts();
			
			fields=new Fields() {{
				for (final Field f : inputModel.getFields()) {
					addField(f);
				}
				
				Iterator<BinRequest> iter=reqIter;
				while (iter.hasNext()) {
					final BinRequest req = iter.next();
					addField(new Field() {{
						name=req.getOutputFieldName();
						measure=Measure.NOMINAL;
						storage=Storage.INT;
						role=Role.INPUT;
					}});
				}
			}};
		}};
		
		return toReturn;
	}
	
	
}
