/*
 * Holds the three selectable model names and a per-instance list of items.
 */
package com.jalnevia.app;

import java.util.ArrayList;

public final class ModelConfig {
	public static final String[] modelNames = {"glm-4-flash", "glm-4.6v-flash", "glm-4v-flash"};
	public final ArrayList<Object> items = new ArrayList<Object>();
}
