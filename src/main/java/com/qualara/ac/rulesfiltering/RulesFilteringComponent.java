/*
 * Filters the association rules of a PMML model read from an input container and publishes the
 * result as output containers. The host is expected to call init first, which builds the settings.
 * setInputContainers then finds the PMML entry, loads the model, runs RulesFilter and marks the
 * state Finished. Afterwards, getContainerChannel writes a PMML export of associationModel and,
 * when new StatXML is enabled, a StatXML export into outputContainers, then iterates them. The
 * state field links these steps: containers are returned only in the Finished state.
 */
package com.qualara.ac.rulesfiltering;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.associationmodel.AssociationModel;
import com.qualara.ac.acpmml.util.ModelFactory;
import com.qualara.ac.rulesfiltering.base.RulesFilter;
import com.qualara.ac.rulesfiltering.base.RulesFilteringMessageService;
import com.qualara.ac.rulesfiltering.i18n.Messages;
import com.qualara.ac.rulesfiltering.output.MiniStatXMLStatistics;
import com.qualara.ac.rulesfiltering.output.PMMLExporter;
import com.qualara.ac.rulesfiltering.output.StatXMLExporter;
import com.qualara.ac.rulesfiltering.settings.RulesFilteringSettings;
import com.qualara.ac.rulesfiltering.settings.RulesFilteringSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 
 * Analytic component of Rules Filtering
 * 
 */
public class RulesFilteringComponent implements AnalyticComponent, ContainerProducer {
  private static final Logger log = Logger.getLogger(RulesFilteringComponent.class);

  private static final ACComponentDescriptor DESCRIPTOR = new ACComponentDescriptor("rulesfiltering", "rulesfiltering", "rules filtering for standard PMML models",
      RulesFilteringSupportedParameters.getSupportedParameters());

  private ComponentContext context = null;
  private Parameters parameters;

  /**
   * Moves to Initialized when a model loads and to Finished after filtering; cancel sets Canceled.
   */
  private ACConstants.State state = ACConstants.State.Loaded;

  // PMML Model
  private AssociationModel associationModel = null;

  /**
   * Filled by the exporters inside getContainerChannel and read by its container iterator.
   */
  private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();

  private RulesFilter rulesFilter;

  private RulesFilteringSettings settings;

  /**
   * Default constructor
   */
  public RulesFilteringComponent() {
    if (log.isDebugEnabled()) {
      log.debug("rulesfiltering loaded.");
    }
    state = ACConstants.State.Loaded;
  }

  @Override
  public void cancel() {
    if (log.isDebugEnabled()) {
      log.debug("rulesfiltering canceled.");
    }

    state = ACConstants.State.Canceled;
  }

  @Override
  public ContainerChannel getContainerChannel() {

    // One PMML container plus an optional StatXML container; this count is the denominator of the
    // iterator's progress, so with StatXML on, progress is 0.5 after one call to next.
    int totalContainerCount = 1 + (settings.isNewStatXML() ? 1 : 0);

    // Any other state, including Canceled or a model that never loaded, gives null instead of a
    // channel.
    if (state == ACConstants.State.Finished) {

      PMMLExporter.writePMML2Container(associationModel, context.getContainerService(), outputContainers, context.getApplicationInfo());

      if (settings.isNewStatXML()) {
        MiniStatXMLStatistics statistics = rulesFilter.getStatisticForMiniStatXML();
        StatXMLExporter.writeStatXML2Container(statistics, context.getContainerService(), outputContainers, associationModel);
      }

      return new ContainerChannel() {

        @Override
        public String getName() {
          return "RulesFiltersCapabilities";
        }

        @Override
        public ContainerIterator getContainerIterator() {
          return new ContainerIterator() {
            // Walks outputContainers as filled above, and contIterCount counts the containers
            // handed out so far for the progress value.
            private Iterator<ReadableContainer> iter = outputContainers.iterator();
            private int contIterCount = 0;

            @Override
            public boolean hasNext() {
              return iter.hasNext();
            }

            @Override
            public ReadableContainer next() {
              contIterCount++;
              return iter.next();
            }

            @Override
            public float getProgress() {
              return (float) contIterCount / totalContainerCount;
            }

          };
        }
      };
    }

    return null;
  }

  @Override
  public ComponentDescriptor getDescriptor() {
    return DESCRIPTOR;
  }

  @Override
  public void init(ComponentContext context, Parameters parameters) {
    this.context = context;
    // Registers the context's message service in the shared RulesFilteringMessageService instance.
    RulesFilteringMessageService.getIntance().setMessageService(this.context.getMessageService());
    this.parameters = parameters;

    // settings must exist before setInputContainers and getContainerChannel run, because both read
    // it.
    this.settings = new RulesFilteringSettings(this.parameters);
    // log input parameters
    if (log.isDebugEnabled()) {
      log.debug("rulesfiltering input paramters: " + parameters);
    }
  }

  @Override
  public void setInputContainers(TraversableBuilder<ContainerChannel> arg0) {
    if (log.isDebugEnabled()) {
      log.debug("rulesfiltering set input container.");
    }

    try {
      // Only the first container channel is read; with no channel at all, nothing is loaded, no
      // error is raised and the state stays as it was.
      Traversable<ContainerChannel> iter = arg0.build();
      if (iter.hasNext()) {

        ContainerIterator containerIter = iter.next().getContainerIterator();

        ContainerReadEntry entry = null;
        // Stops at the first container that holds a PMML entry under either mime type.
        while ((entry == null) && containerIter.hasNext()) {
          ReadableContainer inputContainer = containerIter.next();
          inputContainer.open();
          try {
            entry = inputContainer.getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType());
            if (entry == null)
              entry = inputContainer.getEntryByMimeType("application/vnd.spss.pmml+xml");

            if (entry != null)
              LoadModelFromPMMLContainer(inputContainer);
          } finally {
            // The container is closed even when loading throws.
            IOUtils.close(inputContainer);
          }

          // Filtering runs only for the container holding the PMML entry.
          if (entry != null) {
            // A filtered model with no rules is reported as EMPTY_RESULT instead of producing
            // output.
            rulesFilter = new RulesFilter(associationModel, settings);
            rulesFilter.filter();
            AssociationModel filteredModel = rulesFilter.getAssociationModel();

            if (0 == filteredModel.getAssociationsRuleList().size()) {
              throw new ACException(Messages.EMPTY_RESULT);
            }

            state = ACConstants.State.Finished;
          }
        }

        // Reached after every container of the channel was scanned without finding a PMML entry.
        if (entry == null) {
          log.error("rulesfiltering: the PMML model is not found.");
          throw new ACException(ACMessages.PMML_NOT_EXISTING);

        }
      }

    } catch (ACException e) {
      // ACExceptions pass through unchanged; any other exception is logged and wrapped as
      // UNKNOWN_ERROR.
      throw e;
    } catch (Exception e) {
      log.error("rulesfiltering " + e.getMessage());
      throw new ACException(e, ACMessages.UNKNOWN_ERROR);
    }
  }

  @Override
  public void setInputData(TraversableBuilder<RecordChannel> arg0) {
    if (log.isDebugEnabled()) {
      log.debug("rulesfiltering set input data.");
    }
  }

  @Override
  public void release() {
    if (log.isDebugEnabled()) {
      log.debug("rulesfiltering released.");
    }
    // Clears context and parameters only; settings, the model and the output containers stay
    // referenced.
    context = null;
    parameters = null;
  }

  /**
   * Load PMML model from container
   * 
   * @param container
   *          Readable container that contains PMML model
   */
  private void LoadModelFromPMMLContainer(ReadableContainer container) {
    // A model is read only when the container has exactly one entry, whatever its key; otherwise
    // nothing is loaded and associationModel keeps its previous value.
    Set<String> keys = container.getEntriesSet();
    if (keys.size() == 1) {
      String key = keys.iterator().next();
      ContainerReadEntry entry = container.getEntry(key);
      InputStream inputStream = entry.getData();

      try {
        // Parse errors and non-association models both end as INVALID_PMML, because the bare
        // Exception thrown for a wrong model type is caught by the same handler.
        ScoreModel model = ModelFactory.createModel(inputStream, null);
        if (model instanceof AssociationModel) {
          associationModel = (AssociationModel) model;
          state = ACConstants.State.Initialized;
        } else
          throw new Exception();
      } catch (Exception e) {
        throw new ACException(Messages.INVALID_PMML);
      }

    }
  }
}
