package com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect;

import com.qualara.ac.generalizedlinear.modelselection.base.ModelSelectFetchDataMRResult;

/**
 * The records a mapper of the distribution and link selection fetched; the candidates are fitted
 * to them.
 */
public class DistLinkFuncMRResult extends ModelSelectFetchDataMRResult {
}
