package com.gu.option;

/*
 * Replacement of com.gu:option's UnitFunction (dirchooser's dependency, not served): the one
 * method dirchooser's classes implement.
 */
public interface UnitFunction<A> {

    void apply(A a);
}
