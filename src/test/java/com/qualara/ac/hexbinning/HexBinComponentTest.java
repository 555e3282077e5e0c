package com.qualara.ac.hexbinning;

import static com.qualara.ac.sampling.util.StreamRun.channel;
import static com.qualara.ac.sampling.util.StreamRun.column;
import static com.qualara.ac.sampling.util.StreamRun.container;
import static com.qualara.ac.sampling.util.StreamRun.model;
import static com.qualara.ac.sampling.util.StreamRun.records;
import static com.qualara.ac.sampling.util.StreamRun.rows;
import static com.qualara.ac.sampling.util.StreamRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.analyticframework.api.binning.HexBin;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datarecord.Record;
import com.qualara.json.JsonDeflater;
import com.qualara.utilities.i18n.LocException;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * Hex bins of width 3 on x and height 2 on y, both starting at 0: column i has its centres at x =
 * 1.5 + 3i, even columns at y = 0.5 + 2j and odd ones half a row up, at y = 1.5 + 2j.
 */
public class HexBinComponentTest {

	static final String X = "{\"outField\":\"hx\",\"inField\":\"x\",\"binCount\":3,\"binWidth\":3.0,\"binStart\":0.0,\"binEnd\":9.0}";
	static final String Y = "{\"outField\":\"hy\",\"inField\":\"y\",\"binCount\":3,\"binWidth\":2.0,\"binStart\":0.0,\"binEnd\":6.0}";

	@Test
	void addsTheHexBinOfEachRecord() throws Exception {
		// (1.5, 0.5) is the centre of bin (0, 0) and (2.4, 1.3) lies in its flat part; (3.2, 0.6)
		// lies below its upper right edge y = 4 - x, (3.2, 1.2) above it, in bin (1, 0), and
		// (3.2, -0.3) below the lower right edge y = x - 3, in bin (1, -1). In the odd column 1,
		// (6.2, 2.3) lies above the upper right edge and goes one row up, to bin (2, 1).
		List<Record> out = records(run(new HexBinComponent(), params(),
				channel(model("x", "y"), rows(new double[] { 1.5, 0.5 }, new double[] { 2.4, 1.3 }, new double[] { 3.2, 0.6 },
						new double[] { 3.2, 1.2 }, new double[] { 3.2, -0.3 }, new double[] { 6.2, 2.3 })),
				container("hexBinConfig", "{\"binConfigX\":" + X + ",\"binConfigY\":" + Y + "}")));
		assertEquals(Arrays.asList(0.0, 0.0, 0.0, 1.0, 1.0, 2.0), column(out, 2));
		assertEquals(Arrays.asList(0.0, 0.0, 0.0, 0.0, -1.0, 1.0), column(out, 3));
		assertEquals(3.2, column(out, 0).get(3));
	}

	@Test
	void eachPointFallsInTheBinOfTheNearestCentre() throws Exception {
		HexBinSpec x = spec(X);
		HexBinSpec y = spec(Y);
		HexBin b = HexBinningUtils.getHexBin(x, y, new HexBin.HexBinKey(1, 0));
		assertEquals(4.5, b.getXCenter(), 1e-12);
		assertEquals(1.5, b.getYCenter(), 1e-12);
		// In units of a third of the width and half the height (1 and 1 here) the hexagons are
		// regular once y is stretched by sqrt(3): then the bin of a point is the nearest centre's.
		Random random = new Random(5);
		for (int n = 0; n < 5000; n++) {
			double px = -4 + 16 * random.nextDouble(), py = -4 + 12 * random.nextDouble();
			HexBin.HexBinKey key = HexBinningUtils.getExactHexBinKey(x, y, px, py);
			double own = distance(HexBinningUtils.getHexBin(x, y, key), px, py);
			for (int i = key.getXId() - 2; i <= key.getXId() + 2; i++) {
				for (int j = key.getYId() - 2; j <= key.getYId() + 2; j++) {
					double other = distance(HexBinningUtils.getHexBin(x, y, new HexBin.HexBinKey(i, j)), px, py);
					assertTrue(own <= other + 1e-9, px + "," + py + " in " + key + " but nearer to " + i + "," + j);
				}
			}
		}
	}

	/** the component's required parameter: the same config as the container holds */
	static Parameters params() throws Exception {
		return new Parameters(new HexBinConfig(spec(X), spec(Y)).toAFParameter());
	}

	static HexBinSpec spec(String json) throws Exception {
		return HexBinSpec.createHexBinSpec(new JsonDeflater().deflateObject(new StringReader(json)));
	}

	static double distance(HexBin bin, double px, double py) {
		double dx = bin.getXCenter() - px, dy = (bin.getYCenter() - py) * Math.sqrt(3);
		return Math.sqrt(dx * dx + dy * dy);
	}

	@Test
	void aConfigWithoutTheYSpecIsRefused() {
		LocException e = assertThrows(LocException.class, () -> run(new HexBinComponent(), params(),
				channel(model("x", "y"), rows(new double[] { 1, 1 })), container("hexBinConfig", "{\"binConfigX\":" + X + "}")));
		assertEquals("AEQFC3744E", e.getLocMsg().getCode());
	}
}
