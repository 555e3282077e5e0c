package com.qualara.ac.stc.initcomp;

import com.qualara.ac.stc.prepare.PrepareReducer;

/**
 * Reduce side of the INITCOMPUTE job: the union of the mappers' locations, the cross products of
 * a location that several mappers saw added up.
 */
public class InitCompReducer extends PrepareReducer {
}
