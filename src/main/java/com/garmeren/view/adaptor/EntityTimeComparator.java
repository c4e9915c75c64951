package com.garmeren.view.adaptor;

import com.garmeren.model.Entity;

import java.util.Comparator;

public class EntityTimeComparator implements Comparator<Entity> {

	/**
	 * Sorts by modify date, newest first, compared ignoring case as strings.
	 */
	@Override
	public int compare(Entity item1, Entity item2) {
		int flag = 1;
		// Nulls are checked on getTime while getModifyDate is compared; a failure returns 1, so
		// the ordering is not symmetric.
		if (item1 != null && item2 != null && item1.getTime() != null && item2.getTime() != null) {
			try {
				flag = item2.getModifyDate().compareToIgnoreCase(item1.getModifyDate());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return flag;
	}

	/**
	 * Always false, so no two instances of this comparator are treated as equal.
	 */
	@Override
	public boolean equals(Object o) {
		return false;
	}

}
