/*
 * Lists the activation function names a neural network layer can declare, and turns a name string
 * back into its constant.
 */
package com.qualara.ac.acpmml.model.neuralnetwork;

public enum NnActivationFunction {
    unknow,
    threshold,
    logistic,
    tanh,
    identity,
    exponential,
    reciprocal,
    square,
    Gauss,
    sine,
    cosine,
    Elliott,
    arctan,
    radialBasis,
	sigmoid,
	Softmax,
	NormalizedRadialBasis;
	
	public static NnActivationFunction fromString(String strVal){
		for(NnActivationFunction method : NnActivationFunction.values()){
			// The match is exact and case-sensitive, so "Logistic" falls to unknow; a null strVal
			// throws NullPointerException.
			if(0 == strVal.compareTo(method.name())){
				return method;
				
			}
		}
		
		//otherwise return the default value
		return unknow;
	}

}
