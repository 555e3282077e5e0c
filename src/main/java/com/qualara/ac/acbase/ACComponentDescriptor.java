package com.qualara.ac.acbase;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

/**
 * {@link ComponentDescriptor} implementation class
 */
public class ACComponentDescriptor implements ComponentDescriptor {

  private String moduleID;
  private String componentID;
  private String description;
  /**
   * Kept by reference from the constructor and returned as is by getSupportedParameters.
   */
  private Parameters parameters;
  
  public ACComponentDescriptor(String moduleID,
      String componentID, String description, Parameters parameters) {
    this.moduleID = moduleID;
    this.componentID = componentID;
    this.description = description;
    this.parameters = parameters;
  }

  @Override
  public String getComponentId() {
    return componentID;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public String getModuleId() {
    return moduleID;
  }

  @Override
  public Parameters getSupportedParameters() {
    return parameters;
  }

  @Override
  public String getVersion() {
    return ACConstants.VERSION;
  }

  @Override
  public String getVendor() {
    return ACConstants.VENDOR;
  }

  @Override
  public String getCopyright() {
    return ACConstants.COPYRIGHT;
  }

}
