/*
 * Checks that Settings persists values: everything set through the app's shared Settings must be
 * read back by a newly constructed Settings, so each setter has to store its value, not just
 * change a field.
 */
package ru.alrolor.tlen.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.alrolor.tlen.TlenApp;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void everySetterIsReadBackByANewSettings() {
		Settings settings = TlenApp.getSettings();
		// Pro starts false, so reading true below proves setPro stored its value.
		assertFalse(TlenApp.pro());
		settings.setPro(true);
		settings.setVkToken("token");
		settings.setNewYearShown(true);
		settings.setWm(false);
		settings.setSaveCounter(4);
		settings.setRotate(-180);

		Settings read = new Settings();
		assertTrue(read.isPro());
		assertEquals("token", read.VkToken);
		assertTrue(read.NewYearShown);
		assertFalse(read.Wm);
		assertEquals(4, read.SaveCounter);
		assertEquals(-180, read.Rotate);
	}
}
