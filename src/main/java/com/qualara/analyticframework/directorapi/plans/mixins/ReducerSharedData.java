package com.qualara.analyticframework.directorapi.plans.mixins;

import com.qualara.analyticframework.api.ComponentId;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

/**
 * A plan whose reduce stream is given shared data: every reduce task hands the target component a
 * one-record channel, under the given name, holding the bytes of the stream.
 */
public interface ReducerSharedData {

	Tuple2<String, InputStream> getReducerSharedData();

	ComponentId getReducerTargetComponent();
}
