package com.qualara.ac.ebtspe.mr.mapper;

import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.ebtspe.base.MapReduceJob;
import com.qualara.ac.ebtspe.setting.Setting;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 集中定义了结果数据模型。排序规则
 *
 */
public class OutputFactory
{
    public static final String FIELDNAME_CONSTANT = "constant";

    private final static String FIELD_DISCRETE_EVENT_VALUE = "discreteEventValue";

    private final static String FIELD_DISCRETE_TIME_INTERVAL = "discreteTimeInterval";

    /**
     * Generate the sort configuration according to current job info.
     * 
     * @param setting
     * @param varSize
     * @return SortConfig
     */
    public static SortConfig getSortConfig(Setting setting, int varSize)
    {
        // Only one job kind applies per call: time discretisation, value discretisation, then
        // pattern mining or data output; any other job leaves both sort keys null.
        MapReduceJob currentJob = setting.getCurrentJob();

        boolean isKey1Const = false;
        int[] sortKey1 = null;
        int[] sortKey2 = null;

        int[] outIdx = null;
        int[] checkIdx = null;

        // Time discretisation has no primary key from the data; a synthetic constant column takes
        // its place, so every record lands in the same primary group.
        if (currentJob.isTimeDiscretJob())
        {
            isKey1Const = true;
            sortKey2 = new int[] { 0, 1 };
        }
        else if (currentJob.isValueDiscretJob())
        {
            // Sort key entries are positions in the output layout (0 entity ID, 1 event time, 2
            // event type, 3 event value), not varList indexes; getInputVarlistIndex maps them
            // back.
            sortKey1 = new int[] { 2 };
            sortKey2 = new int[] { 0, 1 };
        }
        else if (currentJob.isPatternMiningJob() || currentJob.isDataOutputJob())
        {
            sortKey1 = new int[] { 0 };

            if (setting.hasEventValueField())
            {
                // With an event value field the secondary sort also covers position 3, so records
                // are ordered by time, then type, then value within each entity.
                sortKey2 = new int[] { 1, 2, 3 };
            }
            else
            {
                sortKey2 = new int[] { 1, 2 };
            }
        }

        // Data output writes every input variable in its original order, e.g. varSize 5 gives
        // outIdx {0,1,2,3,4}, while checkIdx still holds only the event fields.
        if (currentJob.isDataOutputJob())
        {
            outIdx = new int[varSize];

            for (int i = 0; i < varSize; i++)
            {
                outIdx[i] = i;
            }

            if (setting.hasEventValueField())
            {
                checkIdx = new int[] {
                        setting.getEntityIDVarIdx(),
                        setting.getEventTimeVarIdx(),
                        setting.getEventTypeVarIdx(),
                        setting.getEventValueVarIdx() };
            }
            else
            {
                checkIdx = new int[] {
                        setting.getEntityIDVarIdx(),
                        setting.getEventTimeVarIdx(),
                        setting.getEventTypeVarIdx() };
            }
        }
        else
        {
            if (setting.hasEventValueField())
            {
                outIdx = new int[] {
                        setting.getEntityIDVarIdx(),
                        setting.getEventTimeVarIdx(),
                        setting.getEventTypeVarIdx(),
                        setting.getEventValueVarIdx() };
            }
            else
            {
                outIdx = new int[] {
                        setting.getEntityIDVarIdx(),
                        setting.getEventTimeVarIdx(),
                        setting.getEventTypeVarIdx() };
            }

            // Other jobs write only the event fields, so the fields checked match the output
            // columns exactly; the clone keeps the two arrays separate.
            checkIdx = (int[]) outIdx.clone();
        }

        return new SortConfig(isKey1Const, sortKey1, sortKey2, outIdx, checkIdx);
    }

    /**
     * Calculate the entityid/eventtime/eventtype index according to OutputFactory.SortKeyX,
     * because the SortKeyX is exposed to outside, but the eventType/entityID/eventTime index is not exposed to outside, so the
     * calculation job need the search.
     * 
     * @param setting
     * @param outInd
     * @return the relate index values.
     */
    private static int getInputVarlistIndex(Setting setting, int outInd)
    {
        int ret = 0;

        // Any position outside 0..3 falls through and returns 0, the first variable in the list.
        switch (outInd)
        {
            case 0:
                ret = setting.getEntityIDVarIdx();
                break;
            case 1:
                ret = setting.getEventTimeVarIdx();
                break;
            case 2:
                ret = setting.getEventTypeVarIdx();
                break;
            case 3:
                ret = setting.getEventValueVarIdx();
                break;
        }

        return ret;
    }

    /**
     * Get the Sorting Fields
     * Get a set of [field name, ASC/DESC] tuples describing the names of the fields on which the input data should be sorted.
     * 
     * @return The set of [field name, ASC/DESC] tuples, which may specify 0 or 1 fields on which to sort the input data.
     */
    public static Set<Tuple2<String, SortSpec.Direction>> getSortingFields(Setting setting, VarList varList)
    {
        Set<Tuple2<String, SortSpec.Direction>> result = new LinkedHashSet<Tuple2<String, SortSpec.Direction>>();

        SortConfig sortConfig = getSortConfig(setting, varList.size());

        // The constant column takes priority; when it is set, sortKey1 is not read at all.
        if (sortConfig.isKey1Const())
        {
            // The name must be the one createDataModel gives the constant column, which holds
            // because both derive it from the same varList by the same rule.
            result.add(new Tuple2<String, SortSpec.Direction>(generateUniqueVarName(varList, FIELDNAME_CONSTANT), SortSpec.Direction.ASC));
        }
        else if (sortConfig.getSortKey1() != null)
        {
            for (int ind : sortConfig.getSortKey1())
            {
                result.add(new Tuple2<String, SortSpec.Direction>(varList.getVar(getInputVarlistIndex(setting, ind)).getName(), SortSpec.Direction.ASC));
            }
        }

        return result;
    }

    /**
     * 获取二级排序的字段，排序优先级在主排序之后
     * 
     * @param setting
     * @return the secondary sorting fields
     */
    public static Set<Tuple2<String, SortSpec.Direction>> getSecondarySortingFields(Setting setting, VarList varList)
    {

        Set<Tuple2<String, SortSpec.Direction>> result = new LinkedHashSet<Tuple2<String, SortSpec.Direction>>();

        SortConfig sortConfig = getSortConfig(setting, varList.size());

        if (sortConfig.getSortKey2() != null)
        {
            for (int ind : sortConfig.getSortKey2())
            {
                result.add(new Tuple2<String, SortSpec.Direction>(varList.getVar(getInputVarlistIndex(setting, ind)).getName(), SortSpec.Direction.ASC));
            }
        }

        return result;
    }

    /**
     * create the data model for the specified sort configuration and variable list.
     * the sortConfig is used to verify which variable would be included in
     * the outputted file, and the input
     * variable list is used to configure the sort
     * 
     * @return The data model was created from the sort configuration and a sequential named input variable list
     */
    public static DataModel createDataModel(SortConfig sortConfig, VarList varList)
    {
        return createDataModel(sortConfig, varList, 0, 0);
    }

    /**
     * create the data model for the specified sort configuration, variable list,
     * number of event value states and number of event time states.
     * the sortConfig is used to verify which variable would be included in
     * the outputted file, and the input
     * variable list is used to configure the sort
     * 
     * @return The data model was created from the sort configuration and a sequential named input variable list
     */
    public static DataModel createDataModel(SortConfig sortConfig, final VarList varList, int numEV, int numTime)
    {
        DataModel result = null;

        // A null sortConfig or varList yields a null model rather than an exception.
        if (sortConfig != null && varList != null)
        {
            List<Variable> vars = new ArrayList<>();

            // Column order is fixed: the constant column first, then the output variables, then
            // discrete event value, then discrete time interval. DataProcessor offsets field
            // indexes by one when the constant column is present.
            if (sortConfig.isKey1Const())
            {
                vars.add(new Variable()
                {
                    private static final long serialVersionUID = 2803791820944126469L;

                    {
                        bConstant = true;
                        name = generateUniqueVarName(varList, FIELDNAME_CONSTANT);
                        label = name;
                        storage = VariableStorage.Integer;
                    }
                });
            }

            if (sortConfig.getOutVarIndex() != null)
            {
                for (int ind : sortConfig.getOutVarIndex())
                {
                    vars.add(varList.getVar(ind));
                }
            }

            // A state count of zero or less adds no column, so the two-argument overload gives a
            // model with only the constant and output columns.
            if (numEV > 0)
            {
                final HashMap<DataVal, Integer> valMap = new HashMap<DataVal, Integer>();
                final ArrayList<DataVal> valuesEV = generateValues(numEV, valMap);

                vars.add(new Variable()
                {
                    private static final long serialVersionUID = -1516232022210244387L;

                    {
                        name = generateUniqueVarName(varList, FIELD_DISCRETE_EVENT_VALUE);
                        label = name;
                        storage = VariableStorage.Integer;
                        mLevel = MeasureLevel.Nominal;
                        encoder = new CategoricalEncoder()
                        {
                            private static final long serialVersionUID = 8426514465857810138L;

                            {
                                values = valuesEV;
                                // The encoder has exactly numEV categories, coded 0..numEV-1 by
                                // generateValues.
                                maxCats = numEV;
                                valuesMap = valMap;
                            }
                        };
                    }
                });
            }

            if (numTime > 0)
            {
                final HashMap<DataVal, Integer> valMap = new HashMap<DataVal, Integer>();
                final ArrayList<DataVal> valuesTI = generateValues(numTime, valMap);

                vars.add(new Variable()
                {
                    private static final long serialVersionUID = 341779162420733329L;

                    {
                        name = generateUniqueVarName(varList, FIELD_DISCRETE_TIME_INTERVAL);
                        label = name;
                        storage = VariableStorage.Integer;
                        mLevel = MeasureLevel.Nominal;
                        encoder = new CategoricalEncoder()
                        {
                            private static final long serialVersionUID = -804174533940293902L;

                            {
                                values = valuesTI;
                                maxCats = numTime;
                                valuesMap = valMap;
                            }
                        };
                    }
                });
            }

            result = VarListHelper.createDataModel(new VarList(vars));
        }

        return result;
    }

    /**
     * 根据状态个数生成一组状态
     * 
     */
    private static ArrayList<DataVal> generateValues(int number, HashMap<DataVal, Integer> valuesMap)
    {
        ArrayList<DataVal> res = new ArrayList<>();

        // Each state i is IntVal(i) and maps back to i, e.g. 3 gives values [0,1,2] and map
        // {0→0,1→1,2→2}.
        for (int i = 0; i < number; i++)
        {
            res.add(new IntVal(i));
            valuesMap.put(res.get(i), i);
        }

        return res;
    }

    /**
     * Appends _1, _2, … until no variable of that name exists, e.g. "constant" taken gives
     * "constant_1", both taken gives "constant_2". Only varList is checked, so names generated
     * here are not checked against one another.
     */
    private static String generateUniqueVarName(VarList varList, String suffix)
    {
        String ret = suffix;
        int i = 1;
        while (varList.getVar(ret) != null)
        {
            ret = suffix + "_" + i++;
        }
        return ret;
    }
}
