package com.qualara.ac.acbase;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;

public class ACDirectorDescriptor implements DirectorDescriptor {

  private String moduleID;
  private String directorID;
  private String description;
  /**
   * Kept by reference from the constructor and returned as is by getSupportedParameters.
   */
  private Parameters parameters;

  public ACDirectorDescriptor(String moduleID, String directorID,
      String description, Parameters parameters) {
    this.moduleID = moduleID;
    this.directorID = directorID;
    this.description = description;
    this.parameters = parameters;
  }

  @Override
  public String getCopyright() {
    return ACConstants.COPYRIGHT;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public Parameters getSupportedParameters() {
    return parameters;
  }

  @Override
  public String getVendor() {
    return ACConstants.VENDOR;
  }

  @Override
  public String getVersion() {
    return ACConstants.VERSION;
  }

  @Override
  public String getDirectorId() {
    return directorID;
  }

  @Override
  public String getModuleId() {
    return moduleID;
  }

}
