package com.qualara.ac.km.settings;

import com.qualara.ac.aclifetime.dp.settings.DPSettings;

/**
 * The settings of the Kaplan-Meier engine: the fields and treatments of the data preparation.
 */
public class Settings extends DPSettings {
}
