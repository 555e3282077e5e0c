package com.qualara.ac.tsc.model;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.acmath.util.Complex;

import java.util.List;

@FromCppClass("CDEFft")
public class CDEFft{
	private int               fNPoints  ;// Number of points
	/**
	 * The roots are rebuilt only when the point count changes, so repeated transforms of the same
	 * length reuse them.
	 */
	private CMathVec          fRootsOfOne ;// Roots of unity of order fNPoints

	public CDEFft() {
		this(0);
	}
	
	public CDEFft(int nPoints) {
		fNPoints = 0 ;
		fRootsOfOne = new CMathVec();
		SetNPoints(nPoints);
	}

	public void SetNPoints(int nPoints){
		if(fNPoints != nPoints){
			fNPoints = nPoints;
			fRootsOfOne.Resize(fNPoints);
			fRootsOfOne.RootsOfOne();
		}
	}
	public int GetNPoints(){
		return fNPoints;
	}
	//Fourier transform, computed on the conjugated input; the input is left unchanged
	public void FourierTrans(CMathVec inVec, CMathVec outVec){
		// The transform length always follows the input size; outVec is resized to match it.
		if(fNPoints != inVec.Size()){
			SetNPoints(inVec.Size());
		}
		if(fNPoints != outVec.Size()){
			outVec.Resize(fNPoints);
		}
		// Works on a copy so the caller's input stays intact. Conjugating both before and after
		// the forward recursion gives the opposite exponent sign from InvFourier.
		CMathVec tempVec = inVec.clone();
		tempVec.Conj();
		List<Complex> pIn = tempVec.get();
		List<Complex> pOut = outVec.get();
		List<Complex> pRoots = fRootsOfOne.get();
		CooleyFFT(pIn, fNPoints, fNPoints, pRoots, pOut);
		outVec.Conj();
	}
	//Inverse Fourier transform; the input vector is used as work space
	public void InvFourier(CMathVec inVec, CMathVec outVec){
		if(fNPoints != inVec.Size()){
			SetNPoints(inVec.Size());
		}
		if(fNPoints != outVec.Size()){
			outVec.Resize(fNPoints);
		}
		// No copy here: CooleyFFT uses its input as scratch space, so inVec is overwritten.
		CMathVec tempVec = inVec;
		List<Complex> pIn = tempVec.get();
		List<Complex> pOut = outVec.get();
		List<Complex> pRoots = fRootsOfOne.get();
		CooleyFFT(pIn, fNPoints, fNPoints, pRoots, pOut);
	}
	
	// SmallestDivisor
	// Internally used (in FFT computations) function to calculate smallest
	// divisor of a data set dimension nPoints.
	// Arguments
	//  intNumber -  feed the function with the value of the data set
	//              dimension (# data points).
	// Return Value
	//     The smallest divisor, or 1 for numbers below 2.
	int
	SmallestDivisor(int intNumber)
	{
		int  factor ;

		if(intNumber < 2)
		{
			return 1 ;
		}

		// Trial division from 2 upward; stops at intNumber itself when intNumber is prime.
		// Example: 12 gives 2, 7 gives 7.
		for(factor=2;(factor<intNumber) && (intNumber%factor != 0); factor++) {}
		return factor ;
	}
	
	// Transform starting at index 0 of both arrays
	private void CooleyFFT(List<Complex> inArray, int dataSetSize, int nPoints, List<Complex> rootsOfOne, List<Complex> outArray)
	{
		CooleyFFT(inArray, dataSetSize, nPoints, rootsOfOne, outArray, 0,0);
	}
	// - CooleyFFT
	// Internally used function implementing the complex Fourier Transform
	// Arguments
	//  inArray       - The input Array.
	//
	//  dataSetSize   - dimension of the whole data set. It keeps its
	//                 value during the recursive calls.
	//
	//  nPoints       - number of data points in the sub array currently
	//                 transformed; it gets smaller in the recursive calls.
	//
	//  rootsOfOne    - The precomputed roots of one.
	//
	//  outArray      - the transformed Array. Also used for storing intermediate
	//                 arrays used during the transform.
	//
	//  inStart, outStart - first index of the sub array in inArray / outArray.
	// Return Value
	//     None.
	private void
	CooleyFFT(List<Complex> inArray, int dataSetSize, int nPoints, List<Complex> rootsOfOne, List<Complex> outArray, int inStart, int outStart)
	{

	  int factor1 = SmallestDivisor( nPoints ) ;
	  int factor2 = nPoints/factor1 ;
	  // Splits the data only when nPoints is composite. A prime length goes straight to the direct
	  // O(n^2) summation in SumUp.
	  if(factor1<nPoints){
		  DivideArray(inArray, dataSetSize, factor1, factor2, rootsOfOne, outArray, inStart, outStart) ;
	  }
	  // After DivideArray the transformed sub-blocks are back in inArray, so SumUp reads from
	  // there.
	  SumUp(inArray, dataSetSize, factor2, nPoints, rootsOfOne, outArray, inStart, outStart) ;
	}
	
	// Division starting at index 0 of both arrays
	void DivideArray(List<Complex> inArray, int dataSetSize, int factor1, int factor2, List<Complex> rootsOfOne,
		    List<Complex> outArray)
	{
		DivideArray(inArray, dataSetSize, factor1, factor2, rootsOfOne, outArray, 0,0);
	}
	// - DivideArray
	// Internally used function which divides a data set into factor1
	//   parts, each with factor2 elements, and transforms every part.
	// Arguments
	//   inArray       is the input Array.
	//
	//   dataSetSize   dimension of the whole data set (see CooleyFFT).
	//
	//   factor1       The number of parts into which the data is divided.
	//
	//   factor2       The dimension (number of elements) of each part.
	//
	//   rootsOfOne    - The precomputed roots of one (same as in CooleyFFT).
	//
	//   outArray      - work space; the transformed parts end up in inArray.
	//
	//   inStart, outStart - first index of the sub array in inArray / outArray.
	// Return Value
	//     None.
	void
	DivideArray(List<Complex> inArray, int dataSetSize, int factor1, int factor2, List<Complex> rootsOfOne,
	                         List<Complex> outArray, int inStart, int outStart)
	{
		int outPoint = outStart;
	    for(int part = 0; part < factor1; part++) {
	    	// Decimation: part k collects elements k, k+factor1, k+2*factor1... Example:
	    	// nPoints=6, factor1=2 gives parts {0,2,4} and {1,3,5}.
	    	int inPoint = part + inStart; 
	        for(int prtPoint = 0; prtPoint < factor2; prtPoint++) {
	        	outArray.get(outPoint).assign(inArray.get(inPoint));
	            inPoint += factor1;
	            outPoint++;
	        }
	    }
	    //transform every part, swapping the roles of in and out arrays
		int inPoint = inStart;
		outPoint = outStart;
	    for(int part = 0; part < factor1; part++) {
	        // The in and out roles are swapped, so each part's result is written back into inArray
	        // at the same offset.
	        CooleyFFT(outArray, dataSetSize, factor2, rootsOfOne, inArray, inPoint, outPoint);  // recursive
	        outPoint += factor2;
	        inPoint += factor2;
	    }
	}
	
	// Summation starting at index 0 of both arrays
	void SumUp(List<Complex> inArray, int dataSetSize, int factor2, int nPoints, List<Complex> rootsOfOne, List<Complex> outArray)
	{
		SumUp(inArray, dataSetSize, factor2, nPoints, rootsOfOne, outArray, 0, 0);
	}
	// - SumUp
	// Function which performs the actual Fourier Transform calculations.
	// Arguments
	//   inArray       is the input Array.
	//
	//   dataSetSize   dimension of the whole data set (see CooleyFFT).
	//
	//   factor2       The number of elements of each transformed part.
	//
	//   nPoints       The number of data points of the sub array.
	//
	//   rootsOfOne    - The precomputed roots of one (same as in CooleyFFT).
	//
	//   outArray      - the transformed Array.
	//
	//   inStart, outStart - first index of the sub array in inArray / outArray.
	// Return Value
	//     None.
	void
	SumUp(List<Complex> inArray, int dataSetSize, int factor2, int nPoints, List<Complex> rootsOfOne,
	                           List<Complex> outArray, int inStart, int outStart)
	{
		// Stride into the full root table, so a sub-transform of length nPoints uses roots of
		// order nPoints. Example: dataSetSize=12, nPoints=3 gives step 4.
		int nParts = dataSetSize/nPoints ;

	  for(int pnt2=0; pnt2<factor2; pnt2++)
	  {
	    for(int outPoint=pnt2+outStart; outPoint<outStart+nPoints; outPoint += factor2)
	    {
	      outArray.get(outPoint).assign(inArray.get(pnt2+inStart));

	      int pIncr = (outPoint-outStart) * nParts ;
	      int pIndex = pIncr ;
	      for(int inPoint=pnt2+factor2+inStart; inPoint<inStart+nPoints; inPoint += factor2)
	      {
	    	  // The modulo wraps the growing exponent back into the root table instead of indexing
	    	  // past its end.
	    	  outArray.get(outPoint).add(Complex.mul(inArray.get(inPoint), rootsOfOne.get(pIndex % dataSetSize)));

	        pIndex += pIncr ;
	      }
	    }
	  }

	}

}
