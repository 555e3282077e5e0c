/*
 * Exposes a fixed collection of readable containers as a named container channel for the pull API.
 * The constructor stores the name and the collection reference, and each iterator handed out walks
 * that collection while reporting its progress as complete.
 */
package com.qualara.ac.acbase.channels;

import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;

import java.util.Collection;
import java.util.Iterator;

public class OutputContainerChannel implements ContainerChannel {
    private String name = null;
    /**
     * Held by reference, so containers the caller adds after construction appear in iterators
     * created later.
     */
    private Collection<ReadableContainer> outputContainer = null;

    public OutputContainerChannel( String containerName, Collection<ReadableContainer> outputContainer ) {
        this.name = containerName;
        this.outputContainer = outputContainer;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public ContainerIterator getContainerIterator() {
        // Each call starts a fresh iterator over the collection. Iterators handed out earlier
        // keep their own position.
        final Iterator<ReadableContainer> current = this.outputContainer.iterator();
        return new ContainerIterator() {

            @Override
            public float getProgress() {
                // Reports 1 at every position, even before the first next(), since the whole
                // collection is supplied up front.
                return 1;
            }

            @Override
            public ReadableContainer next() {
                // Past the end this throws just as the underlying Iterator does; callers check
                // hasNext() first.
                return current.next();
            }

            @Override
            public boolean hasNext() {
                return current.hasNext();
            }
        };
    }

}
