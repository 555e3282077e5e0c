package com.qualara.ac.acmetadata.score;

/**
 * Kinds of values a model gives when it scores a record.
 */
public enum ScoreResultType {
  PredictedValue,
  Confidence,
  Probability,
  StandardError,
  Propensity,
  EntityId,
  LowerBound,
  UpperBound,
  transformedValue
}
