package com.gu.option;

import java.util.NoSuchElementException;

/*
 * Replacement of com.gu:option's Option (dirchooser's dependency, not served): a value that may be
 * absent, with only the members dirchooser 3.2 calls (some, none, option, get, foreach).
 */
public final class Option<A> {

    private static final Option<Object> NONE = new Option<Object>(null, false);

    private final A value;
    private final boolean isSome;

    private Option(A value, boolean isSome) {
        this.value = value;
        this.isSome = isSome;
    }

    public static <A> Option<A> some(A value) {
        return new Option<A>(value, true);
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    // null gives none, anything else some
    public static <A> Option<A> option(A value) {
        if (value == null) return none();
        return some(value);
    }

    public A get() {
        if (!isSome) throw new NoSuchElementException("none");
        return value;
    }

    // runs the function on the value, if there is one
    public void foreach(UnitFunction<A> function) {
        if (isSome) function.apply(value);
    }
}
