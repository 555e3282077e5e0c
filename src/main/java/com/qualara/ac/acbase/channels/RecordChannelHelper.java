package com.qualara.ac.acbase.channels;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.serialization.BlockArrayOutputStream;
import com.qualara.ac.acbase.serialization.BlockID;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.KeyedRecordIterator;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * RecordChannelHelper
 * Helper class to build RecordChannel with given serializable. 
 * 
 */
public class RecordChannelHelper {
    /**
     * Generate a RecordChannel with a key and a value. Note: The value will be generated as a record only 
     * inside channel iterator: .iterator().next(). 
     * 
     * @param channelName
     * @param keyName
     * @param value
     * @return RecordChannel
     */
    public static CustomRecordChannel generateCustomRecordChannel( final String channelName, final String keyName, final ACSerializable value ) {
        // Channel with exactly one record: the given key and one opaque field holding the
        // serialized value.
        return new CustomRecordChannel() {

            @Override
            public DataModel getDataModel() {
                return new DataModel() {
                    {
                        // One typeless field, matching the single OpaqueVal returned by the
                        // record.
                        this.fields = new Fields( new Field( "BinaryBlock", Measure.TYPELESS, Storage.UNKNOWN, Role.INPUT ) );
                    }
                };
            }

            @Override
            public String getName() {
                return channelName;
            }

            @Override
            public KeyedRecordIterator getRecordIterator() {
                return new KeyedRecordIterator() {

                    private boolean hasMore = true;

                    @Override
                    public boolean hasNext() {
                        return hasMore;
                    }

                    @Override
                    public KeyedRecord next() {
                        // Only one record is produced. A second call to next() still returns a
                        // record, but hasNext() has already turned false.
                        hasMore = false;
                        final Record inRec = new Record() {
                            @Override
                            public DataVal getField( int pos ) {
                                // Serialization is deferred until the field is read and is
                                // repeated on every getField call, whatever the position.
                                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                                DataOutput dataOutput = new DataOutputStream( outStream );
                                try {
                                    value.writeObject( dataOutput );
                                } catch ( IOException e ) {
                                    // The IOException cause is dropped; only the serialization
                                    // error message is kept.
                                    throw new ACException( ACMessages.SERIALIZATION_ERROR );
                                }
                                ByteBuffer buffer = ByteBuffer.wrap( outStream.toByteArray() );
                                return new OpaqueVal( buffer );
                            }

                            @Override
                            public int getNumFields() {
                                return 1;
                            }
                        };
                        return new KeyedRecord( keyName, inRec ) {};
                    }

                    @Override
                    public float getProgress() {
                        return 0;
                    }
                };
            }
        };
    }

    /**
     * Generate Traversable to RecordChannel with a set of keys and values. Note: The values will be generated as records only 
     * inside channel iterator: .iterator().next().
     * 
     * @param channelName
     * @param data
     * @return Traversable of RecordChannel
     */

    public static Traversable<? extends CustomRecordChannel> generateTraversableCustomRecordChannel( final String channelName,
                                                                                                     final Map<String, ACSerializable> data ) {
        // Traversable that yields exactly one channel, built from the whole map.
        return new Traversable<CustomRecordChannel>() {

            boolean hasNext = true;

            @Override
            public boolean hasNext() {
                return hasNext;
            }

            @Override
            public CustomRecordChannel next() {
                hasNext = false;
                return RecordChannelHelper.generateCustomRecordChannel( channelName, data );
            }
        };
    }

    /**
     * Generate a RecordChannel with a set of Strings and Objects. Note: The value will be generated as a record only 
     * inside channel iterator: .iterator().next(). 
     * 
     * @param channelName
     * @param vals
     * @return RecordChannel
     */
    public static CustomRecordChannel generateCustomRecordChannel( final String channelName, final Map<String, ACSerializable> vals ) {
        // Channel with one single-field record per map entry, in the map's iteration order. An
        // empty map gives no records.
        return new CustomRecordChannel() {

            @Override
            public DataModel getDataModel() {
                return new DataModel() {
                    {
                        this.fields = new Fields();
                    }
                };
            }

            @Override
            public String getName() {
                return channelName;
            }

            @Override
            public KeyedRecordIterator getRecordIterator() {
                return new KeyedRecordIterator() {

                    private Iterator<Map.Entry<String, ACSerializable>> it = vals.entrySet().iterator();
                    private String key = null;

                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    // Advances the map iterator and records the key as a side effect, so each call
                    // consumes one entry.
                    private OpaqueVal buildValue() {
                        Map.Entry<String, ACSerializable> entry = it.next();
                        key = entry.getKey();
                        ACSerializable val = entry.getValue();
                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        DataOutput dataOutput = new DataOutputStream( outStream );
                        try {
                            val.writeObject( dataOutput );
                        } catch ( IOException e ) {
                            throw new ACException( ACMessages.SERIALIZATION_ERROR );
                        }
                        ByteBuffer buffer = ByteBuffer.wrap( outStream.toByteArray() );
                        return new OpaqueVal( buffer );
                    }

                    @Override
                    public KeyedRecord next() {
                        final Record inRec = new Record() {
                            // This field initializer runs during record construction. buildValue
                            // therefore sets key before the KeyedRecord below reads it.
                            OpaqueVal v = buildValue();

                            @Override
                            public DataVal getField( int pos ) {
                                return v;
                            }

                            @Override
                            public int getNumFields() {
                                return 1;
                            }
                        };
                        return new KeyedRecord( key, inRec ) {};
                    }

                    @Override
                    public float getProgress() {
                        return 0;
                    }
                };
            }
        };
    }

    /**
     * Generate a RecordChannel with a value under an empty key. Note: The value will be generated as multiple records 
     * inside channel iterator: .iterator().next().
     * Default UID and Chunk size (32 MB) will be assigned.
     * 
     * @param channelName
     * @param value
     * @return RecordChannel
     */
    public static CustomRecordChannel generateCustomRecordChannelMultiChunks( final String channelName, final ACSerializable value ) {
        // 33554432 = 32 * 1024 * 1024, a 32 MB chunk. The value is stored under the empty-string
        // key, and a fresh UID tags the blocks.
        return generateCustomRecordChannelMultiChunks( channelName, ACMapReduceUtils.createResults( "", value ), new UID().toString(),
                                                       33554432, false );

    }

    /**
     * Generate a RecordChannel with a key and a value. Note: The value will be generated as multiple records 
     * inside channel iterator: .iterator().next().
     * Default UID and Chunk size (32 MB) will be assigned.
     * 
     * @param channelName
     * @param keyName
     * @param value
     * @return RecordChannel
     */
    public static CustomRecordChannel generateCustomRecordChannelMultiChunks( final String channelName, final String keyName, final ACSerializable value ) {
        return generateCustomRecordChannelMultiChunks( channelName, ACMapReduceUtils.createResults( keyName, value ), new UID().toString(),
                                                       33554432, false );
    }

    /**
     * Generate a RecordChannel with a set of Strings and Objects. Note: The value will be generated as multiple records 
     * inside channel iterator: .iterator().next().
     * Default UID and Chunk size (32 MB) will be assigned.
     * 
     * @param channelName
     * @param vals
     * @return RecordChannel
     */
    public static CustomRecordChannel generateCustomRecordChannelMultiChunks( final String channelName, final Map<String, ACSerializable> vals ) {
        return generateCustomRecordChannelMultiChunks( channelName, vals, new UID().toString(), 33554432, false );
    }

    /**
     * Generate a RecordChannel with a set of Strings and Objects. Note: The value will be generated as multiple records 
     * 
     * @param channelName
     * @param vals
     * @param freeOriginalObject
     * @return RecordChannel
     */
    public static CustomRecordChannel generateCustomRecordChannelMultiChunks( final String channelName, final Map<String, ACSerializable> vals, boolean freeOriginalObject ) {
        return generateCustomRecordChannelMultiChunks( channelName, vals, new UID().toString(), 33554432, freeOriginalObject );
    }

    /**
     * Generate a RecordChannel with a set of Strings and Objects. Note: The value will be generated as multiple records 
     * 
     * @param channelName
     * @param vals
     * @param maxChunkSizeM
     * @return RecordChannel
     */
    public static CustomRecordChannel generateCustomRecordChannelMultiChunks( final String channelName, final Map<String, ACSerializable> vals,
                                                                              int maxChunkSizeM ) {
        // The size is given in megabytes. maxChunkSizeM must be below 2048 so that the product
        // stays within int range; for example, 4 gives 4194304 bytes.
        return generateCustomRecordChannelMultiChunks( channelName, vals, new UID().toString(), maxChunkSizeM * 1024 * 1024, false );

    }

    /**
     * Generate a RecordChannel with a set of Strings and Objects. Note: The value will be generated as multiple records 
     * 
     * @param channelName
     * @param vals
     * @param uid
     * @param maxChunkSize
     * @param freeOriginalObject
     * @return RecordChannel
     */
    public static CustomRecordChannel generateCustomRecordChannelMultiChunks( final String channelName, final Map<String, ACSerializable> vals,
                                                                              final String uid, final int maxChunkSize, final boolean freeOriginalObject ) {
        // A non-positive chunk size is rejected before any channel is built.
        if ( maxChunkSize <= 0 ) throw new IllegalArgumentException( "Max chunk size <= 0" );

        // One BlockID is shared by every record of this channel. It is mutated per block and
        // serialized immediately, so each record keeps its own snapshot.
        final BlockID bid = new BlockID( uid );

        // Every map entry is serialized into one or more blocks of at most maxChunkSize bytes, and
        // each block becomes a two-field record keyed by the entry key.
        return new CustomRecordChannel() {

            @Override
            public DataModel getDataModel() {
                return new DataModel() {
                    {
                        this.fields = new Fields( new Field( "BID", Measure.TYPELESS, Storage.UNKNOWN, Role.INPUT ), new Field( "BinaryBlock", Measure.TYPELESS, Storage.UNKNOWN, Role.INPUT ) );
                    }
                };
            }

            @Override
            public String getName() {
                return channelName;
            }

            @Override
            public KeyedRecordIterator getRecordIterator() {
                return new KeyedRecordIterator() {

                    private Iterator<Map.Entry<String, ACSerializable>> it = vals.entrySet().iterator();
                    private String key = null;
                    private Iterator<Tuple2<OpaqueVal, OpaqueVal>> itBlocks = null;

                    @Override
                    public boolean hasNext() {
                        // More records remain while blocks of the current entry are pending or
                        // further entries exist. An empty map yields nothing.
                        return ((itBlocks != null && itBlocks.hasNext()) || it.hasNext());
                    }

                    private List<Tuple2<OpaqueVal, OpaqueVal>> buildValue() {
                        Map.Entry<String, ACSerializable> entry = it.next();
                        key = entry.getKey();
                        ACSerializable val = entry.getValue();
                        BlockArrayOutputStream outStream = new BlockArrayOutputStream( maxChunkSize );
                        DataOutput dataOutput = new DataOutputStream( outStream );
                        try {
                            val.writeObject( dataOutput );
                        } catch ( IOException e ) {
                            throw new ACException( ACMessages.SERIALIZATION_ERROR );
                        }
                        // Drop the map's reference to the original value once it has been serialized
                        if ( freeOriginalObject ) {
                            // setValue(null) requires a map whose entries support it. After a
                            // pass, the map holds nulls, so a second iterator over it would fail
                            // to serialize.
                            entry.setValue( null );
                        }

                        // For example, 70 MB serialized at a 32 MB chunk size gives 3 blocks.
                        int blockCount = outStream.blockCount();
                        List<Tuple2<OpaqueVal, OpaqueVal>> result = new ArrayList<Tuple2<OpaqueVal, OpaqueVal>>( blockCount );
                        bid.setKey( key );
                        bid.setBlockCount( blockCount );
                        for ( int i = 0; i < blockCount; i++ ) {
                            bid.setIndex( i );
                            // The BID bytes carry key, UID, block count and index, which lets the
                            // reader reassemble the blocks regardless of arrival order.
                            ByteBuffer bufferBlock = ByteBuffer.wrap( bid.write2ByteArray() );
                            ByteBuffer buffer = ByteBuffer.wrap( outStream.block( i ) );
                            // Tuple order is (data block, BID), so the record exposes the data at
                            // position 0 and the BID at position 1.
                            result.add( new Tuple2<OpaqueVal, OpaqueVal>( new OpaqueVal( buffer ), new OpaqueVal( bufferBlock ) ) );
                        }

                        return result;
                    }

                    @Override
                    public KeyedRecord next() {
                        // Big object will be split into blocks, and return each block as a record
                        if ( itBlocks == null || !itBlocks.hasNext() ) {
                            // The next map entry is serialized only after every block of the
                            // current entry has been returned, so at most one entry's blocks are
                            // held in memory.
                            itBlocks = buildValue().iterator();
                        }
                        final Record inRec = new Record() {
                            Tuple2<OpaqueVal, OpaqueVal> v = itBlocks.next();

                            @Override
                            public DataVal getField( int pos ) {
                                return (pos == 0) ? v.first : v.second;
                            }

                            @Override
                            public int getNumFields() {
                                return 2;
                            }
                        };
                        // key still refers to the entry whose blocks are being returned, because
                        // buildValue changes it only when it moves to the next entry.
                        return new KeyedRecord( key, inRec ) {};
                    }

                    @Override
                    public float getProgress() {
                        return 0;
                    }
                };
            }
        };
    }

    /**
     * Generate a set of records of a key and a value. Default record UID and Chunk size (32 MB) will be assigned.
     * 
     * Note: The value is generated as multiple records. Each record is with id designating its record set.
     * 
     * @param key
     * @param val
     * @return list of keyed records
     */
    public static List<KeyedRecord> generateCustomRecordMultiChunks( String key, ACSerializable val ) {
        // The final argument is the chunk size in megabytes (32 MB), not bytes.
        return generateCustomRecordMultiChunks( key, val, new UID().toString(), 32 );
    }

    /**
     * Generate a set of records of a key and a value. Note: The value is generated as multiple records.
     * Each record is with id designating its record set.
     * 
     * @param key
     * @param val
     * @param uid
     * @param maxChunkSizeM maximum chunk size in megabytes
     * @return list of keyed records
     */
    public static List<KeyedRecord> generateCustomRecordMultiChunks( String key, ACSerializable val, String uid, int maxChunkSizeM ) {
        if ( maxChunkSizeM <= 0 ) throw new IllegalArgumentException( "Max chunk size <= 0" );

        List<KeyedRecord> ret = new ArrayList<KeyedRecord>();
        // The channel name is fixed and only used internally; just the records are returned.
        CustomRecordChannel channel = generateCustomRecordChannelMultiChunks( "testChannel", ACMapReduceUtils.createResults( key, val ), uid, maxChunkSizeM * 1024 * 1024, false );
        // Drains the whole iterator, so every block of the value is held in the returned list at
        // once.
        KeyedRecordIterator iter = (KeyedRecordIterator) channel.getRecordIterator();
        while ( iter.hasNext() ) {
            ret.add( iter.next() );
        }

        return ret;
    }

    /**
     * Wrap an iterator so that records split into blocks are collected until all blocks of a set are present.
     * Records without a block id are passed through unchanged.
     * 
     * @param iterator
     * @return filtering RecordIterator
     */
    public static RecordIterator filterOutCustomRecordIteratorMultiChunks( final RecordIterator iterator ) {
        // Pending blocks are grouped by entry key, then by UID. This map is shared by all calls to
        // the returned iterator and keeps incomplete sets until all their blocks arrive.
        final HashMap<String, HashMap<String, DataVal[]>> allResults = new HashMap<String, HashMap<String, DataVal[]>>();

        return new RecordIterator() {

            private boolean hasMore = false;
            private Record thisRecord = null;
            private Record nextRecord = null;
            private DataVal[] nextResultHit = null;

            {
                // Looks ahead at construction, so hasNext() is correct before the first next().
                nextRecord();
            }

            // Promotes the record found by the previous look-ahead to thisRecord, then scans ahead
            // for the next deliverable record. A pass-through record takes precedence over a
            // completed block set.
            private boolean nextRecord() {
                if ( nextRecord != null ) {
                    thisRecord = nextRecord;
                } else if ( nextResultHit != null ) {
                    final DataVal[] thisResultsHit = nextResultHit;
                    thisRecord = new Record() {

                        @Override
                        public DataVal getField( int pos ) {
                            // Reassembled records expose the blocks in index order: field i is
                            // block i.
                            return thisResultsHit[pos];
                        }

                        @Override
                        public int getNumFields() {
                            return thisResultsHit.length;
                        }
                    };
                }

                hasMore = false;
                // Incomplete blocks are absorbed silently. The scan continues until something can
                // be delivered or the source runs out.
                while ( iterator.hasNext() ) {
                    final Record record = (Record) iterator.next();
                    if ( handleRecord( record ) ) {
                        hasMore = true;
                        break;
                    }
                }

                return hasMore;
            }

            private boolean handleRecord( Record record ) {
                // Records with more than one field are treated as blocks, with the BID in field 1
                // and the data in field 0.
                if ( record.getNumFields() > 1 ) {
                    BlockID bid = ACSerializationUtils.readObject( BlockID.class, record.getField( 1 ) );
                    HashMap<String, DataVal[]> innerResults = allResults.get( bid.getKey() );
                    if ( innerResults == null ) {
                        innerResults = new HashMap<String, DataVal[]>();
                        allResults.put( bid.getKey(), innerResults );
                    }
                    DataVal[] blockResults = innerResults.get( bid.getUID() );
                    if ( blockResults == null ) {
                        // The array length comes from the first block seen for this UID. Its index
                        // must be below that count.
                        blockResults = new DataVal[bid.getBlockCount()];
                        innerResults.put( bid.getUID(), blockResults );
                    }
                    blockResults[bid.getIndex()] = record.getField( 0 );
                    boolean isReady = true;
                    // The set is complete only when no slot is still empty. Out-of-order arrival
                    // is fine.
                    for ( int i = blockResults.length - 1; i >= 0; i-- ) {
                        if ( blockResults[i] == null ) {
                            isReady = false;
                            break;
                        }
                    }

                    if ( isReady ) {
                        hasMore = true;
                        nextRecord = null;
                        // All blocks of this set have arrived
                        nextResultHit = blockResults;
                        // The completed set is dropped from the pending map, but the per-key inner
                        // map stays.
                        innerResults.remove( bid.getUID() );
                    }
                } else {// Without Id, just a record without split
                    nextRecord = record;
                    hasMore = true;
                }
                return hasMore;
            }

            @Override
            public float getProgress() {
                return iterator.getProgress();
            }

            @Override
            public boolean hasNext() {
                return hasMore;
            }

            @Override
            public Record next() {
                // The iterator is always one record ahead: it advances first and then hands out
                // the record found by the previous scan.
                nextRecord();
                return thisRecord;
            }

        };
    }
}
