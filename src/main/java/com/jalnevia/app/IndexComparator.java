/*
 * Sorts SortItems by ascending index. A null item counts as Integer.MAX_VALUE, so it sorts last
 * and ties with an item whose index is MAX_VALUE.
 */
package com.jalnevia.app;

import java.util.Comparator;

public final class IndexComparator implements Comparator
{
	@Override
	public int compare(Object parsedData, Object parsedData2)
	{
		MainActivity.SortItem parsedData3 = (MainActivity.SortItem)parsedData;
		MainActivity.SortItem parsedData4 = (MainActivity.SortItem)parsedData2;
		int parsedData5 = (parsedData3 == null) ? Integer.MAX_VALUE : parsedData3.index;
		int parsedData6 = (parsedData4 == null) ? Integer.MAX_VALUE : parsedData4.index;
		// Comparing directly instead of subtracting avoids overflow: MAX_VALUE minus -1 would wrap
		// to a negative number.
		return (parsedData5 < parsedData6 ? -1 : (parsedData5 > parsedData6 ? 1 : 0));
	}
}
