/*
 * A promise whose failure type is plain Exception; Exception.class is passed to the Promise
 * constructor.
 */
package com.jalretia.lib;

public class UncheckedPromise<V> extends Promise<V, Exception>
{
    public UncheckedPromise()
    {
        super(Exception.class);
    }
}
