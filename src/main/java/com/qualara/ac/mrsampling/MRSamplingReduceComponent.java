/*
 * Reducer side of a two-stage sampling job. It reads the first plain input record channel and
 * offers two output channels: one with the selected records and a custom channel with a single
 * count record. In single-stage mode every input record passes through unchanged. Otherwise the
 * leading records keyed 0 carry per-mapper counts, which are summed; a no-replacement sampler then
 * decides which data records to keep, and the key field is stripped from each kept record. The
 * outputCount field links the two channels: the record iterator raises it, and the metadata record
 * reads it only when its field is requested.
 */
package com.qualara.ac.mrsampling;

import com.qualara.ac.mrsampling.i18n.Messages;
import com.qualara.ac.mrsampling.sampler.NoReplacementSampler;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.KeyedRecordIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.i18n.LocMsg;

import org.apache.log4j.Logger;

public class MRSamplingReduceComponent implements AnalyticComponent, RecordProducer {
    
    private static final Logger log = Logger.getLogger(MRSamplingReduceComponent.class); 
    
    /**
     * Built in init and read by fetchNext and RecordSelector, so init must run before any output
     * record is fetched.
     */
    MRSamplingSettings settings;
    /**
     * Stays null until setInputData runs; both the record channel's data model and its iterator
     * dereference it.
     */
    private RecordChannel inputChannel; 
    /**
     * Counts records handed out by the selected-record iterator; it is read when the metadata
     * record's field is requested, not when that record is created.
     */
    private long outputCount = 0;

 
    /**
     * Sampling reducer component cancel methods
     */
    @Override
    public void cancel() {
        // Do nothing as this component lacks state.       
    }

    /**
     * Sampling reducer component descriptor methods
     */
    @Override
    public ComponentDescriptor getDescriptor() {
          return new ComponentDescriptor() {

                @Override
                public String getCopyright() {
                    return "(c) Copyright Example Corp. 2012";
                }

                @Override
                public String getDescription() {
                    return "Map Reduce Sampling Reducer Component";
                }

                @Override
                public Parameters getSupportedParameters() {
                    return MRSamplingSettings.getSupportedParameters();
                }

                @Override
                public String getVendor() {
                    return "Example Corp";
                }

                @Override
                public String getVersion() {
                    return "1.0.0.0";
                }

                @Override
                public String getComponentId() {
                    return "reducer";
                }

                @Override
                public String getModuleId() {
                    return "mrsampling";
                }

            };
    }

 
    /**
     * Sampling reducer component initializer
     */
    @Override
    public void init(ComponentContext ctx, Parameters params) {
        settings = new MRSamplingSettings(params, ctx);
        log.debug("Init component : "+this.getClass().getName());
        log.debug(settings.getDisplayable());
    }

    @Override
    public void release() {
        // Do nothing as this component lacks state.       
    }


    /**
     * Unused set the input containers methods
     *
     * @param containerChannels unused
     */
    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> containerChannels) {
        // Unused
    }

    /**
     * This component can only sample 1 input so we ignore any channels other than the first and discard them.
     *
     * @param inputData
     */
    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Custom record channels are filtered out first, and only the first remaining channel is
        // kept.
        Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
        if (it.hasNext()) {
            {
                inputChannel = it.next();
                log.debug("@@ DATAMODEL "+inputChannel.getDataModel().toXmlString());
            }
        } else {
            // With no plain record channel there is nothing to sample, so setup fails here.
            throw new ComponentException(new LocMsg(Messages.MISSING_INPUT_DATA));
        }
    }
   
    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() { 
       // Yields exactly two channels: index 0 is the record channel and index 1 the metadata
       // channel; any further next() returns null.
       return new Traversable<RecordChannel>() {
            int index = -1;
            final int channelCount = 2;
                
            @Override
            public boolean hasNext() {
                return index + 1 < channelCount;
            }

            @Override
            public RecordChannel next() {
                RecordChannel channel = null;
                index++;
                if (index == 0) {
                    channel = makeKeyedRecordChannel();
                }
                else if (index == 1) {
                    channel = makeKeyedMetaDataChannel();
                }
                return channel;
            }
       };
    }
    
    private RecordChannel makeKeyedRecordChannel() {
    	return new RecordChannel() {

               @Override
               public DataModel getDataModel() {
                   return inputChannel.getDataModel();
               }

               @Override
               public String getName() {
                   return "ReducerRecordChannel";
               }

               @Override
               public KeyedRecordIterator getRecordIterator() {
                       return makeSelectedRecordIterator();
               }

        };
    }

    private RecordChannel makeKeyedMetaDataChannel() {
        return new CustomRecordChannel() {

               @Override
               public DataModel getDataModel() {
                   // A single INT field named count, which matches the one field the metadata
                   // record returns at position 0.
                   return new DataModel() {{
                   	fields = new Fields() {{
                   		addField(new Field() {{
                       		name = "count";
                       		storage = Storage.INT;
                   		}});
                   	}};
                   }};
               }

               @Override
               public String getName() {
                   return "ReducerMetaDataChannel";
               }

               @Override
               public KeyedRecordIterator getRecordIterator() {
                       return makeKeyedMetaDataIterator();
               }

        };
    }

    private KeyedRecordIterator makeKeyedMetaDataIterator() {
    	// One-shot iterator: the first next() builds the record and later calls return null;
    	// progress is always reported as complete.
    	return new KeyedRecordIterator() {
    		boolean hasRecord = true;
    		@Override
    		public boolean hasNext() {
    			return hasRecord;
    		}

    		@Override
    		public KeyedRecord next() {
        		KeyedRecord keyRec = null;
        		if (hasRecord) {
        			hasRecord = false;
        			Record rec = new Record() {
        				
    					@Override
    					public DataVal getField(int pos) {
    						DataVal val = null;
    						if (pos == 0) {
    							// Reading outputCount here, rather than when the record is built,
    							// means the value covers every record consumed before this field
    							// is asked for.
    							val = new IntVal(outputCount);
    							log.debug("Output count="+outputCount);
    						}
    						return val;
    					}

    					@Override
    					public int getNumFields() {
    						return 1;
    					}
        				
        			};
        			keyRec = new KeyedRecord("ReducerRecord", rec);
        		}
    			return keyRec;
    		}

    		@Override
    		public float getProgress() {
    			return 1;
    		}
    		
    	};
	}

	private KeyedRecordIterator makeSelectedRecordIterator() {
    	return new KeyedRecordIterator() {

    		// A new input iterator is requested each time getRecordIterator is called on the
    		// record channel.
    		private SelectedRecordIterator selectedRecIter = new SelectedRecordIterator(inputChannel.getRecordIterator());

    		@Override
    		public boolean hasNext() {
    			return selectedRecIter.hasNext();
    		}

    		@Override
    		public KeyedRecord next() {
    			// Each record returned here raises the total that the metadata channel reports.
    			++outputCount;
    			return new KeyedRecord("ReducerRecord", selectedRecIter.next());
    		}

    		@Override
    		public float getProgress() {
    			return selectedRecIter.getProgress();
    		}
    		
    	};
    }
        
    /**
     * Look-ahead iterator: hasNext fetches one record and caches it in currentRecord, and next
     * hands that record over and clears the flag.
     */
    private class SelectedRecordIterator implements RecordIterator {
    	private RecordIterator inputIter = null;
    	private boolean hasRecord = false;
    	private Record currentRecord = null;
    	private boolean countsProcessed = false;
    	private RecordSelector recordSelector = null;
    	
    	SelectedRecordIterator(RecordIterator inputIter) {
    		this.inputIter = inputIter;
    	}
    	
		@Override
		public boolean hasNext() {
			// The flag keeps repeated hasNext calls from consuming further input.
			if (!hasRecord) {
				hasRecord = fetchNext();
			}
			return hasRecord;
		}

		@Override
		public Record next() {
			if (!hasRecord) {
				fetchNext();
			}
			// Clearing the flag makes the next hasNext fetch a fresh record instead of returning
			// this one again.
			hasRecord = false;
			return currentRecord;
		}

		@Override
		public float getProgress() {
			return inputIter.getProgress();
		}

		private boolean fetchNext() {
			boolean fetched = false;
			
			// Single-stage mode copies records as they are, key field included, and does no
			// sampling.
			if (settings.isSingleStage()) {
					if (inputIter.hasNext()) {
						currentRecord = inputIter.next();
						fetched = true;;
					}
			}
			else {
				// On the first fetch, count records are consumed until the first data record
				// appears; the selector can only be sized once every count has been summed.
				if (!countsProcessed) {
					long recordsFromMappers = 0L;
					long originalRecordCount = 0L;
					// Records keyed 0 carry the mapper counts and come before the data records
					while (inputIter.hasNext()) {
						Record rec = inputIter.next();
						// Key 0 marks a count record: field 1 holds an original count and field 2
						// the records sent by a mapper. Example: (0, 1000, 50) and (0, 800, 40)
						// give originalRecordCount 1800 and recordsFromMappers 90.
						if (rec.getField(0).equals(new IntVal(0))) {
							recordsFromMappers += ((IntVal)rec.getField(2)).getVal();;
							originalRecordCount += ((IntVal)rec.getField(1)).getVal();
						}
						else {
							countsProcessed = true;
							log.debug("Original records="+originalRecordCount+", records from mappers="+recordsFromMappers);
							// Example: with 90 records from the mappers and a maximum of 30, the
							// sampler keeps 30; with a maximum of 100, no sampler is made and
							// every record is kept.
							recordSelector = new RecordSelector(recordsFromMappers, settings.getMaxSample());
							if (recordSelector.keep()) {
								currentRecord = stripKeyField(rec);
								fetched = true;
							}
							else {
								// countsProcessed is now true, so this recursive call takes the
								// else branch and keeps scanning for the next data record to keep.
								fetched = fetchNext();
							}
							// Leaves the count loop after the first data record, so later records
							// go through the selection branch.
							break;
						}
					}
				}
				else {
					// Rejected records are still consumed, so the selector is asked exactly once
					// for each data record, in input order.
					while (!fetched && inputIter.hasNext()) {
						if (recordSelector.keep()) {
							currentRecord = stripKeyField(inputIter.next());
							fetched = true;
						}
						else {
							inputIter.next();
						}
					}
				}
			}
			// False means the input ran out before another record was kept.
			return fetched;
		}
    	
    }

    /**
     * Wraps the record rather than building a new one: position i reads field i+1 and the field
     * count drops by one, hiding the key at position 0.
     */
    private Record stripKeyField(final Record recordWithKey) {
        final Record originalRec = recordWithKey;
        return new Record() {

            @Override
            public DataVal getField(int pos) {
                return originalRec.getField(pos+1);
            }

            @Override
            public int getNumFields() {
                return originalRec.getNumFields() - 1;
            }

        };
    }
    
    /**
     * keep() is called once per data record, in order, as the sampler steps through the data
     * records.
     */
    private class RecordSelector {
    	private NoReplacementSampler sampler;

    	/**
    	 * 
    	 * @param totalRecords number of records received from the mappers
    	 * @param desired maximum number of records to keep
    	 */
    	RecordSelector(long totalRecords, long desired) {
    		// A sampler is made only when the maximum is below the total; otherwise sampler stays
    		// null and keep() accepts every record. The seed is the component seed plus the
    		// context seed.
    		if (desired < totalRecords) {
    			sampler = new NoReplacementSampler(totalRecords, desired, settings.getRandomSeed());
    		}
    	}
    	
    	boolean keep() {
    		// A nonzero weight from the sampler means the current record is kept.
    		return (sampler == null) ? true : sampler.getWeight() != 0;
    	}
    }
    
}
