package com.qualara.analyticframework.commons;

import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.utilities.functional.Function1;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Static utilities to wrap traversables by implementing Traversable
 */
public class TraversableOperations {
    /**
     * Implement a filtered iterator with a function.
     * 
     * @param t
     *            the traversable to filter
     * @param f
     *            function to accept (true) or reject (false)
     * @return a traversable yielding only the accepted elements
     */
    public static <T> Traversable<T> withFilter(final Traversable<T> t, final Function1<T, Boolean> f) {
        return new Traversable<T>() {
            // fields
            Traversable<T> in = t;
            // Holds one look-ahead element that has already passed the filter; null means the
            // buffer is empty. Because of this, null elements from the source can never be
            // yielded.
            T current;

            // overrides
            // hasNext, next per Iterator
            // you need to have a value of current for guidance on hasNext and
            // for next()

            @Override
            public boolean hasNext() {
                // Prefetching is needed because the source may still have elements that all fail
                // the filter. Checking in.hasNext() alone would then report a match that does not
                // exist.
                move();
                // After move, in.hasNext() can only be true if current already holds a match, so
                // this reduces to current != null.
                return current != null || in.hasNext();
            }

            @Override
            public T next() {
                // When nothing matches, move drains the source and this returns null instead of
                // throwing.
                move();

                T t = current;
                current = null;
                return t;
            }

            private void move() {
                // in case of current == null, it's empty, get it from inside
                if (current == null) {
                    boolean done = false;
                    while (!done && in.hasNext()) {
                        current = in.next();
                        // The predicate returns a Boolean, so a null result throws a
                        // NullPointerException when it is unboxed.
                        done = f.apply(current);

                        // in case we need this empty for the next pass, we
                        // reset it
                        // and keep going
                        if (!done) {
                            current = null;
                        }
                    }

                    // so, we either got one into current that remained due to
                    // the predicate
                    // or we failed on the predicate, and have now consumed
                    // everything left
                    // that we can figure out, so it makes sense that we need to
                    // finish.
                }
            }
        };

    }

    /**
     * Pass the function through to the traversable.
     * 
     * @param t
     *            a traversable
     * @param f
     *            a function
     * @return
     */
    public static <T, U> Traversable<U> withMap(final Traversable<T> t, final Function1<T, U> f) {
        return new Traversable<U>() {
            Traversable<T> in = t;
            // Holds one mapped element waiting to be returned. A function that returns null leaves
            // this empty, so that element is lost and hasNext falls back to in.hasNext().
            U current;

            @Override
            public boolean hasNext() {
                move();

                return current != null || in.hasNext();
            }

            @Override
            public U next() {
                move();

                U u = current;
                current = null;
                return u;
            }

            private void move() {
                if (current == null && in.hasNext()) {
                    T t = in.next();
                    current = f.apply(t);
                }
            }

        };
    }

    /**
     * Create a traversable from a couple of others
     * 
     * @param items
     * @return
     */
    public static <T> Traversable<T> composeTraversables(final Iterable<? extends Traversable<T>> items) {
        return new Traversable<T>() {

            Iterator<? extends Traversable<T>> it = items.iterator();
            Traversable<T> current;

            // ctor
            {
                // Positions on the first non-empty traversable at construction time. If every one
                // is empty, current is left on the last one; if there are none, it stays null.
                move();
            };

            @Override
            public boolean hasNext() {
                // no traversables were supplied
                if (current == null)
                    return false;

                if (!current.hasNext())
                    move();

                return current.hasNext();
            }

            @Override
            public T next() {
                // With no traversables, current is null and this throws a NullPointerException.
                // When everything is exhausted, the call is passed on to the last traversable.
                if (!current.hasNext())
                    move();

                T t = current.next();
                return t;
            }

            void move() {
                if (current == null || !current.hasNext()) {
                    // Skips empty traversables. If none has elements, current stays on the last
                    // one, so hasNext still reports false correctly.
                    while (it.hasNext()) {
                        current = it.next();
                        if (current.hasNext()) {
                            break;
                        }
                    }
                }
            }

        };
    };

    /**
     * combines a collection of traversable builders to create a traversal of
     * multiple traversables. Kind of a composed traversable builder
     * 
     * @param items
     * @return
     */
    public static <T> TraversableBuilder<T> composeTraversableBuilders(final Iterable<? extends TraversableBuilder<T>> items) {
        return new TraversableBuilder<T>() {
            @Override
            public Traversable<T> build() {
                List<Traversable<T>> l = new ArrayList<Traversable<T>>();
                for (TraversableBuilder<T> t : items) {
                    // Every builder is built eagerly, in order, before any traversal starts.
                    l.add(t.build());
                }
                return composeTraversables(l);
            }
        };
    };

}
