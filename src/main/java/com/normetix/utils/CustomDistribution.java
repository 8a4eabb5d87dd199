package com.normetix.utils;

import com.normetix.wizards.WizardUtils;
import com.talratra.R;

public class CustomDistribution {
	// Folder of the app's files under the external storage root
	public static String getSDCardFolder() {
		return "Talratra";
	}

	// The app's own account wizard: accounts created by AccountRequestActivity carry wizard "1".
	public static WizardUtils.WizardInfo getCustomDistributionWizard() {
		return new WizardUtils.WizardInfo("1", "Talratra", R.drawable.ic_launcher);
	}

	// Other SIP accounts may be listed and edited (AccountsEditList).
	public static boolean distributionWantsOtherAccounts() {
		return true;
	}
}
