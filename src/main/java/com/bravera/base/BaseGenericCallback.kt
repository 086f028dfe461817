package com.bravera.base

/**
 * Wraps one response value, which may be null.
 */
class BaseGenericCallback<T> {
    /**
     * Null until a response sets it, so readers must handle null.
     */
    var data: T? = null
}
