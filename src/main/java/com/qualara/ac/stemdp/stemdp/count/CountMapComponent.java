package com.qualara.ac.stemdp.stemdp.count;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.stemdp.stemdp.base.LocationMapComponent;
import com.qualara.ac.stemdp.stemdp.settings.SupportedParameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.geometry.Point;

import java.util.List;

/**
 * Map step of the count job: counts the point occurrences (by their frequency weights) of each
 * layout location at each time point. A point belongs to the location whose polygon holds it, or,
 * when no location has a polygon, to the nearest location.
 */
public class CountMapComponent extends LocationMapComponent {

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("stemdp", "count_mapper", "Mapper component for the count of point occurrences",
				SupportedParameters.getSupportedParameters());
	}

	@Override
	protected double[][] values(List<Location> locations, List<double[]> points, int numPoints) {
		double[][] counts = new double[locations.size()][numPoints];
		boolean shapes = false;
		for (Location loc : locations) {
			shapes |= loc.shape != null;
		}
		for (double[] p : points) {
			int best = -1;
			double bestDist = Double.MAX_VALUE;
			for (int l = 0; l < locations.size(); l++) {
				Location loc = locations.get(l);
				if (shapes) {
					if (loc.shape != null && geometry.contain(loc.shape, new Point(p[0], p[1]))) {
						best = l;
						break;
					}
				} else {
					double d = Math.hypot(loc.x - p[0], loc.y - p[1]);
					if (d < bestDist) {
						bestDist = d;
						best = l;
					}
				}
			}
			if (best >= 0) {
				counts[best][(int) p[2]] += p[3];
			}
		}
		return counts;
	}

	@Override
	protected String defaultTargetName() {
		return "outputDataModelCount";
	}

	@Override
	protected String defaultAreaName() {
		return "outputDataModelRegionSize";
	}
}
