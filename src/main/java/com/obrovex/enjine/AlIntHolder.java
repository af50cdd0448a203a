/*
 * A mutable int box whose volatile field makes writes visible across threads.
 */
package com.obrovex.enjine;

public class AlIntHolder
{
    public volatile int value = 0;

    private AlIntHolder() {
    }

    public AlIntHolder(int value) {
        this.value = value;
    }

    public String toString() {
        return Integer.toString(value);
    }
}
