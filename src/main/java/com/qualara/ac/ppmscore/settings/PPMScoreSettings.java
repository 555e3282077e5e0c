package com.qualara.ac.ppmscore.settings;

import com.qualara.ac.stpscore.parameters.STPScoreSettings;

/**
 * The scoring options of the PPM score engine: those of the spatio-temporal score engine, whose
 * sort keys are the model's location fields and its time field.
 */
public class PPMScoreSettings extends STPScoreSettings {
}
