package com.normetix.wizards;

/**
 * Account wizards known to the app.
 */
public class WizardUtils {

	// Label and icon of an account wizard; id is the value stored in an account's "wizard" column.
	public static class WizardInfo {
		public String label;
		public int icon;
		public String id;

		public WizardInfo(String id, String label, int icon) {
			this.id = id;
			this.label = label;
			this.icon = icon;
		}
	}
}
