package com.qualara.ac.sampling.psm;

/**
 * Constants of the sampling container format.
 */
public final class SamplingConstants {

	/** Marker byte written before each record of the VDS and HDS entries */
	public static final int RECORD_START = 0x01;

	private SamplingConstants() {
	}
}
