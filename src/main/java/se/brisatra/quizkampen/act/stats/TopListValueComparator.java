/*
 * Sorts TopListItems by their value strings read as integers, highest first, so "120" comes before
 * "95"; a value that is not an integer throws NumberFormatException.
 */
package se.brisatra.quizkampen.act.stats;

import java.util.Comparator;

public class TopListValueComparator implements Comparator<TopListItem>{
	
	@Override
	public int compare(TopListItem lhs, TopListItem rhs) {
		Integer lhv = Integer.valueOf(lhs.getValue());
		Integer rhv = Integer.valueOf(rhs.getValue());
		return rhv.compareTo(lhv);
	}

}
