/*
 * Accumulates a weighted cross-products matrix from the expanded design-matrix rows of records,
 * merges partial matrices, then sweeps the result to get a Hessian and coefficient estimates. The
 * shared-data constructor reads the design matrix and sizes the buffers. updateForIterator then
 * feeds each record through processRecord, and merge adds another result's matrix. computeAfterMR
 * runs once all parts are merged, and only the cross-products matrix is serialized.
 */
package com.qualara.ac.linear.hessianmatrix;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.IteratorUpdatable;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acregres.RegSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class HessianMatResult implements ACSerializable,IteratorUpdatable,Mergeable<HessianMatResult>{

	private static final long serialVersionUID = 4914473395500107490L;
	private static final Logger log = Logger.getLogger(HessianMatResult.class);
	
	private RegSettings regSettings = null;
	/**
	 * -1 means no frequency weight; otherwise it is the column index of the weight within each
	 * record.
	 */
	private int freqWeight = -1;
	
	
	private boolean hasIntercept = false;
	private LiteDesignMatrix designMatrix = null;
	private double[] rowValues = null;
	private int[] nonZeroIndices = null;
	private double[] nonZeroValues = null;
	/**
	 * Starts at 1 to count this result itself, and each merge adds one.
	 */
	private int nResults = 1;	
	
	/**
	 * Has one row and column beyond the parameter count; after sweeping, computeAfterMR reads the
	 * coefficients from its last row.
	 */
	private DenseSymMatrix XZWXZMat = null;
	
	private DenseSymMatrix hessianMat = null;
	private double[] betas = null;
	private CCBitSet redundancy = null;
	
	public HessianMatResult() {}
	
	public HessianMatResult( RegSettings settings, DataInput sharedData ) {
		
		// With no shared data, every field stays at its default.
		if ( sharedData == null )
			return;
		regSettings = settings;		
		freqWeight = regSettings.getFrequencyWeightVar();
		
		try {
			designMatrix = new LiteDesignMatrix();
			designMatrix.readObject(sharedData);
			hasIntercept = designMatrix.hasIntercept();
			hasIntercept = false;
			if ( hasIntercept )
				rowValues = new double[designMatrix.getNParameters() + 1];
			else {
				nonZeroIndices = new int[ designMatrix.getNEffects() + 1 ];
				nonZeroValues = new double[   designMatrix.getNEffects() + 1 ];
			}

			XZWXZMat = new DenseSymMatrix( designMatrix.getNParameters() + 1 );			
			
		} catch (IOException e) {
			// The read failure is rethrown as an unchecked serialization error.
			throw new ACException(ACMessages.SERIALIZATION_ERROR);
		}		
	}
	

	@Override
	public void updateForIterator(Traversable<double[]> iter) {

		int count = 0;
		while ( iter.hasNext() ){
			count++;
			
			processRecord( iter.next() );
		}
		
		if ( log.isDebugEnabled() ){
			log.debug("Records = " +count );
		}
	}
	
	/**
	 * Expands the record into a design row, picks its weight, and adds the weighted row product to
	 * XZWXZMat; a failure at either step throws.
	 */
	private void processRecord( double[] record){
		
		boolean success = false;
		if ( hasIntercept ){
			success = designMatrix.expandRowXY(record, rowValues);
		}
		else {
			success = designMatrix.expandRowXY(record, nonZeroIndices, nonZeroValues);
		}

		if ( ! success ){
			log.error("Error occured when getting the row of design matrix of this record");
			throw new ACException(ACMessages.INTERNAL_ERROR);			
		}
		
		// Records with no frequency weight count once.
		double weightValue = 1.0d;
				
		if( freqWeight !=- 1.0d )
			weightValue = record[freqWeight];

		if( hasIntercept )
			success = XZWXZMat.updateXX(rowValues, weightValue);
		else 
			success = XZWXZMat.updateXXSparse(nonZeroIndices.length, nonZeroIndices, nonZeroValues, weightValue);
		
		if ( ! success ){
			log.error("Failed to update cross-products matrix.");
			throw new ACException(ACMessages.INTERNAL_ERROR);			
		}
		
	}
	
	public DenseSymMatrix getXZWXZMat() {
		return XZWXZMat;
	}

	@Override
	public void merge(HessianMatResult result) {
		
		// Adds the other result's cross-products into this matrix.
		XZWXZMat.computeAXpY( 1.0, result.getXZWXZMat());	
		nResults++;
	}

	@Override
	public int getNMerged() {
		return nResults;
	}

	/**
	 * Sweeps the first nPivots pivots using the given tolerance and records redundant pivots in
	 * redundancy. On success, the Hessian is the negated first rows with redundant entries zeroed.
	 * The betas are read from the last row whether or not the sweep succeeded.
	 */
	public boolean computeAfterMR( final int nPivots, final double tolerance ){
		
		boolean success = false;
		
		redundancy = new CCBitSet();
		redundancy.clear();
		double[] sumOfLogs = new double[1];
		
		success = XZWXZMat.sweepOnMany( nPivots, tolerance,false,redundancy, sumOfLogs,false, null );
		if ( success ){
			hessianMat = XZWXZMat.extractFirstNRows();
			hessianMat.changeSign();
			hessianMat.zeroOutRedundant(redundancy);
		}
			
		betas = XZWXZMat.extractPartOfLastRow( 0, nPivots );
		return success;
	}


	public DenseSymMatrix getHessianMat() {return hessianMat;}

	public double[] getBetas() {return betas;}

	public CCBitSet getRedundancy(){return redundancy;}
	
	/**
	 * Only the cross-products matrix is written, so readObject restores that alone and leaves the
	 * settings, buffers and results unset.
	 */
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeDenseSymMatrix(XZWXZMat, dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		XZWXZMat = ACSerializationUtils.readDenseSymMatrix(dataInput);
		return this;
	}
	
	public String toString(){
		return "HessianMatResult [ hessianMat=" + hessianMat + ", betas=" 
						+ Arrays.toString(betas) + "]";
	}

}
