package com.qualara.analyticframework.commons;

import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.functional.Function1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers between traversables, iterators and collections.
 */
public class AFUtils {

	@SafeVarargs
	public static <T> Traversable<T> toTraversable(T... items) {
		return toTraversable(Arrays.asList(items).iterator());
	}

	public static <T> Traversable<T> toTraversable(final Iterator<? extends T> it) {
		return new Traversable<T>() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public T next() {
				return it.next();
			}
		};
	}

	/**
	 * Each build traverses the items from the first.
	 */
	@SafeVarargs
	public static <T> TraversableBuilder<T> toTraversableBuilder(T... items) {
		return toTraversableBuilder(Arrays.asList(items));
	}

	public static <T> TraversableBuilder<T> toTraversableBuilder(final Collection<? extends T> items) {
		final List<T> copy = new ArrayList<T>(items);
		return new TraversableBuilder<T>() {
			@Override
			public Traversable<T> build() {
				return toTraversable(copy.iterator());
			}
		};
	}

	/**
	 * A channel of the containers of the list; each call of its iterator starts again at the first
	 * container the list holds then.
	 */
	public static ContainerChannel toContainerChannel(final String name, final List<ReadableContainer> containers) {
		return new ContainerChannel() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public ContainerIterator getContainerIterator() {
				return new ContainerIterator() {
					private final Iterator<ReadableContainer> it = containers.iterator();
					private int read = 0;

					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public ReadableContainer next() {
						read++;
						return it.next();
					}

					@Override
					public float getProgress() {
						return containers.isEmpty() ? 1.0f : (float) read / containers.size();
					}
				};
			}
		};
	}

	/**
	 * Adds every item left in the traversable to the collection.
	 */
	public static <T> void addTraversableToCollection(Collection<T> collection, Traversable<? extends T> t) {
		while (t.hasNext()) {
			collection.add(t.next());
		}
	}

	/**
	 * @return the data channels of the input, leaving out the {@link CustomRecordChannel}s
	 */
	public static Traversable<RecordChannel> filterOutCustomRecordChannels(TraversableBuilder<RecordChannel> input) {
		return filterOutCustomRecordChannels(input.build());
	}

	public static Traversable<RecordChannel> filterOutCustomRecordChannels(Traversable<RecordChannel> input) {
		return TraversableOperations.withFilter(input, new Function1<RecordChannel, Boolean>() {
			@Override
			public Boolean apply(RecordChannel c) {
				return !(c instanceof CustomRecordChannel);
			}
		});
	}

	/**
	 * @return the new record with the key of the original one when that is keyed, else the new
	 *         record itself
	 */
	public static Record toKeyedRecord(Record original, Record newRecord) {
		if (original instanceof KeyedRecord) {
			return new KeyedRecord(((KeyedRecord) original).getKey(), newRecord);
		}
		return newRecord;
	}
}
