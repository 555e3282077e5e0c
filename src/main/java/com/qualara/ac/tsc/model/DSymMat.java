/*
 * Stores a symmetric matrix as its packed lower triangle: row r holds r+1 entries starting at
 * r(r+1)/2. get and set swap the indices so that row >= col, which makes (i,j) and (j,i) the same
 * slot. Solve factors a copy of the packed elements by Cholesky and overwrites the right-hand side
 * with the solution. readObject and writeObject exchange the dimension and then the packed array,
 * in the same order.
 */
package com.qualara.ac.tsc.model;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.acbase.collections.Assignable;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

//symmetric matrix
@FromCppClass("DSymMat")
public class DSymMat implements Cloneable, ACSerializable, Assignable<DSymMat>{
    private int fNRows ;// Dimension
    private double[] fVec ;// Elements in packed form

	public DSymMat() {
		this(0);
	}
	public DSymMat(int nr){
		this(nr, 0.0);
	}
	public DSymMat(int nr, double init){
		this(nr,nr,init);
	}
	public DSymMat(int nr, int nc, double init){
		fNRows = nr;
		// The column count is not used, because the size depends on nr alone; nr=3 gives 6 packed
		// elements.
		fVec = ArrayUtils.newArray(nr*(nr+1)/2, init);
	}
	// Assignment
	public DSymMat assign(DSymMat rhs){
        // A null rhs, or assigning the matrix to itself, leaves this matrix unchanged.
        if( this != rhs && rhs != null)
        { 
            fNRows = rhs.fNRows;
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
	
	public void Resize(int nr){
		Resize(nr,0);
	}
	public void Resize(int nr, int nc){
		fNRows = nr;
		fVec = ArrayUtils.resize(fVec, nr*(nr+1)/2);
	}
	//fillin the elements from array
	public void Reset(double[] elements){
		// Recovers the dimension from the packed length L = nr(nr+1)/2 as (sqrt(8L+1)-1)/2; L=6
		// gives (7-1)/2 = 3. elements must hold at least the resized packed length.
		int nr = (((int)Math.sqrt(elements.length*8+1))-1)/2;
		Resize(nr);
		for(int i=0;i<fVec.length;i++){
			fVec[i] = elements[i];
		}
	}
	
	public void set(int row, int col, double value){
		if(row<col){
			int temp = row;
			row = col;
			col = temp;
		}
		// Example: (1,3) is swapped to (3,1) and stored at 3*4/2+1 = 7.
		fVec[row*(row+1)/2 + col] = value;
	}
	public double get(int row, int col){
		if(row<col){
			int temp = row;
			row = col;
			col = temp;
		}
		return fVec[row*(row+1)/2 + col];
	}
	public double[] getRow(int iRow){
	  double[] result = null;
	  // A row outside 0..NRows-1 makes the method return null.
	  boolean valid = iRow>=0 && iRow<fNRows;
	  if(valid){
	    result = new double[fNRows];
	    int iElm = iRow*(iRow+1)/2;
	    for(int i=0;i<iRow;i++)
	      result[i] = fVec[iElm++];
	    // Entries on and right of the diagonal are read down column iRow: element (i,iRow) is at
	    // i(i+1)/2+iRow, which equals this start when i=iRow, and each step to row i+1 adds i+1.
	    iElm = (iRow+1)*(iRow+2)/2 - 1 ;
	    for(int i=iRow;i<fNRows;i++){
	      result[i] = fVec[iElm];
	      iElm += i+1;
	    }
	  }
	  return result;
	}
	
	public double[] toArray(){
		return fVec;
	}
	
	//Solve linear system Ax = b.
	//A must be a positive definite matrix, stored
	//as defined by the class DSymMat. b is an array of
	//the same dimension as A.
	//The array b will be overwritten with the solution x.
	public int Solve(double[] rhs){
		int retCode = 0;
		// The factorisation works on a copy so the stored matrix stays intact; if DChol fails, its
		// code is returned before rhs is touched.
		double[] lhs = (double[])fVec.clone();
    
	    double[] pLhs = lhs;
	    double[] pRhs = rhs;
	    double tol = 1e-08;
	    
	    retCode = LaMath.DChol (pLhs, tol, fNRows);
	    if (retCode != 0)
	      return retCode;
	    retCode = LaMath.DLtrSolve (pLhs, pRhs, fNRows);
	    if (retCode != 0)
	      return retCode;
	    retCode = LaMath.DUtrSolve (pLhs, pRhs, fNRows);

	    return retCode;
	}
	
	@Override
	public DSymMat clone() {
		try {
			DSymMat result = (DSymMat) super.clone();
			if (fVec != null) {
				result.fVec = fVec.clone();
			}
			return result;
		} catch (CloneNotSupportedException ex) {
			return null; // never happen
		}
	}
	
	@Override
	public String toString() {
		return "DSymMat [fNRows=" + fNRows + ", fVec=" + Arrays.toString(fVec) + "]";
	}
	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		fNRows = dataInput.readInt();
		fVec = ACSerializationUtils.readDoubleArray(dataInput);
		return this;
	}
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(fNRows);
		ACSerializationUtils.writeDoubleArray(fVec, dataOutput);
	}
}
