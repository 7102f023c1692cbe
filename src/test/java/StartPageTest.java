/*
 * Starts the emulator, takes the loader of its current view and checks the start page: its title,
 * more than ten lines, an address box, a search box and a link to a local page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartPageTest {
	@Test
	public void startPageShowsTitleAddressAndSearchBoxes() throws Exception {
		Display canvas = Emulator.start();
		PageLoader page = canvas.currentView.loader;
		assertEquals(BrowserCanvas.appName, page.displayTitle());
		assertTrue(page.lineCount > 10);
		Attribute address = null, search = null;
		for (int i = 0; i < page.attributes.length; i++) {
			Attribute field = page.attributes[i];
			// The address box keeps the last match, but the search check's null guard keeps the
			// first.
			if (field != null && "goto:///".equals(field.action)) {
				address = field;
			} else if (field != null && search == null && field.action != null && field.action.startsWith("search:///")) {
				search = field;
			}
		}
		assertNotNull("address box", address);
		assertEquals(120, address.kind);
		assertNotNull("search box", search);
		// A failure message shows the page's links.
		assertTrue(Emulator.links(page), Emulator.links(page).indexOf(BrowserCanvas.localUrl(97)) != -1);
	}
}
