/*
 * Declares a type with no methods, so implementing it adds no behaviour.
 */
package com.jalnevia.app;

public interface EmptyMarker {
}
