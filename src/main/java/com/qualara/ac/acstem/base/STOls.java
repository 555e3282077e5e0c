/*
 * Fits an ordinary least squares regression of the last variable on the ones before it, working
 * from accumulated means and sums of cross-products. A constructor or setupForInterceptRow fills
 * the means, the sample variances and a correlation matrix. fit then copies that matrix into
 * sweptMat, sweeps each predictor, scales the standardized coefficients back with variance ratios
 * and, when there is an intercept, derives it from the means. computeResid reads the beta left by
 * the last fit. fit2 and the static xProdsToXX do not use this object's fitted state, though fit2
 * uses its tolerance.
 */
package com.qualara.ac.acstem.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmath.accumstats.ProvMeans;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.MathFun;

import java.util.Arrays;

public class STOls 
{
	private int nPredictors = 0;
	/**
	 * 1 when the model has an intercept, else 0; it is also the offset of the first predictor
	 * coefficient in beta.
	 */
	private int nIntercept = 0;
	/**
	 * Correlations of the predictors and the target, with the target in the last row and column
	 * (index nPredictors).
	 */
	private DenseSymMatrix corrMat = null;
	private double[] means = null;
	/**
	 * Sample variances of the predictors and the target, in the same order as means; the target
	 * variance is at index nPredictors.
	 */
	private double[] variances = null;
	private double tol = 1.0E-8;
	private DenseSymMatrix sweptMat = null;
	/**
	 * One flag per predictor and the target; fit clears them, the sweeps set them, and only
	 * predictors whose flag is set get a coefficient.
	 */
	private CCBitSet redun = null;
	/**
	 * Length nIntercept+nPredictors: the intercept at index 0 when present, then one coefficient
	 * per predictor.
	 */
	private double[] beta = null;
	
	
	
	
	public STOls() 
	{
	}
	
	
	public STOls( ProvMeans provMeans ) 
	{
		boolean hasIntercept = provMeans.getHasIntercept();
		nIntercept = hasIntercept? 1 :0;

		// The last accumulated variable is the target, so every variable before it is a predictor.
		nPredictors = provMeans.getNVars() - 1;
		
		double[] vMeans = provMeans.getMeans();		
		means = new double[nPredictors+1];		
		System.arraycopy(vMeans, 0, means, 0, nPredictors+1);
		
		DenseSymMatrix xProds = provMeans.getXProds();
		double[] xx = xProds.getDiagonal();
		variances = new double[nPredictors+1];
		System.arraycopy(xx, 0, variances, 0, nPredictors+1);
		double nRecords = provMeans.getNCases();
		// Each diagonal cross-product is divided by nRecords-1; with fewer than two cases every
		// variance becomes the missing value.
		if ( nRecords  > 1)
		{
			for ( int i=0; i < nPredictors+1; ++i )
			{
				variances[i] /= (nRecords-1); 
			}
		}
		else
		{
			for ( int i=0; i < nPredictors+1; ++i )
			{
				variances[i] = MissingValue.getMissing();
			}
		}
		
		corrMat = new DenseSymMatrix(nPredictors+1);
		boolean res = xProdsToCorr(xProds);
		if ( ! res)
		{
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		
		sweptMat = new DenseSymMatrix(nPredictors+1);
		corrMat.copyTo( sweptMat );
		redun = new CCBitSet( nPredictors+1 );
		
		beta = new double[nIntercept+nPredictors];
	}
	
	
	/**
	 * The matrix and both arrays are stored as given, not copied, so later changes by the caller
	 * reach this object.
	 */
	public STOls( int nIntercept, int nPredictors, DenseSymMatrix corrMat, double[] means, double[] variances ) 
	{
		this.nIntercept = nIntercept;
		this.nPredictors = nPredictors;
		this.corrMat = corrMat;
		this.means = means;
		this.variances = variances;
		
		boolean validSpecs = (nIntercept==0 || nIntercept==1);
		validSpecs = validSpecs && nPredictors >= 0;
		validSpecs = validSpecs && corrMat.getNRows()==nPredictors+1;
		// means and variances may be longer than nPredictors+1; only the first nPredictors+1
		// entries are read.
		validSpecs = validSpecs && means.length>=nPredictors+1;
		validSpecs = validSpecs && variances.length>=nPredictors+1;
		
		if (validSpecs)
		{
			// The target variance must be strictly positive, since fit divides by predictor
			// variances and multiplies by the target variance; a predictor variance may be zero.
			double varT = variances[nPredictors];
			validSpecs = (varT>0);
		}
		
		if (validSpecs)
		{
			int i = 0;
			while (i<nPredictors && validSpecs)
			{
 				double varP = variances[i];
 				validSpecs = (varP>=0);
 				++i;
			}
		}
		
		if ( ! validSpecs)
		{
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		
		sweptMat = new DenseSymMatrix(nPredictors+1);
		this.corrMat.copyTo( sweptMat );
		redun = new CCBitSet( nPredictors+1 );
		
		beta = new double[nIntercept+nPredictors];
	}
	
	
	/**
	 * With an intercept, variable 0 in provMeans is the intercept row and is dropped. For example,
	 * with four variables there are two predictors, and means and variances are taken from entries
	 * 1 to 3.
	 */
	public void setupForInterceptRow( ProvMeans provMeans )
	{
		boolean hasIntercept = provMeans.getHasIntercept();
		nIntercept = hasIntercept? 1 :0;
		
		if ( ! hasIntercept )
		{
			nPredictors = provMeans.getNVars() - 1;
			
			double[] vMeans = provMeans.getMeans();		
			means = new double[nPredictors+1];		
			System.arraycopy(vMeans, 0, means, 0, nPredictors+1);
			
			DenseSymMatrix xProds = provMeans.getXProds();
			double[] xx = xProds.getDiagonal();
			variances = new double[nPredictors+1];
			System.arraycopy(xx, 0, variances, 0, nPredictors+1);
			double nRecords = provMeans.getNCases();
			if ( nRecords  > 1)
			{
				for ( int i=0; i < nPredictors+1; ++i )
				{
					variances[i] /= (nRecords-1); 
				}
			}
			else
			{
				for ( int i=0; i < nPredictors+1; ++i )
				{
					variances[i] = MissingValue.getMissing();
				}
			}
			
			corrMat = new DenseSymMatrix(nPredictors+1);
			boolean res = xProdsToCorr(xProds);
			if ( ! res)
			{
				throw new ACException(ACMessages.INTERNAL_ERROR);
			}
			
			sweptMat = new DenseSymMatrix(nPredictors+1);
			corrMat.copyTo( sweptMat );
			redun = new CCBitSet( nPredictors+1 );
			
			beta = new double[nIntercept+nPredictors];
		}
		else
		{
			// the first variable is the intercept row, skip it
			nPredictors = provMeans.getNVars() - 2;
		
			double[] vMeans = provMeans.getMeans();		
			means = new double[nPredictors+1];		
			System.arraycopy(vMeans, 1, means, 0, nPredictors+1);
			
			DenseSymMatrix xProds = provMeans.getXProds();
			double[] xx = xProds.getDiagonal();
			variances = new double[nPredictors+1];
			System.arraycopy(xx, 1, variances, 0, nPredictors+1);
			double nRecords = provMeans.getNCases();
			if ( nRecords  > 1)
			{
				for ( int i=0; i < nPredictors+1; ++i )
				{
					variances[i] /= (nRecords-1); 
				}
			}
			else
			{
				for ( int i=0; i < nPredictors+1; ++i )
				{
					variances[i] = MissingValue.getMissing();
				}
			}		
			
			corrMat = new DenseSymMatrix(nPredictors+1);
			boolean res = xProdsToCorrExcludeFirstRow(xProds);
			if ( ! res)
			{
				throw new ACException(ACMessages.INTERNAL_ERROR);
			}
			
			sweptMat = new DenseSymMatrix(nPredictors+1);
			corrMat.copyTo( sweptMat );
			redun = new CCBitSet( nPredictors+1 );
			
			beta = new double[nIntercept+nPredictors];
		}		
	}
	

	/**
	 * Works like xProdsToCorr, but fills the matrix only when the sizes match.
	 */
	public boolean covarToCorr( DenseSymMatrix covMat )
	{
		boolean result = (covMat.getNRows()==nPredictors+1);
		
		if (result)
		{
			double[] corr = corrMat.getMatrix();
			double[] covar  = covMat.getMatrix();
			int iCorr = 0;
			int iDiag1 = 0;
			for (int iRow=0; iRow<nPredictors+1; ++iRow)
			{
				double covarRowDiag = covar[iDiag1];				
				double stdRow = covarRowDiag>0? Math.sqrt(covarRowDiag) : 0;
				int iDiag2 = 0;
				for (int iCol=0; iCol<=iRow; ++iCol)
				{
					if (stdRow>0)
					{
						double covarColDiag = covar[iDiag2];
						double stdCol = covarColDiag>0? Math.sqrt(covarColDiag) : 0;
						if (stdCol>0)
						{
							if (iRow==iCol)
							{
								corr[iCorr] = 1;						
							}
							else
							{
								corr[iCorr] = covar[iCorr]/stdRow/stdCol;
							}
						}
						else
						{
							corr[iCorr] = 0;
						}
					}
					else
					{
						corr[iCorr] = 0;
					}
					iDiag2 += iCol+2;
					++iCorr;
				}
			iDiag1 += iRow+2;	
			}
		}
								
		return result;
	}

	
	/**
	 * Storage is packed lower-triangular by rows, so the diagonal index grows by iRow+2 each row
	 * (0, 2, 5, 9, ...). A row or column whose diagonal is not positive gets 0 everywhere, and the
	 * diagonal entry is otherwise set to 1. The loop runs whether or not the sizes match; the
	 * return value only reports that check.
	 */
	public boolean xProdsToCorr( DenseSymMatrix xProds )
	{
		boolean result = (xProds.getNRows()==nPredictors+1);
		
		double[] corr = corrMat.getMatrix();
		double[]  xp = xProds.getMatrix();
		int iCorr = 0;
		int iDiag1 = 0;
		for (int iRow=0; iRow<nPredictors+1; ++iRow)
		{
			double xpRowDiag = xp[iDiag1];
			double stdRow = xpRowDiag>0? Math.sqrt(xpRowDiag) : 0;
			int iDiag2 = 0;
			for (int iCol=0; iCol<=iRow; ++iCol)
			{
				if (stdRow>0)
				{
					double xpColDiag = xp[iDiag2];
					double stdCol = xpColDiag>0? Math.sqrt(xpColDiag) : 0;
					if (stdCol>0)
					{
						if (iCol==iRow)
						{
							corr[iCorr] = 1;						
						}
						else
						{
							corr[iCorr] = xp[iCorr]/stdRow/stdCol;
						}
					}
					else
					{
						corr[iCorr] = 0;
					}
				}
				else
				{
					corr[iCorr] = 0;
				}
				iDiag2 += iCol+2;
				++iCorr;
			}
		iDiag1 += iRow+2;	
		}
								
		return result;
	}

	
	/**
	 * Converts the cross-products to correlations, skipping the first row and column of xProds.
	 */
	public boolean xProdsToCorrExcludeFirstRow( DenseSymMatrix xProds )
	{
		boolean result = (xProds.getNRows()==nPredictors+2);

		double[] corr = corrMat.getMatrix();
		double[]  xp = xProds.getMatrix();
		int iCorr = 0;
		int iDiag1 = 0;
		for (int iRow=0; iRow<nPredictors+1; ++iRow)
		{
			// Maps corr row r to xProds row r+1. For r=1, iDiag1 is 2, so this reads index 5,
			// which is xProds(2,2).
			int iDiagXP1 = iDiag1 + iRow+2;
			double xpRowDiag = xp[iDiagXP1];
			double stdRow = xpRowDiag>0? Math.sqrt(xpRowDiag) : 0;
			int iDiag2 = 0;
			for (int iCol=0; iCol<=iRow; ++iCol)
			{
				if (stdRow>0)
				{
					int iDiagXP2 = iDiag2 + iCol +2;
					double xpColDiag = xp[iDiagXP2];
					double stdCol = xpColDiag>0? Math.sqrt(xpColDiag) : 0;
					if (stdCol>0)
					{
						if (iCol==iRow)
						{
							corr[iCorr] = 1;						
						}
						else
						{
							// Shifts the packed index to the (iRow+1, iCol+1) entry of xProds; for
							// iRow=1 and iCol=0, iCorr is 1 and iXP is 4, which is xProds(2,1).
							int iXP = iCorr + iRow +2;
							corr[iCorr] = xp[iXP]/stdRow/stdCol;
						}
					}
					else
					{
						corr[iCorr] = 0;
					}
				}
				else
				{
					corr[iCorr] = 0;
				}
				iDiag2 += iCol+2;
				++iCorr;
			}
		iDiag1 += iRow+2;	
		}
								
		return result;
	}

	
	public boolean fit()
	{
		boolean result = true;
		
		// Restarts from the unswept correlations, so repeated fits do not sweep already swept
		// pivots.
		corrMat.copyTo( sweptMat );
		double diag[] = corrMat.getDiagonal();
		
		redun.setRange( 0, nIntercept+nPredictors-1, false );
		for (int i=0; i<nPredictors; ++i)
		{
			// The correlation diagonal is passed as the reference for the tolerance test on each
			// pivot.
			sweptMat.sweep( i, tol, diag, redun, false );
		}
		
		// rescale the standardized coefficients of the swept predictors
		Arrays.fill( beta, 0.0 );
		double varT = variances[nPredictors];
		for (int i=0; i<nPredictors; ++i)
		{
			if (redun.isIn(i))
		    {
		    	double varP = variances[i];
		    	if (varP>0)
		    	{
			    	// After the sweeps, row nPredictors holds the standardized coefficients. For
			    	// example, 0.5 with varT=4 and varP=1 gives 0.5*sqrt(4/1)=1.0.
			    	double standBeta = sweptMat.getElem( nPredictors, i );
			    	beta[i+nIntercept] = standBeta * Math.sqrt( varT/varP );
		    	}
		    }
		}
		
		if (nIntercept==1)
		{
			// Intercept is the target mean minus the sum of mean times coefficient over the
			// flagged predictors; for example, 10 - 2*1.0 = 8.
			double beta0 = means[nPredictors];
			for (int i=0; i<nPredictors; ++i)
			{
				if (redun.isIn(i))
			    {
					beta0 -= means[i] * beta[i+1];	
			    }
			}
			beta[0] = beta0;
		}
		
		// Always true; the flags in redun show which predictors got coefficients.
		return result;
	}
	
	
	public boolean setTol( double tol )
	{
		// A non-positive tolerance is rejected and the previous one is kept.
		boolean result = (tol > 0);
		if (result)
		{
			this.tol = tol;
		}
		
		return result;
	}
	
	public int getInterceptIndicator()
	{
		return nIntercept;
	}
	
	/**
	 * Returns the internal array, which the next fit overwrites.
	 */
	public double[] getBeta()
	{
		return beta;
	}
	
	
	public boolean getBeta( double[] beta )
	{
		boolean result = (beta.length >= nIntercept+nPredictors);
		if (result)
		{
			System.arraycopy( this.beta, 0, beta, 0, nIntercept+nPredictors );
		}
		
		return result;
	}
	
	
	public CCBitSet getRedun()
	{
		return redun;
	}
	
	
    public DenseSymMatrix getCorrMat()
	{
		return corrMat;
	}
	
	
	public DenseSymMatrix getSweptMat()
	{
		return sweptMat;
	}
	
	
	public double[] getVariances()
	{
		return variances;
	}
	
	
	public double computeResid( double target, double[] predictors )
	{
		double resid = MissingValue.getMissing();
		
		// predictors must have exactly nPredictors entries, in the same order as the fit;
		// otherwise the missing value is returned.
		if (predictors.length == nPredictors)
		{
			// Starts at offset nIntercept in beta so that the intercept is skipped in the dot
			// product and added separately.
			double predTarget = MathFun.dDot( nPredictors, beta, nIntercept,1, predictors, 0, 1 );
			if (nIntercept==1)
			{
				predTarget += beta[0];
			}				
			
			resid = target - predTarget;
		}
		
		return resid;
	}

	   /**
     * Computes the OLS params and their standard errors from a data matrix
     * with two columns and a target vector.
     * It sweeps the 3x3 cross-products matrix of the columns of X and y.
     * @param   mX data matrix
     * @param   y target data
     * @param   redun redundancy flags used by the sweep
     * @param   params OLS parameters
     * @param   seParams standard errors of the estimations
     * @return  true if successfully computed, false otherwise.
     */

    public boolean fit2( DenseRectMatrix mX,
    		             double[] y, 
						 CCBitSet redun,
						 double params[], 
						 double seParams[] )
    {
    	int nRecs = mX.getNRows();
        boolean result = mX.getNCols() == 2 && 
        	             y.length == nRecs &&
        	             params.length>=2 &&
        	             seParams.length >= 2;

        if( result) 
        {	
        	// The sweep needs a flag for each of the three rows of zz.
        	if( redun.size() < 3 )
        		redun.resize(3);
        	
        	DenseSymMatrix zz = new DenseSymMatrix(3);
        	double diag[] = new double[3];
        	
        	// build matZZ lower triangular
        	double elem = mX.dotProductCol( 0,0);
        	// zz holds X'X in rows 0-1 and X'y and y'y in row 2; diag keeps the unswept diagonal
        	// for the tolerance checks.
        	zz.setElem( 0, 0, elem );
        	diag[0] = elem;
        	        	
        	elem = mX.dotProductCol( 1, 0 );
        	zz.setElem( 1, 0, elem );
        	elem = mX.dotProductCol( 1 ,1 );        	
        	zz.setElem( 1, 1, elem );
        	diag[1] = elem;
        	        	
        	elem = mX.dotProductColVector( 0, y );
        	zz.setElem( 2, 0, elem );
        	elem = mX.dotProductColVector( 1, y );
        	zz.setElem( 2, 1, elem );
        	elem = MathFun.dDot( nRecs, y, 0, 1, y, 0, 1 );
        	zz.setElem( 2, 2, elem );
        	diag[2] = elem;
        	        	
        	// Sweeping both X columns leaves the coefficients in row 2 and the residual sum of
        	// squares at (2,2).
        	zz.sweep( 0, tol, diag, redun, false );
        	zz.sweep( 1, tol, diag, redun, false );        	
        	
        	// compute the parameters of the regression
        	params[0] = zz.getElem( 2, 0 );
        	params[1] = zz.getElem( 2, 1 );
        	
        	// compute standard error for these parameters: the residual variance, the residual sum
        	// of squares left in row 2 over nRecs - 2 degrees of freedom, times the inverse diagonal
        	double sigma2 = zz.getElem( 2, 2 ) / ( nRecs - 2 );
        	// The swept diagonal holds the negated inverse of X'X, so negating it and multiplying
        	// by the residual variance gives the squared standard error.
        	double sqDiag = -zz.getElem( 0, 0 ) * sigma2;
			// Negative or zero values give 0 rather than NaN.
			sqDiag = sqDiag>0?Math.sqrt(sqDiag):0;
			seParams[0] = sqDiag;

        	sqDiag = -zz.getElem( 1, 1 ) * sigma2;
			sqDiag = sqDiag>0?Math.sqrt(sqDiag):0;
			seParams[1] = sqDiag;
        }
        
        return result;
    }

    
    /**
     * Adds n times mean_i times mean_j to each cross-product when provMeans has an intercept, and
     * copies them unchanged otherwise. For example, with n=10, means 2 and 3 and a cross-product
     * of 5, the result is 5+60=65.
     */
    public static boolean xProdsToXX( ProvMeans provMeans, 
    		                          DenseSymMatrix mXX )
	{
    	double nRecords = provMeans.getNCases();
    	
    	double[] means = provMeans.getMeans();
		DenseSymMatrix xProds = provMeans.getXProds();
		boolean hasIntercept = provMeans.getHasIntercept();
    	
    	int nVars = means.length;
		// Fails without writing anything when the number of means differs from the size of xProds.
		boolean result = nVars == xProds.getNRows();		
		
		if (result)
		{
			if (mXX.getNRows() != nVars)
			{
				// mXX is resized to match the number of variables before any element is set.
				mXX.resize(nVars);
			}
			
			for ( int i=0; i<nVars; ++i )
			{
				double meani = means[i];				
				for ( int j=0; j<=i; ++j )
				{
					double xx = xProds.getElem(i,j);	
					if ( hasIntercept )
					{
						double meanj = means[j];
						xx += nRecords * meani * meanj;
					}
					mXX.setElem(i, j, xx);
				}
			}
		}
		
		return result;
	}
    
}
