/*
 * Loads the inputs of an analytic run from streams: XML that describes a data model or parameters,
 * and CSV text that holds data rows or matrix values. XML streams pass through createXMLReader and
 * closeXMLReader. The DataModel read from XML then drives the CSV record iterators, and the filter
 * iterator built on them feeds the dense matrix builders. The plain CSV readers skip one header
 * line and fill arrays or matrices the caller supplies; their boolean result tells whether the
 * number of values matched the expected shape. I/O failures are printed and rethrown unchecked,
 * and XML failures become ACException with XML_PARSE_ERROR.
 */
package com.qualara.ac.acpmml.util;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.record.FilterRecordIterator;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.RecordUtils;
import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.matrix.DenseSymSquareMatrix;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class InputStreamHelper {

	/**
	 * Opens the named file with buffering. Any failure, such as a missing file, is printed and
	 * rethrown as a RuntimeException, so callers never receive null.
	 */
	public static InputStream getInputStream(String file) {
		InputStream fileStream = null;

		try {
			fileStream = new BufferedInputStream(new FileInputStream(file));
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return fileStream;
	}

	public static XMLStreamReader createXMLReader(InputStream xmlFile) {
		XMLStreamReader reader = null;
		XMLInputFactory inputFactory = null;

		try {
			if (null == inputFactory) {
				inputFactory = XMLInputFactory.newInstance();
				// Entity references are left unreplaced and external entities are not supported,
				// so the reader only sees the document's own content.
				inputFactory
						.setProperty("javax.xml.stream.isReplacingEntityReferences", false);
				inputFactory
						.setProperty(
								"javax.xml.stream.isSupportingExternalEntities",
								false);
			}

			// The stream is decoded as UTF-8 whatever encoding the document declares; any factory
			// or creation error surfaces as ACException.
			reader = inputFactory.createXMLStreamReader(xmlFile, "UTF-8");
		} catch (Exception e) {
			throw new ACException(ACMessages.XML_PARSE_ERROR, e);
		}

		return reader;
	}

	public static void closeXMLReader(XMLStreamReader xmlReader) {

		// Accepts null so callers can close a reader that may not have been created.
		if (xmlReader != null) {
			try {
				xmlReader.close();
			} catch (XMLStreamException e) {
				throw new ACException(ACMessages.XML_PARSE_ERROR, e);
			}
		}
	}

	private static void closeReader(BufferedReader reader) {

		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * DataModel parses its own description from the XML reader, and the reader is closed once the
	 * read returns.
	 */
	public static DataModel createDataModel(InputStream xmlFile) {
		XMLStreamReader xmlReader = createXMLReader(xmlFile);
		DataModel dm = new DataModel();
		dm.read(xmlReader);
		closeXMLReader(xmlReader);

		return dm;
	}

	public static Parameters createParameters(DataModel dataModel) {
		// A model with no fields is rejected, because the parameter built below must name at least
		// one input field.
		if ((dataModel == null) || (dataModel.getFields() == null)
				|| (dataModel.getFields().getNumberOfFields() < 1)) {
			throw new ACException(ACMessages.METADATA_ERROR);
		}

		Fields fields = dataModel.getFields();
		int count = dataModel.getFields().getNumberOfFields();
		StringParamValue[] paramValues = new StringParamValue[count];

		// Field names keep the data model's order, so the list parameter holds one entry per field
		// in the same position.
		for (int i = 0; i < count; i++) {
			paramValues[i] = new StringParamValue(fields.getField(i).getName());
		}

		ListParamValue listValue = new ListParamValue(paramValues);
		Parameter newParam = new Parameter("inputFieldList", listValue);

		return new Parameters(newParam);
	}

	public static Parameters createParameters(InputStream excXMLFile) {
		XMLStreamReader xmlReader = createXMLReader(excXMLFile);
		Parameters parameters = new Parameters();

		try {
			// nextTag moves past the prolog to the first start element before Parameters reads,
			// and the reader is closed on both the success and the failure path.
			xmlReader.nextTag();
			parameters.read(xmlReader);
			closeXMLReader(xmlReader);

		} catch (Exception e) {
			closeXMLReader(xmlReader);
			// Failures are printed and passed on to the caller as an XML parse error.
			e.printStackTrace();
			throw new ACException(ACMessages.XML_PARSE_ERROR, e);
		}

		return parameters;
	}
	
	public static boolean readDenseMatrix(InputStream csvFile, double[] denseMatrix) {
		String curLine;
		boolean success = false;
		InputStreamReader inputStreamReader = null;
		BufferedReader reader = null;

		try {
			int index = 0;
			inputStreamReader = new InputStreamReader(csvFile);
			reader = new BufferedReader(inputStreamReader);

			// header
			reader.readLine();

			// Each line after the header holds one value. For example, a header followed by 1.0,
			// 2.0 and 3.0 fills an array of length 3.
			for (curLine = reader.readLine(); curLine != null; curLine = reader
					.readLine()) {
				denseMatrix[index++] = Double.parseDouble(curLine);
			}
			
			// Success means the value count equals the array length exactly; fewer values leave
			// the tail untouched and return false.
			if (index == denseMatrix.length) {
				success = true;
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			closeReader(reader);
		}
		
		return success;
	}
	
	public static boolean readDenseSymSquareMatrix(InputStream csvFile, DenseSymSquareMatrix denseSymSquareMatrix) {
		String curLine;
		boolean success = false;
		InputStreamReader inputStreamReader = null;
		BufferedReader reader = null;

		try {
			int index = 0;
			inputStreamReader = new InputStreamReader(csvFile);
			reader = new BufferedReader(inputStreamReader);

			// header
			reader.readLine();
			int iRow = 0;
			int iCol = 0;

			// Values arrive row by row as the lower triangle, and each off-diagonal value is
			// mirrored to (iCol, iRow).
			for (curLine = reader.readLine(); curLine != null; curLine = reader
					.readLine()) {
				denseSymSquareMatrix.setElem(iRow, iCol, Double.parseDouble(curLine));
				if (iRow != iCol) {
					denseSymSquareMatrix.setElem(iCol, iRow, Double.parseDouble(curLine));
				}

				// iRow*(iRow+1)/2 + iRow is the index of row iRow's diagonal element. Traced:
				// index 0 ends row 0, index 1 fills (1,0), index 2 ends row 1 at (1,1), and the
				// next value starts row 2.
				if (index >= (iRow*(iRow+1)/2 + iRow)) {
					iRow += 1;
					iCol = 0;
				}
				else {
					iCol += 1;
				}
				++index;
			}
			
			// The input is complete only when it ends on a row boundary. Three values give iRow 2
			// and 2*3/2 = 3, so they fill a 2x2 matrix; four values leave iCol at 1 and fail.
			if (iCol == 0 && index == (iRow*(iRow+1)/2)) {
				success = true;
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			closeReader(reader);
		}
		
		return success;
	}
	
	public static RecordIterator createRecordIterator(InputStream csvFile, DataModel dataModel) {
		String curLine;
		BufferedReader reader;

		try {
			reader = new BufferedReader(new InputStreamReader(csvFile));

			// The first line is the header; consuming it here means the first hasNext call reads
			// the first data row.
			curLine = reader.readLine();

			String[] parts = curLine.split("\\,");
			int length = parts.length;

			dataModel.getFields().getNumberOfFields();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		RecordIterator ri = new RecordIterator() {
			private String line;

			// hasNext itself reads and stores the next line, so calls must alternate with next; a
			// second hasNext in a row skips a line. A read error ends the iteration instead of
			// throwing.
			@Override
			public boolean hasNext() {
				boolean readstatus = true;

				try {
					line = reader.readLine();
					readstatus = line != null;
				} catch (IOException ioe) {
					readstatus = false;
				}

				return readstatus;
			}

			@Override
			public Record next() {
				String curLine = line;

				// read values
				int Nvars = dataModel.getFields().getNumberOfFields();

				double[] x = new double[Nvars];
				String[] parts = curLine.split("\\,");
				int length = parts.length;
				assert (length == Nvars);

				List<DataVal> vals = new ArrayList<DataVal>(Nvars);
				for (int j = 0; j < length; ++j) {
					x[j] = Double.parseDouble(parts[j]);
					vals.add(new RealVal(x[j]));
				}

				return new RecordUtils.ListValsRecord(vals);
			}

			@Override
			public float getProgress() {
				// -1 means this iterator does not track its progress.
				return -1;
			}
		};

		return ri;
	}
	
	public static RecordIterator createRecordIterator(InputStream xmlFile, InputStream csvFile) {
		DataModel dataModel = createDataModel(xmlFile);

		return createRecordIterator(csvFile, dataModel);

	}
	
	/**
	 * Every field of the XML data model is listed as an input, and the VarList built from that
	 * list lets the filter iterator yield double[] records from the CSV rows.
	 */
	public static FilterRecordIterator createFilterRecordIterator(InputStream xmlFile, InputStream csvFile) {
		DataModel dataModel = createDataModel(xmlFile);
		Parameters params = createParameters(dataModel);
	    VarList varList =VarListHelper.createVarList(dataModel, params);
		RecordIterator dataIter = createRecordIterator(csvFile, dataModel);
		return new FilterRecordIterator(dataIter, varList);
	}
	
	public static DenseRectMatrix createDenseRectMatrix(InputStream xmlFile, InputStream csvFile, int nRows, int nCols) {
		DenseRectMatrix mat = new DenseRectMatrix(nRows, nCols);
		int iRow = 0;
		
		FilterRecordIterator dataIter = createFilterRecordIterator(xmlFile, csvFile);
		// Each record becomes the next matrix row, and its length sets how many columns are
		// written.
		while (dataIter.hasNext()) {
			double[] record = dataIter.next();
			for (int iCol = 0; iCol < record.length; ++iCol) {
				mat.setElem(iRow, iCol, record[iCol]);
			}
			++iRow;
		}
		
		return mat;
	}
	
	public static DenseSymMatrix createDenseSymMatrix(InputStream xmlFile, InputStream csvFile, int nbRow) {
		DenseSymMatrix mat = new DenseSymMatrix(nbRow);
		FilterRecordIterator dataIter = createFilterRecordIterator(xmlFile, csvFile);
		// Holds the packed triangle, which has nbRow*(nbRow+1)/2 values; for nbRow 3 that is 6.
		// Values from all records are concatenated in read order.
		int length = nbRow*(nbRow + 1)/2;
		double[] values = new double[length];
		
		try {
			int i = 0;
			while (dataIter.hasNext()) {
				double[] record = dataIter.next();
				for (int j = 0; j < record.length; ++j) {
					values[i++] = record[j];
				}
			}
			if (values != null) {
				// The copy length is the matrix's own backing array length, so the packed values
				// land in that array in the order read.
				System.arraycopy(values, 0, mat.getMatrix(), 0, mat.getMatrix().length);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		return mat;
	}

	/**
	 * Splits on commas by hand and parses each piece as a double. For example, "1.5,2,3" gives
	 * [1.5, 2.0, 3.0], and the piece after the last comma is parsed once no comma remains.
	 */
	private static double[] splitString(int numOfFields, String curLine) {

		double[] record = new double[numOfFields];
		int pos = 0;
		String tmp = curLine;
		boolean finish = false;

		while (!finish) {
			int j = tmp.indexOf(",");

			if (j >= 0) {
				String splitStr = tmp.substring(0, j);
				record[pos++] = Double.parseDouble(splitStr);
				tmp = tmp.substring(j + 1);
			} else {
				record[pos++] = Double.parseDouble(tmp);
				finish = true;
			}
		}

		return record;
	}

	public static boolean readTrainingInstances(InputStream csvFile, int dimension, 
			int L, int n, int D1, boolean hasIntercept, ArrayList<DenseRectMatrix> transPredictors, 
			ArrayList<double[]> transResids) {
		String curLine;
		int readLines;
		boolean success = false;
		InputStreamReader inputStreamReader = null;
		BufferedReader reader = null;

		try {
			inputStreamReader = new InputStreamReader(csvFile);
			reader = new BufferedReader(inputStreamReader);

			// Each row has dimension+1 leading fields, then D1 predictors, then the response. With
			// dimension 2 and D1 3, predictors are fields 3 to 5, the response is field 6, and
			// numOfFields is 7.
			int startPos = dimension + 1;
			int numOfFields = dimension + 1 + D1 + 1;
			// header
			curLine = reader.readLine();
			readLines = 0;
			
			DenseRectMatrix blockXmat = new DenseRectMatrix(n, D1); //transposed predictor matrix
			double[] blockZ = new double[n]; //transposed response vector

			for (curLine = reader.readLine(); curLine != null; curLine = reader
					.readLine()) {
				// A full block is stored only when the next row arrives, so the loop never stores
				// an empty trailing block.
				if (readLines == n)	{
					transPredictors.add(blockXmat);
					transResids.add(blockZ);
					readLines = 0;
					blockXmat = new DenseRectMatrix(n, D1); //transposed predictor matrix
					blockZ = new double[n]; //transposed response vector
				}
				int pos = 0;

				double[] record = splitString(numOfFields, curLine);

				for (int i = 0; i < D1; ++i) {
					blockXmat.setElem(readLines, pos++, record[startPos + i]);
				}
				
				blockZ[readLines] = record[startPos + D1];
				++readLines;
			}
			
			// The last block is stored even when partly filled; for example, with n 4, ten rows
			// give blocks of 4, 4 and 2. If there are no data rows, one zero-filled block is still
			// added.
			transPredictors.add(blockXmat);
			transResids.add(blockZ);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			closeReader(reader);
		}
		
		// Succeeds only when exactly L blocks were produced. Because the lists are appended to,
		// not cleared, blocks already in them count toward L.
		if (transPredictors.size() == L && transResids.size() == L) {
			success = true;
		}
		
		return success;
	}

}
