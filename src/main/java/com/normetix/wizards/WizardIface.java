package com.normetix.wizards;

/**
 * An account wizard (type only; the account screens hold an unused reference).
 */
public interface WizardIface {
}
