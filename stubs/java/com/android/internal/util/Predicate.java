// Stand-in for a hidden Android host interface that Fresco 0.x refers to and android-all 15 lacks.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
