/*
 * Adds one pending-section slot to the standard drawer toggle: addRequest stores a section,
 * hasRequest and getRequestedSection read it, and removeRequest clears it. A second addRequest
 * replaces the first instead of queueing it.
 */
package it.gear.mobilereplica.widgets.materialdrawer;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;

/**
 * Drawer toggle that remembers the section to open once the drawer has closed.
 */
public class MaterialActionBarDrawerToggle extends ActionBarDrawerToggle {

	/**
	 * Null means no pending request.
	 */
	private MaterialDrawerSection requestedSection = null;

	public MaterialActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
	}

	public void addRequest(MaterialDrawerSection section) {
		requestedSection = section;
	}

	public boolean hasRequest() {
		return requestedSection != null;
	}

	public MaterialDrawerSection getRequestedSection() {
		return requestedSection;
	}

	public void removeRequest() {
		requestedSection = null;
	}
}
