/*
 * Empty interface with no methods; it adds no behaviour of its own.
 */
package com.jalnevia.app;

public interface Marker {
}
