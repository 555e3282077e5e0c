package com.qualara.ac.binning;

import com.qualara.ac.binning.i18n.Messages;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.json.JObject;
import com.qualara.json.JsonWriter;
import com.qualara.utilities.i18n.LocMsg;

/**
 * Equal frequency binning settings: the number of tiles (quantiles) the values are split into.
 */
public class TileBinningSettings extends BinningAlgorithmSettings {

	private static final String TILES = "tiles";

	/** number of tiles, more than one */
	private int tiles;

	/** construct binning settings from the specified JSON object */
	TileBinningSettings(JObject method) {
		Integer intValue = method.getInt(TILES);
		if (intValue == null) {
			throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, TILES));
		}
		this.tiles = checkedTiles(intValue.intValue());
	}

	/** construct binning settings from the specified AF parameter value */
	TileBinningSettings(StructParamValue methodParmValue) {
		Parameter tilesParm = methodParmValue.get(TILES);
		if (tilesParm == null) {
			throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, TILES));
		}
		this.tiles = checkedTiles(tilesParm.getValueAs(IntParamValue.class).getValue().intValue());
	}

	/** Returns the tile count if it is greater than one, otherwise rejects it */
	private static int checkedTiles(int tiles) {
		if (tiles <= 1) {
			throw new ComponentException(new LocMsg(Messages.INVALID_TILE_SIZE, tiles));
		}
		return tiles;
	}

	/** @return BinningMethod.equalFrequency */
	@Override
	public BinningMethod getBinningMethod() {
		return BinningMethod.equalFrequency;
	}

	@Override
	public String toJsonString(boolean compact) {
		JsonWriter writer = new JsonWriter(compact);
		writer.openObject();
		writer.field(NAME, getBinningMethod().name());
		writer.field(TILES, tiles);
		writer.closeObject();
		return writer.toString();
	}

	@Override
	public StructParamValue toStructParameterValue() {
		return new StructParamValue(new Parameter(NAME, new StringParamValue(getBinningMethod().name())),
				new Parameter(TILES, new IntParamValue(tiles)));
	}
}
