package com.qualara.ac.acmath.optimizer.common;

/**
 * Why an iterative optimization stopped: converged by one of its criteria (parameters, objective
 * function, hessian) or stopped by a limit (iterations, step halvings).
 */
public enum ConverCrit {
  PARAMETER,
  OBJECTIVE_FUNCTION,
  HESSIAN,
  MAX_ITERATIONS,
  MAX_STEPHALVING
}
