package com.qualara.ac.tsc;

import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.tsc.settings.ExpertSettings;
import com.qualara.ac.tsc.settings.ParameterParser;
import com.qualara.ac.tsc.settings.Settings;
import com.qualara.ac.tsc.settings.SupportedParameters;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;

/**
 * The Expert Modeler: for each target the mappers build the candidate models of the model types
 * allowed and keep the best by the selection criterion; the director exports them as the
 * exponential smoothing director does.
 */
public class ExpertDirector extends ESDirector {

	@Override
	public DirectorDescriptor getDescriptor() {
		return new ACDirectorDescriptor("tsc", "expert",
				"director component of expert component of time series engine",
				SupportedParameters.getExpertSupportedParameters());
	}

	@Override
	protected Settings parseSettings(ParameterParser parser, MutableParameters parameters, ACMessageService messageService) {
		ExpertSettings expertSettings = new ExpertSettings();
		expertSettings.setMessageService(messageService);
		parser.parseExpert(expertSettings, parameters);
		return expertSettings;
	}

	@Override
	protected String getOutputContainerChannelName() {
		return "TSC_Expert_OutputContainerChannel";
	}
}
