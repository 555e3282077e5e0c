/*
 * Holds a dense matrix of doubles as one flat array in row-major order, so element (row, col) is
 * at row*NCols+col; in a 2x3 matrix, (1,0) is index 3. assign and clone copy the elements, whereas
 * toArray and the package-visible fVec field give direct access to the same storage.
 */
package com.qualara.ac.tsc.model;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.acbase.collections.ArrayUtils;

@FromCppClass("DGenMat")
public class DGenMat implements Cloneable {
    private int fNRows               ;// Number of rows
    private int fNCols               ;// Number of columns
    double[] fVec    ;// Elements, stored row by row
    
	public DGenMat() {
		this(0,0);
	}

	public DGenMat(int nr, int nc) {
		this(nr,nc,0.0);
	}
	
	public DGenMat(int nr, int nc, double init){
		fNRows = nr;
		fNCols = nc;
		fVec = ArrayUtils.newArray(init, nr*nc);
	}
	
	// Assignment
	public DGenMat assign(DGenMat rhs){
        if( this != rhs )
        { 
            fNRows = rhs.fNRows;
            fNCols = rhs.fNCols;
            if(fVec.length != rhs.fVec.length){
            	fVec = rhs.fVec.clone();        		
            }else{
                System.arraycopy( rhs.fVec, 0, fVec, 0, fVec.length );            	
            }
        }
        return this;
	}
	
	public int NRows(){
		return fNRows;
	}
	public int NCols(){
		return fNCols;
	}
	public void Resize(int nr, int nc){
		fNRows = nr;
		fNCols = nc;
		// Allocates new storage, so the previous contents are discarded and every element restarts
		// at 0.0.
		fVec = new double[nr * nc];
	}
	
	public double get(int row, int col){
		return fVec[row * fNCols + col];
	}
	
	/**
	 * Only the flat index is bounds-checked, by the array itself, so a column at or past NCols
	 * writes into the next row.
	 */
	public void set(int row, int col, double value){
		fVec[row * fNCols + col] = value;
	}
	
	public double[] toArray(){
		return fVec;
	}
	
	@Override
	public DGenMat clone() {
		try {
			DGenMat result = (DGenMat) super.clone();
			if (fVec != null) {
				result.fVec = fVec.clone();
			}
			return result;
		} catch (CloneNotSupportedException ex) {
			return null; // never happen
		}
	}
}
