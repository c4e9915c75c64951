package com.garmeren.view.adaptor;

import com.garmeren.model.Entity;

import java.util.Comparator;

public class EntityTimeComparator implements Comparator<Entity> {

	/**
	 * Sorts by modify date, newest first, compared ignoring case as strings.
	 */
	@Override
	public int compare(Entity item1, Entity item2) {
		int flag = 0;
		// Nulls are checked on getTime while getModifyDate is compared; items without a time sort
		// last, and a failed comparison counts as equal.
		boolean has1 = item1 != null && item1.getTime() != null;
		boolean has2 = item2 != null && item2.getTime() != null;
		if (has1 && has2) {
			try {
				flag = item2.getModifyDate().compareToIgnoreCase(item1.getModifyDate());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (has1 != has2) {
			flag = has1 ? -1 : 1;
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
