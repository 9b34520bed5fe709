package qhs.codec;

import java.util.Iterator;

public class KeyQueue<E> {

    static private void noOp() {
    }

    private Iterator<E> iterator;

    public KeyQueue() {

        this.iterator = null;
    }

    // Mutators

    public void load(Iterator<E> ext) {

        this.iterator = ext;

        return;
    }

    // Accessors

    public boolean hasNext() {

        return this.iterator.hasNext();
    }

    // Returns the next element and removes it from the underlying collection
    public E next() {

        try {
            return this.iterator.next();
        } finally {
            this.iterator.remove();
        }
    }
}
