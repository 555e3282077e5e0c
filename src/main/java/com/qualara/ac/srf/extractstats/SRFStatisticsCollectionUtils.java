/*
 * Supplies static helpers for the SRF statistics step: building the parameter set for a
 * descriptive-statistics run, reading and writing nullable strings, lists, maps, string pairs and
 * DataVal arrays in binary form, and copying facts from a DataModel into a StatsInfo. Most writers
 * put a presence flag first, either through writeBoolean or through
 * ACSerializationUtils.writeObjectExistFlag with a fixed tag, then a count and the items. Each
 * matching reader must consume the same tag and layout in the same order, or every later read in
 * the stream shifts. writeConvertedString marks null with the empty-string constant instead, and
 * the readString helpers turn that back into null. getStatisticsFromDataModel walks the input
 * fields, plus the target when it is categorical, first through field metadata and then through
 * field summaries, and stores each result in StatsInfo by variable name.
 */
package com.qualara.ac.srf.extractstats;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.datamodel.BaseFieldContent;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Range;
import com.qualara.datamodel.RecordCounts;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.ValidValue;
import com.qualara.datamodel.ValidValues;
import com.qualara.datamodel.dataSummaries.Category;
import com.qualara.datamodel.dataSummaries.ContinuousStat;
import com.qualara.datamodel.dataSummaries.DatasetSummaries;
import com.qualara.datamodel.dataSummaries.DiscreteStat;
import com.qualara.datamodel.dataSummaries.DistributionSummary;
import com.qualara.datamodel.dataSummaries.FieldSummaries;
import com.qualara.datamodel.dataSummaries.FieldSummary;
import com.qualara.datarecord.DataVal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @class SRFStatisticsCollectionUtils
 * @description utility class for statistics collection
 */
public class SRFStatisticsCollectionUtils {

    /**
     * Written by writeConvertedString in place of a null value; readStringDouble, readStringInt
     * and readStringBoolean compare against it to return null, so both sides must use this same
     * constant.
     */
    private static final String StringEmpty = "";

    /**
     * Builds a new parameter set rather than editing srfParameters: the inputs become
     * inputFieldList, targetField is copied as is, the weight field is copied only when present,
     * and numberOfBins is renamed to numOfBin4EFBinning. Equal-frequency binning, interestingness
     * and the three association flags are forced on, and every other listed option is forced off,
     * whatever srfParameters holds.
     */
    public static MutableParameters generateDescriptiveParameters (MutableParameters srfParameters, List<String> inputs) {
        // Only the entries set below end up in the returned set; nothing else from srfParameters
        // is carried over.
        MutableParameters retParams = new MutableParameters();

        // inputFieldList
        StringParamValue[] paramIter = new StringParamValue[inputs.size()];
        // Each input name becomes one string value, in list order; an empty list gives an empty
        // list value.
        for (int i = 0; i < inputs.size(); i++) {
            paramIter[i] = new StringParamValue(inputs.get(i));
        }
        // Replaces any earlier inputFieldList entry in retParams, since setParameter is keyed by
        // the parameter name.
        retParams.setParameter(new Parameter("inputFieldList",new ListParamValue(paramIter)));

        //targetField
        retParams.setParameter(srfParameters.getParameter("targetField"));

        // weight field
        if (srfParameters.getParameter("frequencyWeightField")!=null) {
            // The weight parameter keeps its original name and value; when srfParameters has none,
            // no weight entry is added at all.
            retParams.setParameter(srfParameters.getParameter("frequencyWeightField"));
        }

        // use equal frequency bining
        retParams.setParameter(new Parameter("useEqualFreqBinning",new BoolParamValue(true)));

        // number of bins for equal frequency binning
        if (srfParameters.getParameter("numberOfBins")!=null) {
            // The bin count must be held as an IntParamValue in srfParameters, because it is read
            // through getValueAs with that class and then stored under the new name.
            retParams.setParameter(new Parameter("numOfBin4EFBinning",srfParameters.getParameter("numberOfBins").getValueAs(IntParamValue.class)));
        }

        // turn on interestingness and association statistics
        retParams.setParameter(new Parameter("dataInterestingness",new BoolParamValue(true)));
        // Categorical, continuous and mixed association flags are all turned on here, while the
        // other interestingness detail flags below are turned off.
        retParams.setParameter(new Parameter("IBiCateAssociationFlag", new BoolParamValue(true)));
        retParams.setParameter(new Parameter("IBiContAssociationFlag", new BoolParamValue(true)));
        retParams.setParameter(new Parameter("IBiMixedAssociationFlag", new BoolParamValue(true)));

        // turn off other processing options
        retParams.setParameter(new Parameter("zeroInflationHandling", new BoolParamValue(false)));
        retParams.setParameter(new Parameter("useMissingValueHandling", new BoolParamValue(false)));
        retParams.setParameter(new Parameter("computeCustomPercentiles", new BoolParamValue(false)));
        retParams.setParameter(new Parameter("trimTrailingBlank", new BoolParamValue(false)));
        retParams.setParameter(new Parameter("computeDateDuration", new BoolParamValue(false)));
        retParams.setParameter(new Parameter("computeTimeDuration", new BoolParamValue(false)));
        retParams.setParameter(new Parameter("useSupervisedMerging", new BoolParamValue(false)));
        retParams.setParameter(new Parameter("zeroInflationDetection", new BoolParamValue(false)));
        retParams.setParameter(new Parameter("identifyExtremeOutliers", new BoolParamValue(false)));
        retParams.setParameter(new Parameter("computeEffectSizeCI", new BoolParamValue(false)));

        // univariable categorical interest
        retParams.setParameter(new Parameter("IUniCateCompleteFlag", new BoolParamValue(false)));
        retParams.setParameter(new Parameter("IUniCateInfluentialCategoriesFlag", new BoolParamValue(false)));
        retParams.setParameter(new Parameter("IUniCateImbalanceFlag", new BoolParamValue(false)));

        // univariable continuous interest
        retParams.setParameter(new Parameter("IUniContCompleteFlag", new BoolParamValue(false)));
        retParams.setParameter(new Parameter("IUniContOutliersFlag", new BoolParamValue(false)));

        // bivariable continuous interest
        retParams.setParameter(new Parameter("IBiContMeansComparisonFlag", new BoolParamValue(false)));
        retParams.setParameter(new Parameter("IUniContAsymmetryFlag", new BoolParamValue(false)));
        retParams.setParameter(new Parameter("IUniContPeakednessFlag", new BoolParamValue(false)));
        retParams.setParameter(new Parameter("IUniContDistShapeFlag", new BoolParamValue(false)));

        // bivariable categoricalinterest
        retParams.setParameter(new Parameter("IBiCateCompleteFlag", new BoolParamValue(false)));
        retParams.setParameter(new Parameter("IBiCateInfluentialGroupsFlag", new BoolParamValue(false)));
        retParams.setParameter(new Parameter("IBiCateInfluentialCategoriesFlag", new BoolParamValue(false)));
        retParams.setParameter(new Parameter("IBiCateMissingPatternsFlag", new BoolParamValue(false)));
        retParams.setParameter(new Parameter("IBiCateMonotonicityFlag", new BoolParamValue(false)));
        retParams.setParameter(new Parameter("IBiContOutliersFlag", new BoolParamValue(false)));

        // The caller owns the returned set; later changes to srfParameters do not reach these new
        // parameter entries.
        return retParams;
    }

    // write a string object, write a flag first, if the object is null, set to false, otherwise set to true;
    public static void writeStringObject(String obj, DataOutput dataOutput) throws IOException {
        // The boolean flag always comes first, so readStringObject can tell a null from a present
        // string before it tries to read text.
        if(obj != null){
            dataOutput.writeBoolean(true);        
        }else{
            dataOutput.writeBoolean(false);
        }
    	
        if(obj != null){
            // writeUTF stores a two-byte length followed by modified UTF-8, and throws
            // UTFDataFormatException when the encoded form exceeds 65535 bytes.
            dataOutput.writeUTF(obj);
        }
        
    }

    // read a string object, read a flag first, if the flag is false, return null, otherwise read the string
    public static String readStringObject(DataInput dataInput) throws IOException {
        // Must be read at the same stream position where writeStringObject wrote its flag; a false
        // flag means no text follows.
        boolean isExist = dataInput.readBoolean();
        if(isExist) {
        	return dataInput.readUTF();
        }
        return null;
    }
    
    //Write the object to dataOutput using the writeObject() method, and write a flag indicating if the object is null
    public static <T extends ACSerializable> void writeObject(Class<? extends ACSerializable> clazz, T obj, DataOutput dataOutput) throws IOException{
    	// The tag "T" must match the tag passed to readObjectExistFlag in readObject, so the two
    	// methods must be used as a pair.
    	ACSerializationUtils.writeObjectExistFlag("T", obj != null, dataOutput);
    	
    	if(obj != null){
    		// The object writes its own fields right after the flag; the format of that part
    		// belongs to the object's class.
    		obj.writeObject(dataOutput);
    	}
    }
    
    //Read the object from input stream using the readObject() method.
    public static <T extends ACSerializable> T readObject(Class<T> clazz, DataInput dataInput) throws IOException{
    	// Stays null when the flag says nothing was written, and no other bytes are consumed in
    	// that case.
    	T obj = null;
    	if(ACSerializationUtils.readObjectExistFlag("T", dataInput)){
    		try{
    			// clazz must be a concrete class with an accessible no-argument constructor;
    			// otherwise the reflection failure is wrapped in an ACException.
    			obj = clazz.newInstance();
    		}catch(InstantiationException e){
    			throw new ACException(ACMessages.SERIALIZATION_ERROR, e);
    		}catch(IllegalAccessException e){   		
    			throw new ACException(ACMessages.SERIALIZATION_ERROR, e);
    		}
    		
    		// The new instance fills itself from the stream, so clazz must have the same field
    		// layout as the type that was written.
    		obj.readObject(dataInput);
    	}
    	
    	return obj;
    }
    
    //Write the primitive type T list to dataOutput, And write a flag indicating if the object is null.
    public static <T> void writePrimitiveObjectList(List<T> objList, DataOutput dataOutput) throws IOException{
    	// Layout is flag, element count, then one value per element; a null list writes only the
    	// flag.
    	ACSerializationUtils.writeObjectExistFlag("List", objList != null, dataOutput);
    	
    	if(objList != null){
    		int size = objList.size();
    		dataOutput.writeInt(size);
    		for(int i = 0; i < size; i++){
                // The element type is chosen from the first element's runtime class and each value
                // goes through toString and is then parsed. For example, an Integer list of 3 and
                // 7 writes the flag, the count 2, then the ints 3 and 7. An empty list writes
                // count 0, and the loop never calls get(0).
                if(objList.get(0).getClass().equals(String.class)){
                    dataOutput.writeUTF(objList.get(i).toString());
                }else if(objList.get(0).getClass().equals(Double.class)){
                    dataOutput.writeDouble(Double.parseDouble(objList.get(i).toString()));
                }else if(objList.get(0).getClass().equals(Integer.class)){
                    dataOutput.writeInt(Integer.parseInt(objList.get(i).toString()));
                }else if(objList.get(0).getClass().equals(Long.class)){
                    dataOutput.writeLong(Long.parseLong(objList.get(i).toString()));
                }
    		}
    	}
    }
    
    //Read the list of primitive type values from input stream, each value read as the given class.
    public static <T> ArrayList<T> readPrimitiveObjectList(DataInput dataInput, Class<T> clazz) throws IOException{
        ArrayList<T> objList = null;
		
		// clazz must name the same type the writer used, because it alone decides whether each
		// element is read as UTF text, a double, an int or a long.
		if(ACSerializationUtils.readObjectExistFlag("List", dataInput)){
			int size = dataInput.readInt();
            // The list is sized to the stored count; a null list from the writer comes back as
            // null, not as an empty list.
            objList = new ArrayList<T>(size);
            for(int i=0; i<size; i++){
                Object val = null;
                if(clazz.equals(String.class)){
                    val = dataInput.readUTF();
                }else if(clazz.equals(Double.class)){
                    val = dataInput.readDouble();
                }else if(clazz.equals(Integer.class)){
                    val = dataInput.readInt();
                }else if(clazz.equals(Long.class)){
                    val = dataInput.readLong();
                }
                // Values are stored as the class asked for, so callers reading
                // numbers receive numbers.
                objList.add(clazz.cast(val));
            }
		}
        return objList;
    }
    
	//Write the T list to dataOutput, using the writeObject() method, and write a flag indicating if the object is null
	public static <T extends ACSerializable> void writeObjectList(Class<T> clazz, List<T> objList,
			DataOutput dataOutput) throws IOException{
		// Same flag-and-count header as the primitive list, but each element then carries its own
		// presence flag through writeObject, so null elements are kept.
		ACSerializationUtils.writeObjectExistFlag("List", objList != null, dataOutput);

		if(objList != null){
			int size = objList.size();
			dataOutput.writeInt(size);
			for(int i = 0; i < size; i++){
				// Every element is written with the same clazz, so all elements should be of that
				// one readable type.
				writeObject(clazz, objList.get(i), dataOutput);
			}
		}
	}
	
	//Read the array from input stream using the readObject() method.
	public static <T extends ACSerializable> ArrayList<T> readObjectArrayList(Class<T> clazz, DataInput dataInput) throws IOException{
    	ArrayList<T> objList = null;
		
		// Mirror of writeObjectList: reads the count, then one flagged object per slot, so null
		// elements come back as null in the same positions.
		if(ACSerializationUtils.readObjectExistFlag("List", dataInput)){
			int size = dataInput.readInt();
			objList = new ArrayList<T>(size);
			for(int i=0; i<size; i++){
				objList.add(readObject(clazz, dataInput));
			}
		}
		
		return objList;
    }
	
	//Writes a HashMap<String, T> to DataOutput using ACSerializationUtils.writeObject() method.
	public static <T extends ACSerializable> void writeMapObject(Class<T> clazz, Map<String, T> hashMap, DataOutput dataOutput) throws IOException{
		// Layout is flag, entry count, then for each entry its key as UTF text followed by its
		// value written by ACSerializationUtils.writeObject.
		ACSerializationUtils.writeObjectExistFlag("MapObject", hashMap != null, dataOutput);
		
		if(hashMap != null){
			dataOutput.writeInt(hashMap.size());
			// Entries are written in the map's iteration order; readHashMapObject rebuilds a
			// HashMap, so the order is not kept on reading.
			for(Map.Entry<String, T> entry : hashMap.entrySet()){
				// Keys are written with writeUTF, so each key must be non-null.
				dataOutput.writeUTF(entry.getKey());
				ACSerializationUtils.writeObject(clazz, entry.getValue(), dataOutput);
			}
		}
	}
	
	//Read HashMap<String, T> from DataInput using the readObject() method.
	public static <T extends ACSerializable> HashMap<String, T> readHashMapObject(Class<T> clazz, DataInput dataInput) throws IOException{
        HashMap<String, T> hashMap = null;
		
		// The tag "MapObject" must match writeMapObject; a false flag returns null and reads
		// nothing more.
		if(ACSerializationUtils.readObjectExistFlag("MapObject", dataInput)){
			hashMap = new HashMap<String, T>();
			int size = dataInput.readInt();
			for(int i = 0; i < size; i++){
				String key = dataInput.readUTF();
				// Values are read with ACSerializationUtils.readObject, the counterpart of the
				// call used by writeMapObject, not with this class's readObject.
				T value = ACSerializationUtils.<T>readObject(clazz, dataInput);
				hashMap.put(key, value);
			}
		}
		
		return hashMap;
    }
	
	//Write HashMap<String,Long> to DataOutput.
    public static void writeMapLongObject(Map<String, Long> hashMap, DataOutput dataOutput) throws IOException{
        // Its own tag keeps it apart from the object-map layout; each value is unboxed for
        // writeLong, so values must be non-null.
        ACSerializationUtils.writeObjectExistFlag("MapLongObject", hashMap != null, dataOutput);
        
        if(hashMap != null){
            dataOutput.writeInt(hashMap.size());
            for(Map.Entry<String, Long> entry : hashMap.entrySet()){
                dataOutput.writeUTF(entry.getKey());
                dataOutput.writeLong(entry.getValue());
            }
        }
    }
	
	//Read HashMap<String, Long> from DataInput.
    public static HashMap<String, Long> readHashMapLongObject(DataInput dataInput) throws IOException{
        HashMap<String, Long> hashMap = null;
        
        // Reads the count, then key and long pairs in the order writeMapLongObject wrote them.
        if(ACSerializationUtils.readObjectExistFlag("MapLongObject", dataInput)){
            hashMap = new HashMap<String, Long>();
            int size = dataInput.readInt();
            for(int i = 0; i < size; i++){
                String key = dataInput.readUTF();
                Long value = dataInput.readLong();
                hashMap.put(key, value);
            }
        }
        
        return hashMap;
    }
    
    //Write HashMap<String,Double> to DataOutput.
    public static void writeMapDoubleObject(Map<String, Double> hashMap, DataOutput dataOutput) throws IOException{
        // Same layout as the long map but with eight-byte doubles; each value is unboxed, so
        // values must be non-null.
        ACSerializationUtils.writeObjectExistFlag("MapDoubleObject", hashMap != null, dataOutput);
        
        if(hashMap != null){
            dataOutput.writeInt(hashMap.size());
            for(Map.Entry<String, Double> entry : hashMap.entrySet()){
                dataOutput.writeUTF(entry.getKey());
                dataOutput.writeDouble(entry.getValue());
            }
        }
    }
    
    //Read HashMap<String, Double> from DataInput.
    public static HashMap<String, Double> readHashMapDoubleObject(DataInput dataInput) throws IOException{
        HashMap<String, Double> hashMap = null;
        
        // Must be paired with writeMapDoubleObject; the tag and value width differ from the long
        // variant.
        if(ACSerializationUtils.readObjectExistFlag("MapDoubleObject", dataInput)){
            hashMap = new HashMap<String, Double>();
            int size = dataInput.readInt();
            for(int i = 0; i < size; i++){
                String key = dataInput.readUTF();
                Double value = dataInput.readDouble();
                hashMap.put(key, value);
            }
        }
        
        return hashMap;
    }
    
    //Write string pair list to output stream .
    public static void writeStringPairList(List<Tuple2<String, String>> strPairList, DataOutput dataOutput) throws IOException{
        // Each pair is written as two UTF strings, first then second, so neither member may be
        // null.
        ACSerializationUtils.writeObjectExistFlag("strPairList", strPairList != null, dataOutput);
        
        if(strPairList != null){
            dataOutput.writeInt(strPairList.size());
            for(Tuple2<String, String> fieldPair : strPairList){
                dataOutput.writeUTF(fieldPair.first);
                dataOutput.writeUTF(fieldPair.second);
            }
        }
    }
    
    //Read string pair List from input stream.
    public static List<Tuple2<String, String>> readStringPairArrayList(DataInput dataInput) throws IOException{
        List<Tuple2<String, String>> result = null;
        // Each pair is rebuilt by reading first then second, matching the order in
        // writeStringPairList.
        if(ACSerializationUtils.readObjectExistFlag("strPairList", dataInput)){
            int size = dataInput.readInt();
            result =  new ArrayList<Tuple2<String, String>>(size);
            for(int i = 0; i < size; i++){
                result.add(new Tuple2<String, String>(dataInput.readUTF(),
                    dataInput.readUTF()));
            }
        }
        return result;
    }
    
    //Write a data value array to output stream.
    public static void writeDataValArray(DataVal[] arr, DataOutput dataOutput) throws IOException{
        // Layout is flag, array length, then each value in the format of
        // ACSerializationUtils.writeDataVal.
        ACSerializationUtils.writeObjectExistFlag("dataValArr", arr != null, dataOutput);
        
        if(arr != null){
            dataOutput.writeInt(arr.length);
            for(DataVal value : arr){
                ACSerializationUtils.writeDataVal(value, dataOutput);
            }
        }
    }
    
    //Read a data value array from input stream.
    public static DataVal[] readDataValArray(DataInput dataInput) throws IOException{
        DataVal[] result = null;
        // A null array from the writer reads back as null; a zero-length array reads back as an
        // empty array.
        if(ACSerializationUtils.readObjectExistFlag("dataValArr", dataInput)){
            int len = dataInput.readInt();
            result = new DataVal[len];
            
            for(int i = 0; i < len; i++){
                result[i] = ACSerializationUtils.readDataVal(dataInput);
            }
        }
        return result;
    }
    
    //Round-trips the object through writeObject()/readObject() and returns the deserialized copy.
    public static Object simulateSerialization(ACSerializable obj){
        ACSerializable result = null;
    	if(obj != null){
            @SuppressWarnings("unchecked")
    		Class<? extends ACSerializable> clazz = (Class<? extends ACSerializable>)obj.getClass();
            try{
        		ByteArrayOutputStream os = new ByteArrayOutputStream();
        		DataOutput dataOutput = new DataOutputStream(os);
        		obj.writeObject(dataOutput);
        		
        		// The reader starts at the first byte written above, so the readObject of the type
        		// must consume exactly what its writeObject produced.
        		InputStream is = new ByteArrayInputStream(os.toByteArray());
        		DataInput dataInput = new DataInputStream(is);
                result = clazz.newInstance();
                result.readObject(dataInput);
        	}catch(IOException e){
        		// Checked serialization and reflection failures are all turned into an ACException
        		// with the same message, so callers need no checked handling.
        		throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
        	}catch(InstantiationException e){
                throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
            }catch(IllegalAccessException e){
                throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
            }
        }
        return result;
    }
    
    /**
     * Writes any value as text: null becomes the empty-string constant and anything else is
     * written through toString. For example, the Double 2.5 is written as "2.5" and
     * readStringDouble later returns 2.5. IOException is rethrown as an unchecked ACException.
     */
    public static <T> void writeConvertedString(T value, DataOutput dataOutput){
    	try{
    		if(value == null){
    			dataOutput.writeUTF(StringEmpty);
    		}else{
    			dataOutput.writeUTF(value.toString());
    		}
    	}catch(IOException e){
    		throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
    	}
    }
    
    /**
     * Reads one UTF string written by writeConvertedString and returns null for the empty-string
     * constant; any other text must parse as a double, or parseDouble throws
     * NumberFormatException.
     */
    public static Double readStringDouble(DataInput dataInput){
    	String ret = null;
    	try{
    		ret = dataInput.readUTF();
    	}catch(IOException e){
    		throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
    	}
    	
    	if(ret.equals(StringEmpty)){
    		return null;
    	}
    	
    	return Double.parseDouble(ret);
    }
    
    /**
     * Same pattern as readStringDouble, but the text must be a valid int, such as "42".
     */
    public static Integer readStringInt(DataInput dataInput){
    	String ret = null;
    	try{
    		ret = dataInput.readUTF();
    	}catch(IOException e){
    		throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
    	}
    	
    	if(ret.equals(StringEmpty)){
    		return null;
    	}
    	
    	return Integer.parseInt(ret);
    }
    
    /**
     * Boolean.valueOf returns true only for "true" in any letter case, so any other non-empty text
     * reads as false rather than failing.
     */
    public static Boolean readStringBoolean(DataInput dataInput){
    	String ret = null;
    	try{
    		ret = dataInput.readUTF();
    	}catch(IOException e){
    		throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
    	}
    	
    	if(ret.equals(StringEmpty)){
    		return null;
    	}
    	
    	return Boolean.valueOf(ret);
    }
    
    /**
     * Fills statsInfo from dataModel in two passes over the same variable indexes: field metadata
     * gives identity, constant and category facts, and field summaries give missing share,
     * coefficient of variation, imputing values and category populations. A null dataModel leaves
     * statsInfo unchanged.
     */
    public static void getStatisticsFromDataModel(StatsInfo statsInfo, DataModel dataModel, VarList varList, SRFSettings settings){
    	
    	if(dataModel != null){
    		
    		RecordCounts  counts = dataModel.getRecordCounts();
    		if(counts != null){
                // Both counts are truncated to int through intValue before being stored.
                statsInfo.setTotalNumberOfCases(counts.getUnweightedCounts().intValue());
                statsInfo.setTotalFreqCount(counts.getWeightedCount().intValue());
    		}
    		
    		List<Integer> miningFields = new ArrayList<Integer>();
    		// The input field indexes come from settings, and the target is added only when it is
    		// categorical, so a continuous target gets none of the statistics below.
    		miningFields.addAll(settings.getInputFieldsIndexes());
    		if(varList.getTarget().isCategorical()){
    			miningFields.add(varList.indexOfTarget());
    		}
    		
    		// update fields statistics
    		Fields fds = dataModel.getFields();
    		if(fds != null ){
    			// Each index is resolved to a name through varList, and the field is looked up by
    			// that name; fields the model does not know are skipped.
    			for(int input: miningFields){
    				String varName = varList.getVar(input).getName();
    				Field field = fds.getField(varName);
    				if(field != null){ 
    					
    					//update is identity attribute
    					Role role = field.getRole();
    					if(role != null){
                            // Any role other than RECORD_ID sets the identity flag to false; a
                            // null role leaves it unset.
                            boolean roleFlag = role.equals(Role.RECORD_ID);
                            statsInfo.SetIsIdentityVariable(roleFlag, varName);
    					}
    					
    					// update field is constant; update field categories
    					Measure measure = field.getMeasure();
    					BaseFieldContent baseContent = field.getBaseFieldContent();
    					if(measure != null && baseContent != null){
	    					// Continuous fields are tested through their range and every other
	    					// measure through its valid values.
	    					if(measure.equals(Measure.CONTINUOUS)) {
                                Range range = baseContent.getRange();
                                if(range != null){
                                	if(range.getMaxValue() != null){
                                        // A field is constant when its maximum equals its minimum,
                                        // for example a range of 5 to 5; with no maximum, nothing
                                        // is recorded.
                                        boolean isConstant = range.getMaxValue().equals(range.getMinValue());
                                        statsInfo.setIsConstantVariable(isConstant, varName);
                                	}
                                }
	    					}else{
	    						ValidValues values = baseContent.getValues();
	                            if(values != null){
                                    // Fewer than two valid values counts as constant, so a field
                                    // with zero or one listed value is marked constant.
                                    boolean isConstant = (values.getNumberOfValues() < 2);
                                    statsInfo.setIsConstantVariable(isConstant, varName);
                                    
                                    // categories value
	                                List<String> catsValues = new ArrayList<String>();
                                    Iterator<ValidValue> iter = values.iterator();
                                    while (iter.hasNext()){
                                        catsValues.add(iter.next().getValue());
                                    }
                                    // Categories are stored only when at least one valid value
                                    // exists, so an empty value list leaves any earlier categories
                                    // for the variable in place.
                                    if (catsValues.size() > 0) {
                                        statsInfo.setVarCategories(catsValues, varName);
                                    }
	                            }
	    					}
    					}
    				}
    			}
    		}
    		
    		// update dataset statistics
    		DatasetSummaries dss = dataModel.getDataSummaries();
    		if(dss != null){
    			FieldSummaries fss = dss.getFieldSummaries();
    			if(fss != null){
    				// Second pass over the same indexes, this time reading the per-field summaries
    				// by variable name.
    				for(int input: miningFields){
	    				String varName = varList.getVar(input).getName();
	    				FieldSummary fs = fss.getFieldSummary(varName);
	    				if(fs != null){
	    					// compute missing percentage
	    					if(fs.getValidCount() != null && fs.getInvalidCount() != null && fs.getMissingCount() != null){
                                // Missing share is missing count over valid plus invalid plus missing
                                // count, as a fraction rather than a percent; for example 5 missing, 90
                                // valid and 10 invalid gives 5 / 105. The three counts must
                                // all be present, otherwise no percentage is recorded for the
                                // field.
                                double percentValue = fs.getMissingCount().doubleValue() / (fs.getValidCount().doubleValue() + fs.getInvalidCount().doubleValue() + fs.getMissingCount().doubleValue());
                                statsInfo.setMissingValuePercentage(percentValue, varName);
                            }
	    					
	    					ContinuousStat contStat = fs.getContinuousStatisticsExt();
	    					// Continuous statistics take priority: discrete statistics are read
	    					// only when the summary has no continuous part.
	    					if(contStat != null){
                                //coefficient of variation
                                statsInfo.setAbsoluteCoefficientOfVariation(contStat.getCoefficientVariation(), varName);
	    						
	    						// compute imputing missing value for continuous variables
	    						if(contStat.getMean() != null){
	    							// A continuous imputing value is stored only when a mean
	    							// exists, keyed by the variable name.
	    							ContinousImputingMissingValue continousImputing = new ContinousImputingMissingValue();
	                                continousImputing.setVarName(varName);
	                                continousImputing.setMean(contStat.getMean());
	                                continousImputing.setMedian(continousImputing.getMedian());
	                                statsInfo.setImputingMissingValue(continousImputing, varName);
	    						}
	    					}else{
	    						DiscreteStat disctStat = fs.getDiscreteStatisticsExt();
	    						if(disctStat != null){
	    							
	    							// compute mode for imbalance predictors and imputing missing value
	    							if(disctStat.getMode() !=null){
	                                    // A categorical imputing value is stored only when the
	                                    // summary has a mode, which becomes the imputed value.
	                                    CategoricaImputingMissingValue catImputing = new CategoricaImputingMissingValue();
	                                    catImputing.setVarName(varName);
	                                    catImputing.setMode(disctStat.getMode());
	                                    statsInfo.setImputingMissingValue(catImputing, varName);
	    							}
	                                
	                                // compute max percentage popupation for imbalance predictors
	                                DistributionSummary ds = disctStat.getDistributionSummary();
	                                if(ds != null){
                                        Iterable<Category> itCat = ds.getCategories();
                                        if(itCat != null){
                                            Double maxPercentage = null;
                                            // Category counts are keyed by category value, so a
                                            // value that appears twice keeps only the last count
                                            // seen; each count must be non-null for longValue.
                                            Map<String, Long> catsCount = new HashMap<String, Long>();
		                                    for(Category cat:itCat){
		                                        catsCount.put(cat.getValue(), cat.getCount().longValue());
		                                        if(cat.getPercentage() != null){
		                                        	// The largest category percentage wins; for
		                                        	// categories at 60, 30 and 10 the result is 60.
		                                        	// Categories without a percentage are skipped, and
		                                        	// if none has one the result stays null.
		                                        	maxPercentage = (maxPercentage == null) ? cat.getPercentage().doubleValue() : Math.max(maxPercentage.doubleValue(), cat.getPercentage().doubleValue());
		                                        }
		                                    }
                                            // Target categories are stored only for the target
                                            // variable and only when imbalance handling is enabled
                                            // in settings.
                                            if(varList.getTarget().getName().equals(varName) && settings.isHandleImbalanceDataTag()) {
                                        		statsInfo.setTargetCategories(catsCount);
                                        		
                                            // For the target, this replaces any categories stored
                                            // in the first pass with the keys of the count map, in
                                            // HashMap order rather than the summary's order.
                                            statsInfo.setVarCategories(Arrays.<String>asList(catsCount.keySet().toArray(new String[0])), varName);
                                            }
		                                    // Stored for every variable that has a category list,
		                                    // even when maxPercentage is still null.
		                                    statsInfo.setMaxCategoryPopulationPercentageValue(maxPercentage, varName);
                                        }
	                                }
	    						}
	    					}
	    				}
    				}
    			}
    		}
    		
    	}
    	
    }
}
