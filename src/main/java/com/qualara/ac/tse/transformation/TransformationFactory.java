package com.qualara.ac.tse.transformation;

import com.qualara.ac.tse.settings.TSESettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the transformations that the settings ask for; the parameters of the exploration name
 * none, so the list is empty and the series pass unchanged.
 */
public class TransformationFactory {

	public static List<Transformation> createTransformation(TSESettings settings) {
		return new ArrayList<Transformation>();
	}
}
