package com.qualara.ac.tsc.model;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.acmath.util.Complex;

import java.util.ArrayList;
import java.util.List;

/**
 * A vector of complex numbers. get() hands out the elements themselves, so changes to them change
 * the vector.
 */
@FromCppClass("CMathVec")
public class CMathVec implements Cloneable {
	private List<Complex> fVec;

	public CMathVec() {
		this(0);
	}

	public CMathVec(int n) {
		fVec = new ArrayList<Complex>(n);
		Resize(n);
	}

	public int Size() {
		return fVec.size();
	}

	/**
	 * Resizes to n elements; elements added are zero.
	 */
	public void Resize(int n) {
		while (fVec.size() > n) {
			fVec.remove(fVec.size() - 1);
		}
		while (fVec.size() < n) {
			fVec.add(new Complex());
		}
	}

	/**
	 * Sets element k to exp(2*pi*i*k/n), n being the size.
	 */
	public void RootsOfOne() {
		int n = fVec.size();
		for (int k = 0; k < n; k++) {
			double angle = 2.0 * Math.PI * k / n;
			fVec.get(k).assign(new Complex(Math.cos(angle), Math.sin(angle)));
		}
	}

	/**
	 * Replaces every element by its conjugate.
	 */
	public void Conj() {
		for (Complex c : fVec) {
			c.assign(new Complex(c.real(), -c.imag()));
		}
	}

	public List<Complex> get() {
		return fVec;
	}

	public Complex get(int i) {
		return fVec.get(i);
	}

	public void set(int i, Complex value) {
		fVec.get(i).assign(value);
	}

	@Override
	public CMathVec clone() {
		CMathVec result = new CMathVec(0);
		for (Complex c : fVec) {
			result.fVec.add(new Complex(c.real(), c.imag()));
		}
		return result;
	}
}
