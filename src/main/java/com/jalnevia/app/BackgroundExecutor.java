/*
 * Holds one shared single-thread executor, so work submitted here runs one task at a time in
 * submission order.
 */
package com.jalnevia.app;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackgroundExecutor
{
	public static final ExecutorService executor = Executors.newSingleThreadExecutor();
}
