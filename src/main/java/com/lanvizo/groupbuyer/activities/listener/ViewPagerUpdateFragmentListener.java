/*
 * One callback taking a single Object argument, whose meaning each implementer defines.
 */
package com.lanvizo.groupbuyer.activities.listener;

public interface ViewPagerUpdateFragmentListener {
	public abstract void update(Object arg);
}
