/*
 * Checks the help topics and pages, the About text, and the No answers to the More games and Exit
 * prompts. Each test ends on the main menu, which the next test expects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Help, About and the No answers of More games and Exit, on one phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	static TrickGame game;

	@BeforeClass
	public static void startPhone() throws Exception {
		game = Phone.startToMenu();
	}

	@Test
	public void helpListsTopicsAndShowsScrollingPagesWithPictures() {
		// Help has three topics. The first page holds five Image items and is taller than its
		// view, so it scrolls.
		Phone.select(1020);
		ItemList topics = Phone.waitForScreen(123);
		assertEquals(3, topics.items.size());
		Phone.press("SELECT");
		ItemList page = Phone.waitForScreen(2);
		Vector<?> items = page.items;
		int pictures = 0;
		for (Object o : items) {
			if (((Widget) o).content instanceof Image) {
				pictures++;
			}
		}
		assertEquals("the first page shows five pictures", 5, pictures);
		Phone.press("DOWN", "DOWN");
		assertTrue("the page scrolled", page.contentHeight > page.viewHeight);
		Phone.press("SOFT2");
		assertSame(topics, Phone.waitForScreen(123));
		Phone.press("SOFT2");
		assertSame(game.mainMenuScreen, Phone.current());
	}

	@Test
	public void aboutShowsItsTextAndGoesBack() {
		// About opens as screen 2, the same screen id as a help page, and its first row is the
		// version text.
		Phone.select(14);
		ItemList about = Phone.waitForScreen(2);
		assertEquals("版本：1.0", ((Widget) about.items.elementAt(0)).content);
		Phone.press("SOFT2");
		assertSame(game.mainMenuScreen, Phone.current());
	}

	@Test
	public void moreGamesAndExitGoBackOnNo() {
		Phone.select(18);
		Phone.waitForScreen(10);
		Phone.press("SOFT2");
		assertSame(game.mainMenuScreen, Phone.current());
		Phone.select(79);
		Phone.waitForScreen(15);
		Phone.press("SOFT2");
		assertSame(game.mainMenuScreen, Phone.current());
		// No on both prompts sends no URL to the phone and leaves runState at 3.
		assertEquals(0, Phone.requests.size());
		assertEquals(3, game.runState);
	}
}
