// Stand-in for the framework's function type whose apply may throw a checked exception.
package com.zoho.onprem.fw.functions;

@FunctionalInterface
public interface ThrowableFunction<T, R> {
    R apply(T t) throws Exception;
}
