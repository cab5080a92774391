// Stand-in for the host platform: a function from one value to another.
package com.obviro.common.function;

public interface IFunction<F, T> {
    T apply(F input);
}
