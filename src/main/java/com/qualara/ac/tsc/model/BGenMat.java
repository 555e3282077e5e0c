/*
 * Holds a dense boolean matrix as one flat array in row-major order, so element (row, col) is at
 * row*NCols+col; in a 3x4 matrix, (1,2) is index 6. assign and clone copy the elements into
 * separate storage, whereas toArray hands out the backing array itself, so writes through it
 * change the matrix.
 */
package com.qualara.ac.tsc.model;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.acbase.collections.ArrayUtils;

@FromCppClass("BGenMat")
public class BGenMat implements Cloneable {
    private int fNRows               ;// Number of rows
    private int fNCols               ;// Number of columns
    private boolean[] fVec    ;// Elements, stored row by row
    
	public BGenMat() {
		this(0,0,false);
	}

	public BGenMat(int nr, int nc) {
		this(nr,nc,false);
	}
	
	public BGenMat(int nr, int nc, boolean init){
		fNRows = nr;
		fNCols = nc;
		fVec = ArrayUtils.newArray(init, nr*nc);
	}
	
	// Assignment
	public BGenMat assign(BGenMat rhs){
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
		// Allocates new storage, so the previous contents are lost and every element becomes
		// false.
		fVec = new boolean[nr * nc];
	}
	
	public boolean get(int row, int col){
		return fVec[row * fNCols + col];
	}
	
	public void set(int row, int col, boolean value){
		fVec[row * fNCols + col] = value;
	}
	
	public boolean[] toArray(){
		return fVec;
	}
	
	@Override
	public BGenMat clone() {
		try {
			BGenMat result = (BGenMat) super.clone();
			if (fVec != null) {
				result.fVec = fVec.clone();
			}
			return result;
		} catch (CloneNotSupportedException ex) {
			return null; // never happen
		}
	}
}
