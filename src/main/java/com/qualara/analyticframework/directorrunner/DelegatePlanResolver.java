package com.qualara.analyticframework.directorrunner;

import com.qualara.analyticframework.api.DirectorProvider;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.DelegateExecutionPlan;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
import com.qualara.utilities.functional.Function1;

import org.apache.log4j.Logger;

/**
 * Responsible for resolving delegate plan to new execution iteration.
 */
public class DelegatePlanResolver {

    private final static Logger log = Logger.getLogger(DelegatePlanResolver.class);

    private DirectorProvider provider;

    /**
     * Constructs a DelegatePlanResolver.
     * @param provider A director provider
     */
    public DelegatePlanResolver(DirectorProvider provider) {
        this.provider = provider;
    }

    /**
     * Given a director to run and delegate plan build new execution iteration that will run
     * different director once initialized.
     * The input data model and data of the current work are passed on to the delegated director.
     *
     * @param it context of execution
     * @param dp delegate plan
     * @return a new DirectorWork for the delegated task, or null if the director is unknown.
     */
    public DirectorWork resolveDelegate(final DirectorWork it, DelegateExecutionPlan dp) {
        final String moduleId = dp.getModuleId();
        final String directorId = dp.getDirectorId();
        final ContainerChannel inputContainers = dp.getInputContainers();
        final Parameters parameters = dp.getParameters();

        // The pair of ids identifies the director; a null lookup result makes this method return
        // null, and callers get no exception.
        ExecutionDirector director = provider.getDirector(moduleId, directorId);

        DirectorWork iter = null;
        if (director != null) {
            iter = new DirectorWork.Builder()
                    .setDirector(director)
                    .setInputDataModel(it.getInputDataModel())
                    .setInputContainers(inputContainers)
                    .setData(it.getData())
                    .setParameters(parameters)
                    .setExecutionListener(it.getExecutionListener())
                    .setContextPath(it.getContextPath().appendPart(moduleId + "_" + directorId)).build();

            // Copied to a final local so the anonymous initializer below can capture it.
            final DirectorWork constIter = iter;
            // Initialization is deferred to the work itself; the function is handed the director
            // but initializes through the whole work, which carries data model, containers and
            // parameters.
            constIter.initialize(new Function1<ExecutionDirector, Boolean>() {
                @Override
                public Boolean apply(ExecutionDirector arg) {
                    Initializer.initialize(constIter);
                    return true;
                }
            });
        } else {
            // Only logged; the null result flows on to the caller.
            log.warn("Unknown director: " + moduleId + ":" + directorId);
        }
        return iter;
    }
}
