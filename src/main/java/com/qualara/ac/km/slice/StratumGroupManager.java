package com.qualara.ac.km.slice;

import com.qualara.ac.acbase.tuple.IIPair;
import com.qualara.ac.aclifetime.dp.DPSharedData;
import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *         This class manages stratum and group.
 *         They are the fields specified in settings.
 *         By this class, they will be mapped to and from integer records.
 *         Maintains active partition.
 */
public class StratumGroupManager implements SliceManager {

	// maps missing removed, valid stratum to and from records, to and from partition
	private Map<ArrayList<DataVal>, Integer> stratum2Index = new HashMap<ArrayList<DataVal>, Integer>();// valid stratum
	// records to
	// integer
	// records
	private Map<ArrayList<DataVal>, Integer> group2Index = new HashMap<ArrayList<DataVal>, Integer>();// valid group records
																																															// to integer
																																															// records

	private Map<Integer, ArrayList<DataVal>> index2Stratum = new HashMap<Integer, ArrayList<DataVal>>();// integer records
																																																			// to valid
																																																			// stratum
																																																			// records
	private Map<Integer, ArrayList<DataVal>> index2Group = new HashMap<Integer, ArrayList<DataVal>>(); // integer records to
																																																			// valid group records

	Map<IIPair, IIPair> stratumGroups = new HashMap<IIPair, IIPair>();// used internally to manage partitions

	protected Encoder[] groupEncoder = null;
	protected Encoder[] strataEncoder = null;
	protected int[] groupIndexes;
	protected int[] strataIndexes;
	private DPSettings settings;
	private VarList varList;

	// returned when no strata or group fields are specified
	private List<DataVal> total = new ArrayList<DataVal>();

	public void init(DPSettings settings, VarList varList, DPSharedData dpSharedData) {
		initFromSettings(settings, varList);

		// if they are saved in shared memory, then use them
		if (dpSharedData != null) {
			setStratum2Index(dpSharedData.getStratum2Index());
			setGroup2Index(dpSharedData.getGroup2Index());
			// The reverse maps are rebuilt from the shared forward maps so that both directions
			// refer to the same entries after loading.
			setIndex2Stratum(DPUtils.swapKeyAndValue(getStratum2Index()));
			setIndex2Group(DPUtils.swapKeyAndValue(getGroup2Index()));
		}

	}

	// uses the given stratum and group maps
	public void init(DPSettings settings, VarList varList, Map<ArrayList<DataVal>, Integer> stratum2Index,
			Map<ArrayList<DataVal>, Integer> group2Index) {
		initFromSettings(settings, varList);

		// A null argument leaves the map created at field initialisation, so new strata can still
		// be added during extraction.
		if (stratum2Index != null) {
			setStratum2Index(stratum2Index);
			setIndex2Stratum(DPUtils.swapKeyAndValue(stratum2Index));
		}

		if (group2Index != null) {
			setGroup2Index(group2Index);
			setIndex2Group(DPUtils.swapKeyAndValue(group2Index));
		}

	}

	private void initFromSettings(DPSettings settings, VarList varList) {
		this.varList = varList;
		this.settings = settings;
		if (varList != null) {
			groupIndexes = this.settings.getGroupFieldIndexes();
			strataIndexes = this.settings.getStrataFieldIndexes();

			if (groupIndexes != null) {
				groupEncoder = new Encoder[groupIndexes.length];
				int i = 0;
				for (int j : groupIndexes) {
					// Encoders are stored in the same order as the field indexes, so encoder i
					// belongs to field groupIndexes[i].
					groupEncoder[i] = varList.getVar(j).getEncoder();
					if (groupEncoder[i] == null) {
						// Fields without their own encoder fall back to a categorical encoder so
						// every position has one.
						groupEncoder[i] = new CategoricalEncoder();
					}
					i++;
				}
			}

			if (strataIndexes != null) {
				strataEncoder = new Encoder[strataIndexes.length];
				int i = 0;
				for (int j : strataIndexes) {
					strataEncoder[i] = varList.getVar(j).getEncoder();
					if (strataEncoder[i] == null) {
						strataEncoder[i] = new CategoricalEncoder();
					}
					i++;
				}
			}
		}
	}

	private String index2StratumString(IIPair pair) {
		String result = new String();
		ArrayList<DataVal> strata = getIndex2Stratum().get(pair.first);
		int i = 0;
		// Position i in the stored stratum matches strata field i, which supplies the name printed
		// before the value, e.g. "region:north,size:2".
		for (DataVal stratum : strata) {
			if (i != 0)
				result += ",";
			result += varList.getVar(settings.getStrataFieldIndexes()[i]).getName();
			result += ":";
			result += stratum.toString();
			i++;
		}
		return result;
	}

	public String index2GroupString(IIPair pair) {

		String result = new String();
		int i = 0;
		ArrayList<DataVal> groups = getIndex2Group().get(pair.second);
		for (DataVal group : groups) {
			if (i != 0)
				result += ",";
			result += varList.getVar(settings.getGroupFieldIndexes()[i]).getName();
			result += ":";
			result += group.toString();
			i++;
		}
		return result;
	}

	@Override
	public String toString(IIPair key) {
		String result = "";
		// -1 in either half of the key marks that part as absent; a comma joins them only when
		// both are present.
		if (key.first != -1)
			result += index2StratumString(key);
		if (key.second != -1) {
			if (key.first != -1)
				result += ",";
			result += index2GroupString(key);
		}
		return result;
	}

	@Override
	public String toString(int index) {
		return null;
	}

	public List<DataVal> extractStratum(Record record) {
		ArrayList<DataVal> stratum = new ArrayList<DataVal>();
		if (strataIndexes != null) {

			boolean included = DPUtils.getValuesByIndexes(stratum, record, strataIndexes, strataEncoder,
					settings.getStrataMissingTreatment());

			// if not missing, then map it to
			// integer stratum
			if (included) {
				Integer index = getStratum2Index().get(stratum);

				// if exists
				if (index != null) {
					// Returns the list already stored for this index, not the freshly built one,
					// so equal strata share one list instance across records.
					return getIndex2Stratum().get(index);
				}

				// if new item, then add it to the map
				else {
					// The next index is the current map size, so indexes stay dense from 0 as long
					// as entries are only added here; the first new stratum gets 0, the third gets
					// 2.
					index = getStratum2Index().size();
					getStratum2Index().put(stratum, index);
					getIndex2Stratum().put(index, stratum);
					return stratum;
				}
			}
			// return null when missing and not included
			return null;
		}
		// when no strata are specified
		else {
			// With no strata fields every record maps to the same shared empty list; callers must
			// not modify it.
			return total;
		}
	}

	public List<DataVal> extractGroup(Record record) {
		ArrayList<DataVal> group = new ArrayList<DataVal>();
		if (groupIndexes != null) {

			boolean included = DPUtils.getValuesByIndexes(group, record, groupIndexes, groupEncoder,
					settings.getGroupMissingTreatment());

			// if not missing, then put the group records to the map
			if (included) {
				Integer index = getGroup2Index().get(group);
				if (index != null) {
					return getIndex2Group().get(index);
				}
				// if new item, then add it to the map
				else {
					// Same dense numbering as strata: a new group takes the current map size as
					// its index, and the reverse map is updated in the same step so both stay
					// inverse.
					index = getGroup2Index().size();
					getGroup2Index().put(group, index);
					getIndex2Group().put(index, group);
					return group;
				}
			}
			// return null when missing and not included
			return null;
		}
		// when no group are specified
		else {
			return total;
		}
	}

	@Override
	public Integer encodeStratum(Record record) {
		// -1 means "no strata configured" and is distinct from null, which means the record's
		// stratum was excluded as missing.
		if (strataIndexes == null || strataIndexes.length == 0 || stratum2Index == null)
			return -1;

		if (settings.getBinning() == null) {
			return DPUtils.encodeArray(record, strataIndexes, strataEncoder, settings.getStrataMissingTreatment(),
					getStratum2Index());
		} else { // with binning, explicitly insert the stratum into the map
			ArrayList<DataVal> stratum = new ArrayList<DataVal>();
			boolean included = DPUtils.getValuesByIndexes(stratum, record, strataIndexes, strataEncoder,
					settings.getStrataMissingTreatment());
			if (included) {
				Integer index = stratum2Index.get(stratum);
				if (index != null)
					return index;
				else {
					index = stratum2Index.size();
					stratum2Index.put(stratum, index);
					index2Stratum.put(index, stratum);
				}

				return index;
			}
			// Null signals the record is excluded by the missing-value treatment for strata.
			return null;
		}
	}

	@Override
	public Integer encodeGroup(Record record) {
		// -1 means "no group fields configured"; null below means the record's group was excluded
		// as missing.
		if (groupIndexes == null || groupIndexes.length == 0 || group2Index == null)
			return -1;

		if (settings.getBinning() == null) {
			return DPUtils.encodeArray(record, groupIndexes, groupEncoder, settings.getGroupMissingTreatment(),
					getGroup2Index());
		} else { // with binning, explicitly insert the group into the map

			ArrayList<DataVal> group = new ArrayList<DataVal>();
			boolean included = DPUtils.getValuesByIndexes(group, record, groupIndexes, groupEncoder,
					settings.getGroupMissingTreatment());

			if (included) {
				Integer index = group2Index.get(group);
				if (index != null)
					return index;
				else {
					// The index is taken from the map size before the put, so a new group never
					// reuses an existing index.
					index = getGroup2Index().size();
					group2Index.put(group, index);
					index2Group.put(index, group);
				}

				return index;
			}

			return null;
		}
	}

	@Override
	public List<DataVal> decodeStratum(Integer key) {

		return null;
	}

	@Override
	public List<DataVal> decodeGroup(Integer key) {
		return null;
	}

	public Map<ArrayList<DataVal>, Integer> getStratum2Index() {
		return stratum2Index;
	}

	public void setStratum2Index(Map<ArrayList<DataVal>, Integer> stratum2Index) {
		this.stratum2Index = stratum2Index;
	}

	public Map<ArrayList<DataVal>, Integer> getGroup2Index() {
		return group2Index;
	}

	public void setGroup2Index(Map<ArrayList<DataVal>, Integer> group2Index) {
		this.group2Index = group2Index;
	}

	// used to maintain the properties of map stratum, group
	@Override
	public IIPair replace(IIPair key) {
		// Keeps one canonical instance per distinct key: the first key seen is stored and returned
		// for every later equal key.
		IIPair replace = stratumGroups.get(key);
		if (replace != null) {
			return replace;
		}
		stratumGroups.put(key, key);
		return key;
	}

	public Map<Integer, ArrayList<DataVal>> getIndex2Stratum() {
		return index2Stratum;
	}

	public void setIndex2Stratum(Map<Integer, ArrayList<DataVal>> index2Stratum) {
		this.index2Stratum = index2Stratum;
	}

	public Map<Integer, ArrayList<DataVal>> getIndex2Group() {
		return index2Group;
	}

	public void setIndex2Group(Map<Integer, ArrayList<DataVal>> index2Group) {
		this.index2Group = index2Group;
	}
}
