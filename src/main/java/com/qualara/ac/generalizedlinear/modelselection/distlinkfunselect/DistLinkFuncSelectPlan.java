/*
 * Plans the model-selection job that evaluates distribution and link function combinations, giving
 * each mapper a share of the combinations as its instruction. The inherited base plan supplies the
 * streams, shared data and sampling choices. This class only splits the work and reports one
 * target per combination.
 */
package com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.generalizedlinear.modelselection.base.ModelSelectPlan;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

public class DistLinkFuncSelectPlan extends ModelSelectPlan {

    private DistLinkFuncList distLinkComb = null;
    public DistLinkFuncSelectPlan(MutableParameters pars, VarList varList, ACSerializable mapSharedData, DistLinkFuncList distLinkComb,
            boolean useSample, boolean tgtIsCat, boolean hasCaseCount) {
        super(pars, varList, mapSharedData, useSample, tgtIsCat, hasCaseCount);
        this.distLinkComb =  distLinkComb;
    }

    @Override
    public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
        ArrayList<? extends ACSerializable> taskList = distributeTask(distLinkComb);
        return ComponentUtils.asInstructions("mapInstructions", taskList);
    }

    /**
     * Uses min(size, maxMapCapacity) mappers and deals the combinations out round-robin. It copies
     * the index entry at the same position as each combination, so the two lists stay aligned in
     * every share. With 5 combinations and capacity 2, mapper 0 gets items 0, 2 and 4 and mapper 1
     * gets items 1 and 3. An empty input gives an empty result.
     */
    private ArrayList<DistLinkFuncList> distributeTask(DistLinkFuncList distLinkComb) {
        int instructionSize = distLinkComb.getDistLinkFuncList().size();
        int mapperNum =  maxMapCapacity;
        if (instructionSize < maxMapCapacity) {
            mapperNum = instructionSize;
        }

        ArrayList<DistLinkFuncList> result = new ArrayList<DistLinkFuncList>(mapperNum);

        for ( int i = 0; i< mapperNum; i++) {
            result.add(i,  new DistLinkFuncList(new ArrayList<DistLinkFuncComb>()));
        }

        // round-robin assignment of combinations to mappers
        for (int i = 0; i< instructionSize; i++) {
            int loc = i % mapperNum;
            result.get(loc).getDistLinkFuncList().add(distLinkComb.getDistLinkFuncList().get(i));
            result.get(loc).getDistLinkFuncIndex().add(distLinkComb.getDistLinkFuncIndex().get(i));
        }

        return result;
    }

    @Override
    public int getNumberOfTargets() {
        return distLinkComb.getDistLinkFuncList().size();
    }

}
