package com.qualara.ac.acregres.scalematrix;

import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.matrix.RectMatrix;
import com.qualara.math.statistics.MathFun;

/**
 * Square matrix [I  1·r^T ; 0  D]: the top nTopLeft rows are an identity block followed by one
 * shared row vector r, and the rest is a diagonal block D. Only r and D are stored, each of length
 * nRows - nTopLeft.
 */
public class OrdinalScaleMatrix implements RectMatrix
{
	/**
	 * The total number of rows/columns in the matrix ( the matrix is square )
	 */
	private int nRows = 0;
	
	/**
	 * The number of rows of the top left block, which is an identity block.
	 */
	private int nTopLeft = 0;
	
	/**
	 * The entries in columns nTopLeft and above, shared by each of the first nTopLeft rows
	 */
	private double rowVector[] = null;
	
	/**
	 * The diagonal entries of the lower right diagonal block
	 */
	private double diag[] = null;
	
	public OrdinalScaleMatrix() 
	{
		nRows = 0;
		nTopLeft = 0; 
	}
	
	public OrdinalScaleMatrix( int nRows,
							   int nTopLeft )
	{
		if( nRows >= 0 )
			this.nRows = nRows;
		else
			this.nRows = 0;
		
		if( nTopLeft >= 0 )
			this.nTopLeft = nTopLeft;
		else
			this.nTopLeft = 0;

		// Negative sizes are clamped above, but nTopLeft > nRows still gives a negative length and
		// throws NegativeArraySizeException.
		rowVector = new double[nRows - nTopLeft];
		diag = new double[nRows - nTopLeft];
	}
	
	/**
	 * The copy constructor
	 * @param scaleMat - the source matrix to copy
	 */
	public OrdinalScaleMatrix( OrdinalScaleMatrix scaleMat ) 
	{
		nRows = scaleMat.nRows;
		nTopLeft = scaleMat.nTopLeft;
		
		rowVector = new double[ nRows - nTopLeft ];
		diag = new double[ nRows - nTopLeft ];
		
		// Copies the source lengths, which equal nRows - nTopLeft because nRows and nTopLeft were
		// taken from the same source.
		System.arraycopy( scaleMat.rowVector, 0, rowVector, 0, scaleMat.rowVector.length );
		System.arraycopy( scaleMat.diag, 0, diag, 0, scaleMat.diag.length );
	}
	
	public double getElem( int iRow, 
			 			   int iCol ) 
	{
		double value = 0.0;
		
		// if in the first nTopLeft rows, take the entries from the row vector
		if( iRow < nTopLeft )
		{
			// if in the identity block, ones on the diagonal, zero elsewhere
			if( iCol < nTopLeft )
			{
				if( iRow == iCol )
					value =  1.0 ;
			}
			else
				value = rowVector[iCol - nTopLeft];
		}		
		else // otherwise take the entries from the diagonal of the lower right block 
		{
			// Below the top rows, everything off the diagonal and everything left of nTopLeft
			// reads as zero.
			if( iCol >= nTopLeft )
				if( iRow == iCol )
					value = diag[iCol - nTopLeft];
		}

		return value;
	}
	
	public int getNCols()
	{
		return nRows;
	}

	public int getNRows()
	{
		return nRows;
	}
	
	public void setElem(  int iRow,
						  int iCol,
						  double value )
	{
		// override the element if in the first nTopLeft rows
		if( iRow < nTopLeft )
		{
			// Writes to the identity block and to off-diagonal lower entries are silently ignored,
			// so getElem may not return what was set.
			if( iCol >= nTopLeft ) // do not allow to change ones in the top left block
				rowVector[iCol - nTopLeft] = value;
		}		
		else //otherwise update the element in lower right block if on the diagonal
		{
			if( iCol >= nTopLeft )
				if( iRow == iCol )
					diag[iCol  - nTopLeft] = value;					
		}
	}

	public double[] computeRV( double[] inp ) 
	{
		double[] ret = null;		
		// A shorter input returns null rather than throwing, and entries past nRows are ignored.
		if( inp.length >= nRows )
		{
			//allocate memory for output vector
			ret = new double[nRows];

			//get the dot product of the last (nRows-nTopLeft) entries of inp with the row vector
			double sum = MathFun.dDot( nRows - nTopLeft, rowVector, 0, 1, inp, nTopLeft, 1 );

			// Every top row shares the same r·x term. For example, with r = {2,3} and x =
			// {1,5,1,1}, each top row adds 5.
			for(int iRow = 0; iRow < nTopLeft ; iRow++)
				ret[iRow] = sum + inp[iRow] ;
			
			for(int iRow = nTopLeft; iRow < nRows ; iRow++)
				ret[iRow] = diag[iRow - nTopLeft] * inp[iRow];
		}

		return ret;
	}

	/**
	 * Computes the product R*S*R^T, where R is a OrdinalScaleMatrix and S is a DenseSymMatrix
	 * @param matS - the symmetric matrix S
	 * @return the resulting matrix in DenseSymMatrix format
	 */
	public DenseSymMatrix computeRSRTrans(DenseSymMatrix matS) 
	{
		// Returns null on a size mismatch or an empty matrix. Only the lower triangle of S is read
		// and written, in packed row order.
		if( matS.getNRows() == nRows && nRows != 0 )
		{
			DenseSymMatrix rSRTr = new DenseSymMatrix(nRows);
			double[] vecS = matS.getMatrix();
			double[] vecOut = rSRTr.getMatrix();
						
			// compute r^T * S22 * r, where S22 is the lower right block of S and r the row vector
			double part1 = 0.0;
			double[] row = new double[matS.getNRows()];
			for( int iCol = nTopLeft; iCol < nRows; iCol++ )
			{
				matS.getRow( iCol, row );
				// Accumulates r^T S22 r, which is one scalar added to every entry of the top-left
				// block.
				part1 += MathFun.dDot( nRows - nTopLeft, row, nTopLeft, 1, rowVector, 0, 1 ) * rowVector[iCol - nTopLeft];
			}
			// compute the product of the upper right block of S with the row vector
			double[] vPart2 = new double[nTopLeft];
			for( int i = 0; i < nTopLeft; i++ )
			{
				matS.getRow( i, row);
				vPart2[i] = MathFun.dDot( nRows - nTopLeft, row, nTopLeft, 1, rowVector, 0, 1 );
			}
			int ind = 0;
			for(int iRow = 0; iRow < nTopLeft; iRow++)
			{
				// get the linear array index for the first element of this line lying on the diagonal & below
				ind += iRow;
				for(int iCol = 0; iCol <= iRow ; iCol++)
					vecOut[ind + iCol] = vecS[ind + iCol] + vPart2[iRow]  + vPart2[iCol] + part1;				
			}						
			// compute the first nTopLeft entries of the last (nRows-nTopLeft) rows of RSR^T
			for(int iRow = nTopLeft ; iRow < nRows; iRow++)
			{
				// get the dot product of size (nRows-nTopLeft) between the iRow-th row of S and the row vector,
				// scaled by the diagonal entry of R corresponding to that row
				matS.getRow( iRow, row );
				double part3 = 0;
				// This term is the same for every column of the lower-left row, so it is computed
				// once per row.
				for(int iCol = nTopLeft; iCol < nRows; iCol++)
					part3 += row[iCol] * diag[iRow - nTopLeft] * rowVector[iCol - nTopLeft];					
				// get the linear array index for the first element of this line lying on the diagonal & below
				ind = ( iRow + 1 ) * iRow / 2; 
				for(int iCol = 0; iCol < nTopLeft ; iCol++)
					// multiply with the corresponding diagonal entries in R (to the left) to get 
					// the lower left part
					vecOut[ ind + iCol ] = vecS[ind+ iCol ] * diag[iRow - nTopLeft] + part3;
				
			}
			// compute the lower right part of the ( nRows - nTopLeft ) x ( nRows - nTopLeft) block
            for(int iRow = nTopLeft; iRow < nRows ; iRow++ )
            {
            	// get the linear array index for the first element of this line lying on the diagonal & below
            	ind = (iRow + 1) * iRow/2;			 			
			 	
		 		// the left and right matrixes are diagonal in this block,
		 		// so just multiply S(i, j) with the diag(R)(i) and diag(R)(j)	
			 	for ( int iCol = nTopLeft; iCol <= iRow; iCol++ )
			 		vecOut[ind + iCol] = vecS[ind + iCol] * diag[iRow - nTopLeft] * diag[iCol - nTopLeft] ;
            }
			
	        return rSRTr;
		}
		
		return null;
	}
	
	/**
	 * Computes the product R^TSR
	 * @param matS - the symmetric matrix S in DenseSymMatrix format
	 * @return the resulting matrix in DenseSymMatrix format
	 */
	public DenseSymMatrix computeRTransSR( DenseSymMatrix matS ) 
	{
		if( matS.getNRows() == nRows && nRows != 0 )
		{
			DenseSymMatrix rSRTr = new DenseSymMatrix(nRows);
			double[] vecS = matS.getMatrix();
			double[] vecOut = rSRTr.getMatrix();
			
			int nLen = (1 + nTopLeft) * nTopLeft / 2;
			// The top-left block of R^T S R equals that of S because the left columns of R form
			// the identity, so it is copied straight from the packed start.
			System.arraycopy( vecS, 0, vecOut, 0, nLen );
			
			// vPart[j] holds the column sums of the first nTopLeft rows of S over all nRows
			// columns. It is 1^T S restricted to those rows, and R^T contributes r times it.
			double[] vPart = new double[nRows];
			// sum the first nTopLeft rows of S column by column
			double[] row = new double[matS.getNRows()];
			for( int iRow = 0; iRow < nTopLeft; iRow++ )
			{
				matS.getRow( iRow, row );
				for( int iCol = 0; iCol < nRows; iCol++ )
					vPart[iCol] += row[iCol];
			}			

			int ind = 0;
			for( int iRow = nTopLeft; iRow < nRows; iRow++ )
			{
				int iPartRow = iRow - nTopLeft;
				ind = (1 + iRow) * iRow / 2;
				// compute what is left from the first part of the matrix product 
				// as well as the multiplication with the diagonal from R^T to the left
				for( int iCol = 0; iCol < nTopLeft; iCol++ )
					vecOut[ind + iCol] = rowVector[iPartRow] * vPart[iCol] + diag[iPartRow] * vecS[ind + iCol];
			}
			// compute R^TSR in the bottom right block of size (nRows-nTopLeft)x(nRows-nTopLeft)
			for(int iRow = nTopLeft; iRow < nRows; iRow++ )
			{
				// compute the sum of the first nTopLeft elements of the iRow-th row of R^TS which is needed in the second 
				// half of the matrix product
				double partSum = 0.0;
				// Reads the row already written to the output, so the lower-left loop above must
				// run before this one.
				rSRTr.getRow(iRow, row);

				for( int i = 0; i < nTopLeft; i++ )
					partSum += row[i]; 
				
				int iPartRow = iRow - nTopLeft;
				ind = (1 + iRow ) * iRow / 2;
				// compute the second part of the matrix product and also the multiplication with the diagonal of R on the right side
				for( int iCol = nTopLeft; iCol <= iRow; iCol++ )
				{
					double part = rowVector[iPartRow] * vPart[iCol] + diag[iPartRow] * vecS[ind + iCol];
					// Combines (R^T S) R for the lower-right block: the row sum over the left
					// columns times r_j, plus d_j times the R^T S entry.
					vecOut[ind + iCol] = partSum * rowVector[iCol-nTopLeft] + diag[iCol - nTopLeft] * part;
				}
			}
		
			return rSRTr;
		}
		
		return null;
	}

	/**
	 * Product of R with a symmetric matrix S; not supported for this matrix type.
	 * @param inpS - the symmetric matrix S in DenseSymMatrix format 
	 * @param outR - the output matrix
	 * @return - always false
	 */
	public boolean computeRS( DenseSymMatrix inpS, 
							  DenseRectMatrix outR ) 
	{
		// Unsupported operations return false or 0 and leave the output untouched.
		return false;
	}

	
	public boolean computeMatrixProduct( DenseRectMatrix inpMatr,
											 DenseRectMatrix outMatr )
	{
		return false;
	}

	public double[] computeVR(double[] inp) 
	{
		double[] ret = null;
		
		if( inp.length >= nRows )
		{
			ret = new double[nRows];
			
			double sum = 0.0;
			for( int iRow = 0; iRow < nTopLeft ; iRow++ )
			{
				ret[iRow] = inp[iRow];
				sum += inp[iRow];
			}
			
			for( int iRow = nTopLeft; iRow < nRows ; iRow++ )
			{
				int ind = iRow - nTopLeft;
				// Column j >= nTopLeft of R holds r_j in every top row and d_j on the diagonal, so
				// x^T R = (sum of top x) * r_j + d_j * x_j.
				ret[iRow] = sum * rowVector[ind] + diag[ind] * inp[iRow];
			}
		}

		return ret;
	}

	public boolean copyRows(RectMatrix src, 
							int iFirstRow, 
							int nCount)
	{
		return false;
	}

	public boolean createBlockDiagonal(int nBlocks, 
										   RectMatrix outMatr)
	{
		return false;
	}

	public int extractColumns(int[] cols, 
								  RectMatrix outMatr)
	{
		return 0;
	}

	public int extractRows(int[] rowsInd, 
							   RectMatrix outMatr)
	{
		return 0;
	}
	
	public double[] getRow( int iRow )
	{
		// Out-of-range rows come back as all zeros instead of throwing.
		double[] row = new double[nRows];
		
		if ( iRow >= 0 && iRow < nRows )
		{
			if(iRow < nTopLeft)
			{
				row[iRow] = 1.0;
				System.arraycopy( rowVector, 0, row, nTopLeft, nRows - nTopLeft );
			}
			else
				row[iRow] = diag[iRow - nTopLeft];
		}
		
		return row;	
	}
	
	public double[] getRowVector() 
	{
		// Returns the internal arrays, so changes made by the caller alter this matrix.
		return rowVector;
	}
	
	public double[] getDiagonal() 
	{
		return diag;
	}
	
	public boolean isRowZero(int iRow)
	{
		return false;
	}
	
	public void resize(int nRows, 
						   int nTopLeft)
	{	
		// Unlike the constructor, 0 is handled by the else branch. Stored entries are discarded
		// and reset to zero.
		if( nRows > 0 )
			this.nRows = nRows;
		else
			this.nRows = 0;
		if( nTopLeft > 0 )
			this.nTopLeft = nTopLeft;
		else
			this.nTopLeft = 0;
		
		rowVector = new double[nRows - nTopLeft];
		diag = new double[nRows - nTopLeft];
	}

	public boolean shiftColumns(int shift, 
								   RectMatrix outMatr)
	{
		return false;
	}	
}
