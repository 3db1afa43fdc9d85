/*
 * Accepts files whose names are the store's prefix followed by exactly 64 lowercase hex characters
 * and .json. Pattern.quote keeps any regex symbols in the prefix literal.
 */
package com.jalnevia.app;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

public final class JsonFileFilter implements FilenameFilter {
  public final LocalNovelStore store;

  public JsonFileFilter(LocalNovelStore store) {
    this.store = store;
  }

  @Override public final boolean accept(File directory, String filename) {
    return filename.matches(Pattern.quote(store.filePrefix) + "[a-f0-9]{64}\\.json");
  }
}
