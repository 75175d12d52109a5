package com.solmeto.thormobile.domain.listeners;

/**
 * A handler that notifies registered listeners of type T.
 */
public interface IObserver<T> {
    void addListener(T listener);
    void removeListener(T listener);
}
