/*
 * Runs time-series scoring locally by forwarding the framework calls init, setInputContainers and
 * setInputData unchanged to a DirectorLocalRunner built around a ScoreDirector. getRecordChannels
 * exposes only the runner's last record channel, wrapped as a one-item traversable. cancel records
 * the request in a CancelInfo flag, and release does nothing.
 */
package com.qualara.ac.tsc.score.component;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.tsc.score.settings.TSScoreSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;

public class ScoreComponent implements AnalyticComponent,RecordProducer {
	
    private DirectorLocalRunner localRunner = null;

    private CancelInfo cancelInfo = null;

    public ScoreComponent() {
        // Each component instance creates its own runner, ScoreDirector and cancel flag, so
        // instances share no scoring state.
        this.localRunner = new DirectorLocalRunner(new ScoreDirector());
        this.cancelInfo = new CancelInfo();
    }

    @Override
    public void cancel() {
        cancelInfo.setCancel();
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // The last channel is fetched from the runner at call time, after the forwarded input
        // calls have run.
        return AFUtils.toTraversable(localRunner.getLastRecordChannel());
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return (new ACComponentDescriptor("tsc",
                "score_",
                "score local component of time series engine",
                TSScoreSupportedParameters.getSupportedParameters()));
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        localRunner.init(context, parameters);
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        localRunner.setInputContainers(inputContainers);
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        localRunner.setInputData(inputData);

    }

    @Override
    public void release() {
    }
}
