package com.qualara.ac.acmetadata;

/**
 * Role of a variable in an analysis.
 */
public enum VariableRole {
  Input,
  Target,
  Both,
  None
}
