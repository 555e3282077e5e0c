/*
 * Reorders the categorical encoders of a VarList's target and inputs by data value, in ascending
 * or descending order as the settings ask. For the target it also moves the reference category to
 * where the model expects it. It then builds a copy of a DataModel in which each categorical input
 * or target field gets its valid values from its variable's current encoder. The encoders are
 * replaced on the Variable objects themselves, so adjustEncodersForVarList must run before
 * createNewDataModel for the new fields to show the new category order.
 */
package com.qualara.ac.generalizedlinear.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Interval;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.RefCategType;
import com.qualara.ac.acregres.SortOrderType;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.datamodel.BaseFieldContent;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.DataVal;
import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Helper class to modify DataModel
 */
public class GLEDataModelHelper {
    
    /**
     * Supplies the factor and target sort orders, the target reference level and its value index,
     * the distribution type and the single-dependent binomial flag.
     */
    private GLESettings settings;
    
    /**
     * Create a generalized linear model helper 
     * @param settings GLESettings
     */
    public GLEDataModelHelper(GLESettings settings) {
        this.settings = settings;
    }
    
    /**
     * Read metadata from VarList and adjust encode information including
     * data values, categories, labels, etc.
     * @param varList VarList
     */
    public void adjustEncodersForVarList(VarList varList) {
        Variable targetVar = varList.getTarget();
        // The target is handled before the inputs; variables that are not categorical keep their
        // encoders.
        adjustEncoderForTargetVar(targetVar);
        
        List<Variable> inputVars = varList.getInputs();
        for (Variable inputVar : inputVars) {
            adjustEncoderForInputVar(inputVar);
        }
    }
    
    /**
     * Modify data model
     * modify fields by NEW DataVals, Labels, Formats
     * 
     * @param orgDataModel the original data model
     * @param varList the variables matching the fields by position
     */
    public DataModel createNewDataModel(final DataModel orgDataModel, final VarList varList) {
        // Summaries, formats, groups and record counts are taken as the getters return them; only
        // the field list is rebuilt.
        DataModel result = new DataModel()
        {{
            dataSummaries = orgDataModel.getDataSummaries();
            fieldFormats = orgDataModel.getFieldFormats();
            fieldGroups = orgDataModel.getFieldGroups();
            
            final Fields orgFields = orgDataModel.getFields();
            fields = new Fields()
            {{
                isCaseSensitive = orgFields.isCaseSensitive();
                isCaseSensitiveSet = orgFields.isCaseSensitiveSet();
                
                // Fields and variables are paired by position, so the i-th field must belong to
                // the i-th variable of varList.
                int i = 0;
                for(Field orgField : orgFields)
                {
                    Variable var = varList.getVar(i);
                    // Only categorical inputs and the categorical target get rebuilt fields; every
                    // other field is added unchanged.
                    if(var.isCategorical() && (var.isInput() || var.isTarget())) {
                        addField(createNewField(orgField, var));
                    } else {
                        addField(orgField);   
                    }
                    ++i;
                }
            }};
            
            recordCounts = orgDataModel.getRecordCounts();
        }};
        
        return result;
    }
    
    /**
     * For a binomial single dependent, the reference category ends at index 0: sorted [A, B] with
     * LAST_CATEG becomes [B, A]. For NOMINAL it ends at the last index: [A, B, C] with FIRST_CATEG
     * becomes [B, C, A].
     */
    private void adjustEncoderForTargetVar(Variable targetVar) {
        if(targetVar.isCategorical()) {
            List<Tuple2<DataVal, String>> valueAndLabels 
            = parserAndSortDataValues(targetVar.getEncoder(), settings.getTargetSortOrder());
            
            if(settings.isSingleDependentForBinomial()) {
                RefCategType refLevel = settings.getTargetRefLevel();
                // The binomial reordering only works with exactly two categories; any other count
                // is reported as an internal error.
                if(valueAndLabels.size() != 2) {
                    throw new ACException(ACMessages.INTERNAL_ERROR);
                }
                
                if(refLevel == RefCategType.FIRST_CATEG) {
                    // do not swap
                } else if(refLevel == RefCategType.LAST_CATEG) {
                    swap(valueAndLabels, 0, 1);
                } else if(refLevel == RefCategType.VALUE_CATEG) {
                    // The configured value is a category index in the encoder before sorting, so
                    // it is mapped to its position in the sorted list.
                    int referIndex = settings.getTargetRefLevelValue();
                    int newReferIndex
                    = getNewReferIndex(valueAndLabels, targetVar.getEncoder(), referIndex);
                    if(newReferIndex == 1) {
                        swap(valueAndLabels, 0, 1);
                    }
                }

                Encoder newEncoder = createNewCategoricalEncoder(valueAndLabels, targetVar.getEncoder());
                targetVar.setEncoder(newEncoder);
            }
            
            if(settings.getDistributionType() == DistributionType.NOMINAL) {
                RefCategType refLevel = settings.getTargetRefLevel();
                // Captured before any removal; remove and add do not change the list size, so it
                // stays the final index.
                int lastIndex = valueAndLabels.size() - 1;
                if(refLevel == RefCategType.FIRST_CATEG) {
                    valueAndLabels.add(valueAndLabels.remove(0));
                } else if(refLevel == RefCategType.LAST_CATEG) {
                    // do nothing
                } else if(refLevel == RefCategType.VALUE_CATEG) {
                    int referIndex = settings.getTargetRefLevelValue();
                    int newReferIndex
                    = getNewReferIndex(valueAndLabels, targetVar.getEncoder(), referIndex);
                    
                    // A reference already at the end is left in place; otherwise it is removed and
                    // appended, shifting the later categories down by one.
                    if(newReferIndex != lastIndex) {
                        valueAndLabels.add(valueAndLabels.remove(newReferIndex));
                    }
                }
                
                Encoder newEncoder = createNewCategoricalEncoder(valueAndLabels, targetVar.getEncoder());
                targetVar.setEncoder(newEncoder);
            }
        }
    }
    
    /**
     * Decodes the old index to its data value, then finds that value's position in the sorted list
     * by equals. For example, old encoder [C, A, B] with index 0 gives C, and sorted [A, B, C]
     * gives 2. A value that is not found raises an internal error.
     */
    private int getNewReferIndex(List<Tuple2<DataVal, String>> valueAndLabels, Encoder encoder, int orgReferIndex) {
        DataVal dataVal = encoder.decode(orgReferIndex);
        int newReferIndex = -1;
        for(int i = 0; i < valueAndLabels.size(); ++i) {
            if(dataVal.equals(valueAndLabels.get(i)._1())) {
               newReferIndex = i;
               break;
            }
        }
        if(newReferIndex == -1) {
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
        return newReferIndex;
    }
    
    /**
     * Inputs are only sorted by the factor sort order; no reference category is moved for them.
     */
    private void adjustEncoderForInputVar(Variable inputVar) {
        if(inputVar.isCategorical()) {
            List<Tuple2<DataVal, String>> valueAndLabels
            = parserAndSortDataValues(inputVar.getEncoder(), settings.getFactorSortOrder());
            Encoder newEncoder = createNewCategoricalEncoder(valueAndLabels, inputVar.getEncoder());
            inputVar.setEncoder(newEncoder);
        }
    }
    
    /**
     * Pairs each category's decoded value with its label by category index, then sorts the pairs
     * by DataVal order. The result is negated for DESCENDING, and every other sort type gives
     * ascending order. Collections.sort is stable, so values that compare equal keep their encoder
     * order.
     */
    private List<Tuple2<DataVal, String>> parserAndSortDataValues(Encoder encoder, final SortOrderType sortType) {
        int numOfCats = encoder.getNumOfCategories();
        List<Tuple2<DataVal, String>> valueAndLabels = new ArrayList<Tuple2<DataVal, String>>(numOfCats);
        
        for(int i = 0; i < numOfCats; ++i) {
            DataVal val = encoder.decode(i);
            String label = encoder.getLabelOfValue(i);
            valueAndLabels.add(new Tuple2<DataVal, String>(val, label));
        }
        
        Collections.sort(valueAndLabels, new Comparator<Tuple2<DataVal, String>>(){
            @Override
            public int compare(Tuple2<DataVal, String> object1, Tuple2<DataVal, String> object2) {
                int result = object1._1().compareTo(object2._1());
                if(sortType == SortOrderType.DESCENDING){
                    result = -result;
                }
                return result;
            }
        });
        
        return valueAndLabels;
    }
    
    private void swap(List<Tuple2<DataVal, String>> valueAndLabels, int startPos, int endPos) {
        Tuple2<DataVal, String> startObj = valueAndLabels.get(startPos);
        valueAndLabels.set(startPos, valueAndLabels.get(endPos));
        valueAndLabels.set(endPos, startObj);
    }
    
    /**
     * Category indexes of the new encoder follow list order, and labels are set in the same order,
     * so value and label stay paired. Missing-value handling and validity settings are copied from
     * the old encoder.
     */
    private Encoder createNewCategoricalEncoder(List<Tuple2<DataVal, String>> valueAndLabels, Encoder orgEncoder) {
        List<DataVal> valueList = new ArrayList<DataVal>(valueAndLabels.size());
        List<String> labelList = new ArrayList<String>(valueAndLabels.size());
        
        for(Tuple2<DataVal, String> tup2 : valueAndLabels) {
            valueList.add(tup2._1());
            labelList.add(tup2._2());
        }
        
        Encoder newEncoder = new CategoricalEncoder(valueList);
        newEncoder.setValueLabels(labelList);
        newEncoder.setMissingValueReplacement(orgEncoder.getMissingValueReplacement());
        newEncoder.setTrueValue(orgEncoder.getTrueValue());
        newEncoder.setIncludeNotValid(orgEncoder.isIncludeNotValid());
        newEncoder.setIncludeUMissing(orgEncoder.isIncludeUMissing());
        newEncoder.setValidInterval(orgEncoder.getValidInterval());
        
        
        // A null list of missing intervals simply adds none.
        List<Interval> missIntervals = orgEncoder.getMissingIntervals();
        if(missIntervals != null) {
            for(Interval interval : missIntervals) {
                newEncoder.addMissingInterval(interval);
            }
        }
        
        List<DataVal> missValues = orgEncoder.getMissingValues();
        List<String> missLabels = orgEncoder.getMissingValueLabels();
        if(missValues != null) {
            int i = 0;
            for(DataVal value : missValues) {
                String label = null;
                // Missing values and labels are matched by position; with three missing values and
                // two labels, the third value is added with a null label.
                if(missLabels != null && i < missLabels.size()) {
                    label = missLabels.get(i);
                }
                newEncoder.addMissingValue(value, label);
                ++i;
            }
        }
        
        return newEncoder;
    }
    
    /**
     * Every attribute is copied from the original field except the base content, which is rebuilt
     * from the variable.
     */
    private Field createNewField(final Field orgField, final Variable var) {
        return new Field()
        {{
            displayLabel = orgField.getDisplayLabel();
            maxStringLength = orgField.getMaxStringLength(); 
            measure = orgField.getMeasure();
            name = orgField.getName();
            role = orgField.getRole();
            storage = orgField.getStorage();
            subRole = orgField.getSubRole();
            baseField = orgField.getBaseField();
            baseFieldContent = createBaseFieldContent(orgField.getBaseFieldContent(), var);
        }};
    }
    
    private BaseFieldContent createBaseFieldContent(final BaseFieldContent ordContent, final Variable var) {
        return new BaseFieldContent()
        {{
            continuousStatistics = ordContent.getContinuousStatistics();
            discreteStatistics = ordContent.getDiscreteStatistics();
            displayLabels = ordContent.getDisplayLabels();
            fieldFormat = ordContent.getFieldFormat();
            missingValues = ordContent.getMissingValues();
            modelField = ordContent.getModelField();
            range = ordContent.getRange();
            // Value labels are cleared rather than copied. The values are regenerated from the
            // variable's current encoder and flag status, so they follow the order set by
            // adjustEncodersForVarList.
            valueLabels = null;
            values = VarListHelper.createValidValues(var.getEncoder(), var.isFlag());
        }};
    }
}
