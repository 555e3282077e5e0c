package com.qualara.ac.stc.utils;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.stc.estimation.EstimationSharedData;
import com.qualara.ac.stc.estimation.STCLocationStatistics;
import com.qualara.ac.stc.settings.STCSettings;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.utilities.functional.Tuple2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Helpers of the spatial temporal cluster engine: shared data, and the locations with their
 * statistics that the map-reduce jobs gather.
 */
public class STCUtility {

	/** Orders points by their first, then their second coordinate. */
	public static final Comparator<STPoint> POINT_ORDER = new Comparator<STPoint>() {
		@Override
		public int compare(STPoint a, STPoint b) {
			int c = Double.compare(a.getCoordinate(0), b.getCoordinate(0));
			return c != 0 ? c : Double.compare(a.getCoordinate(1), b.getCoordinate(1));
		}
	};

	public static Tuple2<String, InputStream> generateSharedData(String name, ACSerializable data) {
		return ACMapReduceUtils.generateSharedData(name, data);
	}

	/** @return the locations, the location id of each point its position in the list */
	public static STLocations createLocations(List<STPoint> points) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(points.size());
			for (int id = 0; id < points.size(); id++) {
				STPoint p = points.get(id);
				out.writeInt(id);
				out.writeInt(p.getDimension());
				for (int i = 0; i < p.getDimension(); i++) {
					out.writeDouble(p.getCoordinate(i));
				}
			}
			STLocations locations = new STLocations();
			locations.readObject(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
			return locations;
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
	}

	/**
	 * @return the row (1, inputs, target) of the record's regression, or null when a value is
	 *         missing
	 */
	public static double[] regressionRow(Record record, STCSettings settings) {
		List<Integer> inputs = settings.getInputFieldList();
		double[] row = new double[inputs.size() + 2];
		row[0] = 1;
		for (int i = 0; i <= inputs.size(); i++) {
			int pos = i < inputs.size() ? inputs.get(i) : settings.getTargetField();
			double v = value(record.getField(pos));
			if (Double.isNaN(v)) {
				return null;
			}
			row[i + 1] = v;
		}
		return row;
	}

	/** @return the point of two coordinate values, or null when one is missing */
	public static STPoint point(DataVal[] coordinates) {
		double x = value(coordinates[0]);
		double y = value(coordinates[1]);
		if (Double.isNaN(x) || Double.isNaN(y)) {
			return null;
		}
		STPoint p = new STPoint(2);
		p.setCoordinate(0, x);
		p.setCoordinate(1, y);
		return p;
	}

	private static double value(DataVal v) {
		if (v == null || v.isNull() || !(v.getUnderlyingValue() instanceof Number)) {
			return Double.NaN;
		}
		return ((Number) v.getUnderlyingValue()).doubleValue();
	}

	/**
	 * @return the points and statistics of the locations of both, in point order; the cross
	 *         products of a point that both hold are added
	 */
	public static EstimationSharedData merge(EstimationSharedData a, EstimationSharedData b) {
		TreeMap<STPoint, STCLocationStatistics> all = new TreeMap<STPoint, STCLocationStatistics>(POINT_ORDER);
		for (EstimationSharedData d : new EstimationSharedData[] { a, b }) {
			if (d == null || d.getLocations() == null) {
				continue;
			}
			for (Map.Entry<Integer, STCLocationStatistics> e : d.getLocationInfo().entrySet()) {
				STPoint p = d.getLocations().getLocation(e.getKey());
				STCLocationStatistics s = all.get(p);
				if (s == null) {
					all.put(p, e.getValue());
				} else {
					addTo(s.getFcmJ(), e.getValue().getFcmJ());
				}
			}
		}
		return create(all);
	}

	/** @return the shared data of the points, the location ids in point order */
	public static EstimationSharedData create(TreeMap<STPoint, STCLocationStatistics> byPoint) {
		EstimationSharedData result = new EstimationSharedData(createLocations(new ArrayList<STPoint>(byPoint.keySet())));
		int id = 0;
		for (STCLocationStatistics s : byPoint.values()) {
			result.addInfo(id++, s);
		}
		return result;
	}

	private static void addTo(DenseSymMatrix sum, DenseSymMatrix m) {
		if (sum.getNRows() == 0) {
			sum.resize(m.getNRows());
		}
		if (m.getNRows() > 0) {
			sum.computeAXpY(1.0, m);
		}
	}
}
