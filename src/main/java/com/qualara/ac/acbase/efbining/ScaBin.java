package com.qualara.ac.acbase.efbining;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * 
 * A histogram bin with lower and upper boundaries, a running mean and a weight.
 *
 */
public class ScaBin implements ACSerializable, Cloneable {
	private static final long serialVersionUID = -5207178464105622349L;

	double lower;		//the lower boundary of the bin
	double upper;		//the upper boundary of the bin
	double mean;		//the average value of the bin
	double weight;		//the frequency of the bin
	
	public ScaBin(){
		this(0d, 0d);
	}
	public ScaBin(double value, double weight){
		this(value, value, value, weight);
	}
	public ScaBin(double lower, double upper, double mean, double weight){
		this.lower = lower;
		this.upper = upper;
		this.mean = mean;
		this.weight = weight;
	}

	/**
	 * Must match writeObject: four doubles of 8 bytes each, 32 bytes.
	 */
	public static int getByteLength(){
		return 8*4 //4 doubles
				;
	}
	
	/**
	 * Because of using running algorithms, the boundary of bin is not changed.
	 * @param value the input value
	 * @param weight the input weight
	 * @return whether the bin is updated
	 */
	public boolean update(double value, double weight){
		// The range is closed at both ends, so a value equal to lower or upper counts as inside;
		// bounds never move here.
		boolean canUpdate = (value>=lower && value<=upper);
		if(canUpdate){
			this.weight += weight;
			// Incremental weighted mean using the already-increased weight: mean 2, weight 1, then
			// value 5 with weight 2 gives weight 3 and mean 2 + 2*3/3 = 4. A total weight of zero
			// here divides by zero.
			this.mean += (weight * (value-mean) / this.weight);
		}
		return canUpdate;
	}
	/**
	 * merge two bin into one bin
	 * @param other
	 */
	public void merge(ScaBin other){
		if(other.lower<lower){
			lower = other.lower;
		}
		if(other.upper>upper){
			upper = other.upper;
		}
		// Bounds are widened first so the other bin's mean always falls inside and update cannot
		// be rejected.
		this.update(other.getMean(), other.getWeight());
	}
	/**
	 * if the bin contains only one value
	 * @return
	 */
	public boolean containOneValue(){
		// A width up to 1e-14 is treated as a single value, absorbing rounding in the bounds.
		return upper -lower <= 1e-14;
				
	}
	
	public boolean contains(double value){
		return (value>=lower && value<=upper);
	}

	@Override
	protected ScaBin clone(){
		ScaBin bin = null;
		try {
			bin = (ScaBin)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new ACException(e, ACMessages.INTERNAL_ERROR);
		}
		return bin;
	}

	/**
	 * Bounds are kept, so the bin can be refilled over the same range.
	 */
	public void resetWeightMean() {
		weight = 0d;
		mean = 0d;
	}
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeDouble(lower);
		dataOutput.writeDouble(upper);
		dataOutput.writeDouble(mean);
		dataOutput.writeDouble(weight);
	}
	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Reads in the same order writeObject wrote; fills this instance and returns it.
		lower = dataInput.readDouble();
		upper = dataInput.readDouble();
		mean = dataInput.readDouble();
		weight = dataInput.readDouble();
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		// Bit patterns are hashed so the hash agrees with equals, which also compares bit
		// patterns.
		temp = Double.doubleToLongBits(lower);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(mean);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(upper);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(weight);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ScaBin other = (ScaBin) obj;
		// Bit comparison makes NaN equal to NaN and 0.0 differ from -0.0, unlike ==.
		if (Double.doubleToLongBits(lower) != Double.doubleToLongBits(other.lower))
			return false;
		if (Double.doubleToLongBits(mean) != Double.doubleToLongBits(other.mean))
			return false;
		if (Double.doubleToLongBits(upper) != Double.doubleToLongBits(other.upper))
			return false;
		if (Double.doubleToLongBits(weight) != Double.doubleToLongBits(other.weight))
			return false;
		return true;
	}
	@Override
	public String toString() {
		return "ScaBin [lower=" + lower + ", upper=" + upper + ", mean=" + mean
				+ ", weight=" + weight + "]";
	}
	public double getLower() {
		return lower;
	}
	public double getUpper() {
		return upper;
	}
	public double getMean() {
		return mean;
	}
	public double getWeight() {
		return weight;
	}

}
