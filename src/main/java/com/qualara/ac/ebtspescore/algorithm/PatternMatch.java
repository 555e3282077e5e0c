/*
 * Scores a stream of records against mined sequence patterns, one entity at a time. Records for
 * one entity ID are taken to arrive consecutively; a change of ID closes the group. Up to
 * `maxPatternLength - 1` most recent records are kept, newest first, in `tmpRecords`. When a group
 * closes, its records are turned into `Node`s: an event-type code, an event-value code and a
 * discretized time interval. These are matched against patterns sorted by the configured method.
 * Each call to `findPatterns` returns the next non-empty batch of 3-field records (entity ID,
 * pattern ID, confidence or vsupport), or null or empty once the input is used up.
 */
package com.qualara.ac.ebtspescore.algorithm;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.ebtspe.algorithm.DiscreteRule;
import com.qualara.ac.ebtspe.mr.reducer.timeintervaldiscret.Transformer;
import com.qualara.ac.ebtspescore.base.Node;
import com.qualara.ac.ebtspescore.base.Pattern;
import com.qualara.ac.ebtspescore.base.PatternXMLParse;
import com.qualara.ac.ebtspescore.setting.CompareMethod;
import com.qualara.ac.ebtspescore.setting.Setting;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PatternMatch {
	private static  Logger log = Logger.getLogger(PatternMatch.class);

	protected PatternXMLParse xmlParser=null;
	protected RecordIterator recordIterator=null;
	protected int maxPatternLength=0;
	protected List<Pattern> sortedPatterns=null;
	
	protected VarList varList=null;
	
	protected Encoder entityIDEncoder = null;
	protected Encoder eventTypeEncoder = null;
	protected Encoder eventValueEncoder = null;
	
	/**
	 * One more than the largest event-type code in the patterns, used as the code for missing
	 * event types. For example, a largest code of 7 maps missing types to 8.
	 */
	private int et_cat_num=0;
	
	/**
	 * `tmpUid` is the entity whose records are buffered; it is null between entities at end of
	 * input.
	 */
	private String tmpUid=null;
	private List<Record> tmpRecords=new ArrayList<Record>();
	
	protected Setting setting;
	
	private boolean isEventValueRealType = true;
	
	DiscreteRule timeDis=null;
	Map<Integer, DiscreteRule> eventValueDis=null;
	
	Transformer timeInterTrans=null;
	
	int caseId=1;
	
	public PatternMatch(Setting setting,VarList varList,RecordIterator recordIterator,
			PatternXMLParse xmlParser) {
		this.setting=setting;
		this.varList=varList;
		this.recordIterator=recordIterator;
		this.xmlParser=xmlParser;
		
		timeInterTrans=Transformer.newInstance(xmlParser.getTransMethod());
		
		init();
	}
	
	private void init() {
		maxPatternLength=xmlParser.getMaxPatternLength();
		sortedPatterns=xmlParser.getSortedPatterns(setting.getMethod());
		
		entityIDEncoder = varList.getVar(setting.getIdInd()).getEncoder();
		eventTypeEncoder = varList.getVar(setting.getEtInd()).getEncoder();
		this.et_cat_num=xmlParser.getLargestETcode()+1;
		if (setting.hasEVField()) {
			eventValueEncoder = varList.getVar(setting.getEvInd()).getEncoder();
		}
		
		timeDis=new DiscreteRule(xmlParser.getTi_cutPoints());
		// Continuous event values get one `DiscreteRule` per event-type code, keyed by that code.
		if(xmlParser.hasEvFields() && !xmlParser.isEVCategorical()) {
			eventValueDis=new HashMap<Integer,DiscreteRule>();
			for(Map.Entry<Integer, double[]> oneEnt: xmlParser.getEv_cont().entrySet()) {
				eventValueDis.put(oneEnt.getKey(), new DiscreteRule(oneEnt.getValue(),oneEnt.getKey().intValue()));
			}
		}
		// Decides whether raw non-categorical event values are read as `RealVal` or `IntVal` in
		// `getEventValue`.
		if (setting.hasEVField() && varList.getVar(setting.getEvInd()).getStorage()
                .compareTo(VariableStorage.Real) != 0) {
            isEventValueRealType = false;
        }
	}
	
	public List<Record> findPatterns(){
		// With a maximum length of 1 or less the buffer would hold no records, so `null` is
		// returned at once.
		if(maxPatternLength<=1)
			return null;
		List<Record> res=null;
		// Keeps reading until some entity yields matches. An entity with no match gives an empty
		// list, and the loop moves on to the next one.
		while(((res==null) || (res.size()==0))&& recordIterator.hasNext()) {
			Record rc= recordIterator.next();
			String uid=encodeEntityID(rc);
			if (tmpUid==null) {
				tmpUid=uid;
			}
			
			if(tmpUid.equals(uid)) {
				updateTmpRecord(rc);
			}
			else {
				res=findPatterns4one();
				tmpUid=uid;
				updateTmpRecord(rc);
			}
		}
		// After the input is exhausted the last buffered entity is flushed once. Resetting
		// `tmpUid` makes a later call return `null`.
		if(((res==null) || (res.size()==0)) && tmpUid != null  && tmpRecords.size()>0) {
			res=findPatterns4one();
			tmpUid=null;
		}
		
		return res;
	}
	
	private List<Record> findPatterns4one(){
		List<Record> res=new ArrayList<Record>();
		
		List<Node> lastNodeOfThisUid=userLastNodes();
		List<Pattern> matches=findTopNMatchedPatterns(lastNodeOfThisUid,setting.getTopn());
		for(Pattern one: matches) {
			final DataVal[] thisRec=new DataVal[3];
			// All buffered records share one entity ID; the newest one supplies it.
			thisRec[0]=tmpRecords.get(0).getField(setting.getIdInd());
			thisRec[1]=new IntVal(one.getPatternId());
			// The score field is the pattern's confidence under `CONFIDENCE`, and its vsupport
			// under any other method.
			thisRec[2]=new RealVal(setting.getMethod().equals(CompareMethod.CONFIDENCE)
					?one.getConfidence():one.getVsupport());
			res.add(new Record() {
				DataVal[] oneRec=thisRec;
				
				@Override
				public DataVal getField(int pos) {
					return oneRec[pos];
				}

				@Override
				public int getNumFields() {
					return 3;
				}
				
			});
		}
		
		// The buffer is cleared so the next entity starts empty.
		tmpRecords.clear();
		return res;
	}
	
	/**
	 * Patterns are taken in `sortedPatterns` order, so the first `topN` matches are the best ones
	 * by that order. With `topN` of 0 or less the size check stops the loop after the first
	 * pattern, giving at most one match.
	 */
	private List<Pattern> findTopNMatchedPatterns(List<Node> oneNodes, int topN){
		List<Pattern> res = new ArrayList<Pattern>();
		for (Pattern one : sortedPatterns) {
			if (one.isMatch(oneNodes)) {
				res.add(one);
			}
			if (res.size() >= topN) {
				break;
			}
		}
		return res;
	}
	
	private List<Node> userLastNodes(){
		List<Node> res=new ArrayList<Node>();
		
		double ev_encoded;
		int et,ev=-1;
		double ti_values;
		int ti;
		
		double lastTI=Double.NaN;
		
		// `tmpRecords` is newest first, so walking from the end builds nodes oldest to newest.
		for(int i=tmpRecords.size()-1;i>=0;i--) {
			Record one=tmpRecords.get(i);
			et=Double.valueOf(encodeEventType(one)).intValue();
			// Event value stays -1 when there is no event-value field, or when there is no rule
			// for this event type.
			ev=-1;
			if (setting.hasEVField()) {
				ev_encoded=getEventValue(one);
				if (xmlParser.isEVCategorical()) {
					ev=Double.valueOf(ev_encoded).intValue();
				}
				else if(eventValueDis.get(et)!=null) {
					ev=eventValueDis.get(et).discretize(ev_encoded);
				}
			}
			
			// The oldest record gets no interval. Later ones measure time from it, e.g. times 10,
			// 13, 20 give raw gaps 3 and 10 before transform and discretization.
			if(i==tmpRecords.size()-1){
				res.add(new Node(et,ev));
				lastTI=getEventTime(one);
			}
			else {
				ti_values=timeInterTrans.transform(getEventTime(one)-lastTI);
				ti=timeDis.discretize(ti_values);
				res.add(new Node(et,ev,ti));
			}
		}
		
		return res;
	}
	
	private void updateTmpRecord(Record rc){
		// Newest goes to index 0. Once the size exceeds `maxPatternLength - 1`, the oldest is
		// dropped. With a maximum length of 4, records a1 to a5 leave a5, a4 and a3.
		tmpRecords.add(0,rc);
		if(tmpRecords.size()>maxPatternLength-1) {
			tmpRecords.remove(maxPatternLength-1);
		}
	}
	
	private String encodeEntityID(Record record) {
		// Integer IDs are turned into strings so that `equals` compares IDs of either storage
		// type.
		if(varList.getVar(setting.getIdInd()).getStorage().equals(VariableStorage.Integer)) {
			return String.valueOf(((IntVal)record.getField(setting.getIdInd())).getVal());
		}
		return ((StringVal)record.getField(setting.getIdInd())).getVal();
	}
	
	private double getEventTime(Record record) {
		return ((RealVal)record.getField(setting.getTimeInd())).getVal();
	}
	
	private double getEventValue(Record record) {
		if (varList.getVar(setting.getEvInd()).isCategorical()) {
			double evEnc = eventValueEncoder.encodeConst(record
					.getField(setting.getEvInd()));
			// A missing categorical value is coded as the number of categories, one past the last
			// valid code.
			return MissingValue.isMissing(evEnc) ? eventValueEncoder.getNumOfCategories()
					: evEnc;
		}
		if (isEventValueRealType) {
			return ((RealVal)record.getField(setting.getEvInd())).getVal();
		}
		return ((IntVal)record.getField(setting.getEvInd())).getVal();
	}
	
	private double encodeEventType(Record record) {
		double etEnc = eventTypeEncoder.encodeConst(record
				.getField(setting.getEtInd()));
		// A missing event type is coded as `et_cat_num`.
		return MissingValue.isMissing(etEnc) ? et_cat_num : etEnc;
	}
}
