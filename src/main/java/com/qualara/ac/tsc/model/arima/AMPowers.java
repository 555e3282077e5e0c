package com.qualara.ac.tsc.model.arima;

import com.qualara.ac.acbase.annotation.FromCppClass;

/**
 * An ascending list of lag powers of a lag polynomial.
 */
@FromCppClass("AMPowers")
public class AMPowers {
	private int[] fPowers = new int[0];

	public AMPowers() {
	}

	/**
	 * Sets the powers to 1, 2, ..., maxPower.
	 */
	public void Reset(int maxPower) {
		fPowers = new int[maxPower];
		for (int i = 0; i < maxPower; i++) {
			fPowers[i] = i + 1;
		}
	}

	public int PowerCount() {
		return fPowers.length;
	}

	public int[] PowerList() {
		return fPowers;
	}
}
