package com.qualara.analyticframework.directorapi.plans.mixins;

import com.qualara.utilities.functional.Tuple2;

import java.util.Set;

/**
 * A plan whose map output is grouped and ordered by fields: the records of a group have equal
 * values in the sorting fields, groups come in the order of those fields, and the records of a
 * group in the order of the secondary sorting fields.
 */
public interface SortSpec {

	enum Direction {
		ASC, DESC
	}

	Set<Tuple2<String, Direction>> getSortingFields();

	Set<Tuple2<String, Direction>> getSecondarySortingFields();
}
