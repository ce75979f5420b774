/*
 * A type with no members, used as the result of futures that carry no value, such as truncate and
 * seek.
 */
package com.jalretia.lib.vfs;

public interface Null {}
