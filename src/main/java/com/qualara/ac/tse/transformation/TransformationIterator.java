/*
 * Wraps a traversable of (integer, double array) tuples and, in next, passes each array through
 * the transformation rules built from the settings, in list order, before handing the tuple on;
 * hasNext simply defers to the wrapped traversable.
 */
package com.qualara.ac.tse.transformation;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.tse.settings.TSESettings;
import com.qualara.analyticframework.api.Traversable;

import java.util.List;

/**
 * An iterator that does transformations.
 *
 */
public class TransformationIterator implements Traversable<Tuple2<Integer, double[]>>  {
	
	private Traversable<Tuple2<Integer, double[]>> innerIt;
	private List<Transformation> transformationRules;
	
	public TransformationIterator(Traversable<Tuple2<Integer, double[]>> orgIt, TSESettings settings) {
		innerIt = orgIt;
		transformationRules =TransformationFactory.createTransformation(settings);
	}

	@Override
	public boolean hasNext() {
		return innerIt.hasNext();
	}

	@Override
	public Tuple2<Integer, double[]> next() {
		Tuple2<Integer, double[]> tup = innerIt.next();
		if (transformationRules != null) {
			for (Transformation rule : transformationRules ) {
				// Each rule receives the previous rule's output, and the result is written back
				// into the same tuple object, so the tuple taken from the inner traversable is
				// changed in place.
				tup.second = rule.apply(tup.second);
			}	
		}
		
		return tup;
	}

}
