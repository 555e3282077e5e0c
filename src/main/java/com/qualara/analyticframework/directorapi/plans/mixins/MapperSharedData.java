package com.qualara.analyticframework.directorapi.plans.mixins;

import com.qualara.analyticframework.api.ComponentId;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

/**
 * A plan whose map stream is given shared data: every map task hands the target component a
 * one-record channel, under the given name, holding the bytes of the stream.
 */
public interface MapperSharedData {

	Tuple2<String, InputStream> getMapperSharedData();

	ComponentId getMapperTargetComponent();
}
