/*
 * Prepares a director for a piece of work. Depending on what the director consumes, it first
 * injects the work's input data model and input containers. It then validates the work's
 * parameters against the descriptor's supported parameters and handles any validation messages.
 * Last, it calls init with the validated parameters and a DirectorContext whose services are built
 * fresh on each getter call. Message delivery in both validation and the context goes through the
 * work's execution listener, and only when that listener is a MessageListener.
 */
package com.qualara.analyticframework.directorrunner;

import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.Message;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.analyticframework.api.ParamsValidator;
import com.qualara.analyticframework.api.ParamsValidatorService;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.StreamExecutorService;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.container.zip.ZipWriteContainer;
import com.qualara.analyticframework.api.listeners.ExecutionListener;
import com.qualara.analyticframework.api.listeners.MessageListener;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.temp.TempFileService;
import com.qualara.analyticframework.api.temp.file.LocalTempFileManager;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.strings.StringUtils;

import java.util.Collection;
import java.util.Iterator;

public class Initializer {
    public static void initialize(final DirectorWork it) {
        ExecutionDirector dir = it.getDirector();

        // A director implementing both consumer interfaces receives both the data model and the
        // containers.
        if(dir instanceof DataModelConsumer) {
            DataModel dm = it.getInputDataModel();
            ((DataModelConsumer) dir).setDataModel(dm);
        }

        if (dir instanceof ContainerConsumerDirector) {
            ContainerConsumerDirector cc = (ContainerConsumerDirector) dir;
            cc.setContainers(it.getInputContainerChannel());
        }

        ParamsValidator validator = ParamsValidatorService.get().getValidator();
        final DirectorDescriptor desc = dir.getDescriptor();

        // Validation is keyed by module and director id joined by a colon, e.g. module m and
        // director d give m:d.
        String entityId = desc.getModuleId() + ":" + desc.getDirectorId();

        final ParamsValidator.ValidationResult result = validator.validateParams(entityId, it.getParameters(), desc.getSupportedParameters());
        final ExecutionListener messageListener = it.getExecutionListener();
        Collection<Message> messages = result.getMessages();
        // When the config value equals true, ignoring case, only the first validation message is
        // raised, as a LocException, and init never runs. Otherwise every message is forwarded
        // when the listener is a MessageListener, and dropped for any other or null listener.
        if ("true".equalsIgnoreCase(Config.getString("af.warn.messages.as.errors"))) {
            Iterator iterator = messages.iterator();
            if(iterator.hasNext()){
                Message msg = (Message) iterator.next();
                throw new LocException(msg.getLocMsg());
            }
        } else if (messageListener instanceof MessageListener) {
                for (Message msg : messages) {
                    ((MessageListener) messageListener).onMessage(dir.getDescriptor().getModuleId(), dir.getDescriptor().getDirectorId(), msg);
                }
        }

        // init receives the validator's parameters, not the raw ones from the work.
        Parameters params = result.getParameters();
        dir.init(params, new DirectorContext() {
            @Override
            public ContainerService getContainerService() {

                return new ContainerService() {
                    @Override
                    public WritableContainer buildContainer(String name, MetaData metaData) {
                        // Each buildContainer call makes a new zip container at its own generated
                        // GUID path under /tmp, so repeated names do not share storage.
                        Path containerPath = new Path("/tmp").appendPart(StringUtils.generateGUID());
                        return new ZipWriteContainer(name, containerPath.asString(), metaData);

                    }
                };
            }

            @Override
            public MessageService getMessageService() {
                // With no listener the director gets a null MessageService; with a listener that
                // is not a MessageListener, sent messages are ignored.
                if(messageListener != null){
                    return new MessageService() {
                        @Override
                        public void sendMessage(Message msg) {
                            if(messageListener instanceof MessageListener) {
                                ((MessageListener) messageListener).onMessage(dir.getDescriptor().getModuleId(),
                                                dir.getDescriptor().getDirectorId(), msg);
                            }
                        }
                    };
                }
                return null;
            }

            @Override
            public ApplicationInfo getApplicationInfo() {
                return new AFApplicationInfo();
            }

            @Override
            public TempFileService getTempFileService() {
                Path tempFilesPath = new Path("/tmp");
                // A new LocalTempFileManager rooted at /tmp is made per call, and the service it
                // returns is scoped by module and director id.
                TempFileService service = new LocalTempFileManager(tempFilesPath.asString()).getTempFileService(desc.getModuleId(),
                                desc.getDirectorId());
                return service;
            }

            @Override
            public String resolvePath(String path) {
                Path p = new Path(path);
                // Paths are resolved against this work's context path, which already carries
                // iteration and delegate parts, so each iteration resolves to its own location.
                return it.getContextPath().concat(p).asString();
            }

            @Override
            public StreamExecutorService getStreamExecutorService() {
                return new StreamExecutorService() {
                    @Override
                    public StreamExecutor build(ExecutionStream execution) {
                        // Each build makes a new executor with its own RunExecutionContext and
                        // AfExecutionConfig.
                        return StreamExecutor.newExecutor(execution, new RunExecutionContext(),
                                        new AfExecutionConfig());
                    }
                };
            }
        });
    }
}
