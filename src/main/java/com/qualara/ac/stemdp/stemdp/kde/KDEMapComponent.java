package com.qualara.ac.stemdp.stemdp.kde;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.stemdp.stemdp.base.LocationMapComponent;
import com.qualara.ac.stemdp.stemdp.settings.BandWidthUnit;
import com.qualara.ac.stemdp.stemdp.settings.CoordinateType;
import com.qualara.ac.stemdp.stemdp.settings.SupportedParameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

import java.util.List;

/**
 * Map step of the KDE job: the kernel density of the point occurrences (by their frequency
 * weights) at each location and time point, with the quartic kernel of KDE. The bandwidth is
 * bandWidth in bandWidthUnit (turned into meters for two-dimensional coordinates and into degrees
 * for geographic ones), or, without it, bandWidthPercent percent of the diagonal of the box around
 * the locations and points.
 */
public class KDEMapComponent extends LocationMapComponent {

	private static final double METERS_PER_DEGREE = BandWidthUnit.DEGREE.getMeters();

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("stemdp", "KDE_mapper", "Mapper component for the KDE of point occurrences",
				SupportedParameters.getSupportedParameters());
	}

	double bandwidth(List<Location> locations, List<double[]> points) {
		double bw = parser.getPointOccBandWidth();
		if (bw > 0) {
			BandWidthUnit unit = parser.getPointOccBandWidthUnit();
			double meters = bw * (unit == null ? 1 : unit.getMeters());
			return parser.getCoordinateType() == CoordinateType.TWO_D ? meters : meters / METERS_PER_DEGREE;
		}
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (Location l : locations) {
			minX = Math.min(minX, l.x);
			maxX = Math.max(maxX, l.x);
			minY = Math.min(minY, l.y);
			maxY = Math.max(maxY, l.y);
		}
		for (double[] p : points) {
			minX = Math.min(minX, p[0]);
			maxX = Math.max(maxX, p[0]);
			minY = Math.min(minY, p[1]);
			maxY = Math.max(maxY, p[1]);
		}
		return Math.hypot(maxX - minX, maxY - minY) * parser.getPointOccBandWidthPercent() / 100;
	}

	@Override
	protected double[][] values(List<Location> locations, List<double[]> points, int numPoints) {
		double[][] density = new double[locations.size()][numPoints];
		KDE kde = new KDE(bandwidth(locations, points));
		for (int l = 0; l < locations.size(); l++) {
			Location loc = locations.get(l);
			for (double[] p : points) {
				density[l][(int) p[2]] += kde.computeKernelValue(Math.hypot(loc.x - p[0], loc.y - p[1])) * p[3];
			}
		}
		return density;
	}

	@Override
	protected String defaultTargetName() {
		return "outputDataModelKDE";
	}

	@Override
	protected String defaultAreaName() {
		return null;
	}
}
