/*
 * Reads a list of field names from the "fieldList" parameter and, once input data arrives, builds
 * an output schema that keeps only those fields, in the list's order. It also builds an array that
 * maps each output position to its input position. getRecordChannels wraps the input channel, that
 * schema and that array in one FilterFieldsRecordChannel. The calls must come in order: init fills
 * the name set, setInputData builds the schema and mapping from it, and only then does
 * getRecordChannels have non-null values to pass on.
 */
package com.qualara.ac.filterFields;

import com.qualara.ac.filterFields.i18n.Messages;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;
import com.qualara.utilities.i18n.LocMsg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FilterFieldsComponent implements AnalyticComponent, RecordProducer {
	private static final ComponentDescriptor DESCRIPTOR = new FilterFieldsDescriptor();
	
	/**
	 * input channel
	 */
	private RecordChannel inputRecordChannel = null;
	
	/**
	 * The generated schema of the output record channel
	 */
	private DataModel outDataModel = null;
	
	/**
	 * Parameter values of user selected fields
	 */
	private Set<String> paramsFieldsSet = new LinkedHashSet<String>();
	
	/**
	 * Numeric mapping between input fields and output fields 
	 */
	private Integer[] fieldsMapping = null;
	
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// A new channel is built on each call from the current fields, so calling this before
		// setInputData hands it a null input, schema and mapping.
		return AFUtils.toTraversable(new FilterFieldsRecordChannel[]{new FilterFieldsRecordChannel(inputRecordChannel, outDataModel, fieldsMapping)});
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return DESCRIPTOR;
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		Parameter fieldList = parameters.getParameter("fieldList");
		// The list items are cast to StringParamValue, which matches the item type the descriptor
		// declares for "fieldList".
		ListParamValue value = (ListParamValue)fieldList.getValue();
		Iterator<ParamValue> it = value.iterator();
		while (it.hasNext()) {
			// The set is a LinkedHashSet, so a repeated name is kept once at its first place:
			// ["b","a","b"] yields output fields b, a.
			paramsFieldsSet.add(((StringParamValue)it.next()).getValue());
		}
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {

	}

	private void buildOutputDataModel(DataModel inputDataModel){
		List<Integer> originalIndexList = new ArrayList<Integer>(); 
		Fields.Builder fieldsBuilder = new Fields.Builder();
		Fields inputFields = inputDataModel.getFields();
		// Example: with input fields (x, y, z) and the list ["z", "x"], positions 2 then 0 are
		// collected, so output field 0 reads input field 2.
		for (String name : paramsFieldsSet) {
			Integer pos = inputFields.getFieldPos(name);
			if (pos != null){
				originalIndexList.add(pos);
				fieldsBuilder.addField(inputFields.getField(pos));
				
			}else{
				// One unknown name fails the whole setup, so no partial schema or mapping is
				// stored.
				throw new ComponentException(new LocMsg(Messages.INVALID_FIELD_NAME, name));
			}
		}
		
		// The builder starts from the input model and replaces only its fields, so other model
		// settings carry over.
		outDataModel = new DataModel.Builder(inputDataModel).setFields(fieldsBuilder.build()).build();
		// The array index is the output position and the value is the input position, which the
		// record channel uses to read each field.
		fieldsMapping = originalIndexList.toArray(new Integer[originalIndexList.size()]);
	}
	
	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Custom record channels are skipped. Of the rest, only the first is read and any further
		// channels are ignored.
		Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
		
		if (it.hasNext()) {
			/**
			 * Only the first input channel is used
			 */
			inputRecordChannel = it.next();
			
			buildOutputDataModel(inputRecordChannel.getDataModel());
		}else{
			throw new ComponentException(new LocMsg(Messages.MISSING_INPUT_DATA));
		}
	}

	@Override
	public void release() {

	}

	@Override
	public void cancel() {

	}

}
