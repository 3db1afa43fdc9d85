package com.jalnevia.app;

import java.util.function.IntConsumer;

/**
 * What a two-way choice does with the index the user picked (0 or 1); ChoiceOptions hands the
 * pick to it.
 */
public interface ChoiceConsumer extends IntConsumer {
}
