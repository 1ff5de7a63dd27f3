package browser;

import static org.junit.Assert.*;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs BringUpBrowser.main as the calling program starts it, on the pages of stubs/pubmed, under Xvfb.
public class BringUpBrowserTest{
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	static Integer exitStatus;
	// GTK takes every Display on one thread, so main runs on the same thread each time
	static Thread program;
	/**
	 * The factory records its one thread, so ui() can find the Display that main creates on it.
	 */
	static ExecutorService ui = Executors.newSingleThreadExecutor(r -> program = new Thread(r));
	Future<?> run;
	Path answer;

	// the handlers end in System.exit: record it and throw, so that the test JVM goes on
	@BeforeClass public static void catchExit() {
		System.setSecurityManager(new SecurityManager(){
			// Allows every other check, including the one that removes this manager again in
			// releaseExit.
			public void checkPermission(Permission p) {}
			public void checkExit(int status) {
				exitStatus = status;
				throw new SecurityException("exit " + status);
			}
		});
	}

	@AfterClass public static void releaseExit() {
		System.setSecurityManager(null);
	}

	// a failed test leaves its dialog open: end it, so that the next test's main can run
	@After public void cancelOpenDialog() throws Exception {
		if (run != null && !run.isDone()) press("Cancel");
	}

	// starts the dialog on a page, with a caller's key in the answer file, and waits until the page has loaded
	void open(String url) throws Exception {
		// A fresh file for each run; the caller key shows that writing keeps keys the program did
		// not set.
		answer = Files.writeString(folder.getRoot().toPath().resolve("answer.properties"), "caller=kept\n");
		// Cleared so the wait below cannot be satisfied by the previous page's text.
		BringUpBrowser.text = "";
		// Cleared so press checks this run's exit, not an earlier one.
		exitStatus = null;
		run = ui.submit(() -> {
			try {
				BringUpBrowser.main(new String[]{answer.toString(), url});
			} catch (SWTException e) {
				// the exit thrown by catchExit ends main before it disposes its Display
				Display.getCurrent().dispose();
			}
		});
		// At most 300 polls of 100 ms, about 30 seconds.
		for (int wait = 0; !BringUpBrowser.text.contains("PubMed"); wait++) {
			assertTrue("page did not load: " + url, wait < 300);
			Thread.sleep(100);
		}
	}

	<T> T ui(Function<Shell, T> job) {
		Display display = Display.findDisplay(program);
		Object[] result = {null};
		// Runs on the UI thread; the array carries the result out of the lambda. Only the first
		// shell is used.
		display.syncExec(() -> result[0] = job.apply(display.getShells()[0]));
		return (T) result[0];
	}

	static Button button(Shell shell, String text) {
		for (Control c : shell.getChildren())
			if (c instanceof Button && ((Button) c).getText().equals(text)) return (Button) c;
		return null;
	}

	boolean okEnabled() {
		return ui(shell -> button(shell, "OK").isEnabled());
	}

	// presses the button, or closes the window when text is null, and waits until the program has exited
	void press(String text) throws Exception {
		try {
			ui(shell -> {
				if (text == null) shell.close();
				else button(shell, text).notifyListeners(SWT.Selection, null);
				return null;
			});
		} catch (SWTException e) {}
		run.get(10, TimeUnit.SECONDS);
		assertEquals(Integer.valueOf(0), exitStatus);
	}

	String answer() throws Exception {
		Properties p = new Properties();
		try (Reader in = Files.newBufferedReader(answer)) { p.load(in); }
		// Sorted by key, so the comparison does not depend on Properties order.
		return new TreeMap<>(p).toString();
	}

	static String stub(String page) {
		// Relative to the working directory the tests run from.
		return new File("stubs/pubmed/" + page).toURI().toString();
	}

	@Test public void okWritesTheArticlesIdBesideTheCallersKeys() throws Exception {
		open(stub("21876543.html"));
		assertTrue(okEnabled());
		press("OK");
		assertEquals("{Status=end, caller=kept, pubmedId=21876543, retFlag=true}", answer());
		// one PMID with no "[PubMed" after it: no id, but the answer is still written
		open(Files.writeString(folder.newFile("nomarker.html").toPath(), "<p>PubMed</p><p>PMID: 31234567</p>").toUri().toString());
		press("OK");
		assertEquals("{Status=end, caller=kept, pubmedId=, retFlag=true}", answer());
	}

	@Test public void okStaysDisabledUnlessThePageShowsOnePmid() throws Exception {
		open(stub("index.html"));
		assertFalse(okEnabled());
		press("Cancel");
		open(Files.writeString(folder.newFile("none.html").toPath(), "<p>PubMed search</p>").toUri().toString());
		assertFalse(okEnabled());
	}

	@Test public void cancelWritesNoId() throws Exception {
		open(stub("index.html"));
		press("Cancel");
		assertEquals("{Status=end, caller=kept, retFlag=false}", answer());
	}

	@Test public void closingTheWindowLeavesTheFileUntouched() throws Exception {
		open(stub("index.html"));
		press(null);
		assertEquals("{caller=kept}", answer());
	}
}
