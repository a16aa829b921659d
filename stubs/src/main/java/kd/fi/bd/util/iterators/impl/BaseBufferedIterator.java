/* Stand-in for the finance base-data module's buffered iterator: the elements of an iterator in arrays of at most the buffer size. */
package kd.fi.bd.util.iterators.impl;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BaseBufferedIterator<T> implements Iterator<T[]> {
    private final Iterator<T> source;
    private final int size;

    public BaseBufferedIterator(Iterator<T> source, int size) {
        this.source = source;
        this.size = size;
    }

    @Override
    public boolean hasNext() {
        return source.hasNext();
    }

    /** The next elements, in an array of their own class (Long[] for longs). */
    @SuppressWarnings("unchecked")
    @Override
    public T[] next() {
        List<T> buffer = new ArrayList<>(size);
        while (source.hasNext() && buffer.size() < size) {
            buffer.add(source.next());
        }
        return buffer.toArray((T[]) Array.newInstance(buffer.get(0).getClass(), 0));
    }
}
