package com.qualara.ac.generalizedlinear.modelpreparation;

import com.qualara.ac.generalizedlinear.settings.GLESettings;

/**
 * The range of a Tweedie model's target, whose lower and upper limits bound the search of the
 * model's scale.
 */
public class FindLUForTweedie extends ModelPreMRResult {

	public FindLUForTweedie() {
	}

	public FindLUForTweedie(GLESettings settings) {
		super(settings);
	}
}
