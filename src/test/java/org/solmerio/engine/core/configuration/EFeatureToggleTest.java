/*
 * Sets and clears system properties to check that EFeatureToggle reads them on each call to
 * isEnabled and to the server-mode checks. The AfterEach method clears both properties, so neither
 * test sees the other's settings.
 */
package org.solmerio.engine.core.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Tests that feature toggles are read from their system properties. */
class EFeatureToggleTest {

	private static final String DEV_MODE = "com.melnevo.dev-mode";

	private static final String UI_DEV_SERVER_MODE = "com.melnevo.ui-dev-server-mode";

	@AfterEach
	void clearProperties() {
		System.clearProperty(DEV_MODE);
		System.clearProperty(UI_DEV_SERVER_MODE);
	}

	@Test
	void readsItsSystemProperty() {
		// Only "true" enables a toggle; "yes" leaves it disabled.
		assertFalse(EFeatureToggle.ENABLE_DEV_MODE.isEnabled());
		System.setProperty(DEV_MODE, "true");
		assertTrue(EFeatureToggle.ENABLE_DEV_MODE.isEnabled());
		System.setProperty(DEV_MODE, "yes");
		assertFalse(EFeatureToggle.ENABLE_DEV_MODE.isEnabled());
		// findById looks a toggle up by its property name and returns empty for an unknown name.
		assertEquals(Optional.of(EFeatureToggle.ENABLE_DEV_MODE), EFeatureToggle.findById(DEV_MODE));
		assertEquals(Optional.empty(), EFeatureToggle.findById("com.melnevo.no-such-toggle"));
	}

	@Test
	void devModeEnablesDependentTogglesAndServerModes() {
		// The project wizard toggle has no property set here, yet it follows dev mode.
		assertFalse(EFeatureToggle.ENABLE_PROJECT_WIZARD.isEnabled());
		System.setProperty(DEV_MODE, "true");
		assertTrue(EFeatureToggle.ENABLE_PROJECT_WIZARD.isEnabled());
		// With dev mode alone, UI dev server mode is on; also setting the UI dev server property
		// switches to UI test server mode.
		assertTrue(EFeatureToggle.isInUiDevServerMode());
		assertFalse(EFeatureToggle.isInUiTestServerMode());
		System.setProperty(UI_DEV_SERVER_MODE, "true");
		assertFalse(EFeatureToggle.isInUiDevServerMode());
		assertTrue(EFeatureToggle.isInUiTestServerMode());
	}
}
