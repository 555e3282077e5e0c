package com.qualara.ac.acbase.parameter;

import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.Collections;

/**
 * A copy of a component's parameters that the component may change (set and remove parameters)
 * without touching the parameters it was given.
 */
public class MutableParameters extends Parameters {

  public MutableParameters() {
  }

  public MutableParameters(Iterable<? extends Parameter> params) {
    super(params == null ? Collections.<Parameter>emptyList() : params);
  }
}
