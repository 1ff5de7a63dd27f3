package browser;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.security.Permission;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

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

// Runs BringUpBrowser.main on its own thread, as the calling program starts it, on the pages of stubs/pubmed.
public class BringUpBrowserTest{
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	static Integer exitStatus;
	// GTK takes every Display on one thread, so main runs on the same thread each time
	static Thread program;
	static ExecutorService ui = Executors.newSingleThreadExecutor(r -> program = new Thread(r));
	Future<?> run;
	Display display;
	Shell shell;
	File answer;

	// the handlers end in System.exit: record it and throw, so that the test JVM goes on
	@BeforeClass public static void catchExit() {
		System.setSecurityManager(new SecurityManager(){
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
		answer = folder.newFile("answer.properties");
		try (FileWriter w = new FileWriter(answer)) { w.write("caller=kept\n"); }
		BringUpBrowser.text = "";
		exitStatus = null;
		run = ui.submit(() -> {
			try {
				BringUpBrowser.main(new String[]{answer.getPath(), url});
			} catch (SWTException e) {
				// the exit thrown by catchExit ends main before it disposes its Display
				Display.getCurrent().dispose();
			}
		});
		long end = System.currentTimeMillis() + 30000;
		while (!BringUpBrowser.text.contains("PubMed")) {
			assertTrue("page did not load: " + url, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	<T> T ui(java.util.function.Supplier<T> job) {
		display = Display.findDisplay(program);
		Object[] result = {null};
		display.syncExec(() -> {
			shell = display.getShells()[0];
			result[0] = job.get();
		});
		return (T) result[0];
	}

	Button button(String text) {
		return ui(() -> {
			for (Control c : shell.getChildren())
				if (c instanceof Button && ((Button) c).getText().equals(text)) return (Button) c;
			return null;
		});
	}

	// presses the button, or closes the window when text is null, and waits until the program has exited
	void press(String text) throws Exception {
		try {
			ui(() -> { if (text == null) shell.close(); else button(text).notifyListeners(SWT.Selection, null); return null; });
		} catch (SWTException e) {
			assertTrue(e.throwable instanceof SecurityException);
		}
		run.get(10, TimeUnit.SECONDS);
		assertEquals(Integer.valueOf(0), exitStatus);
	}

	Properties answer() throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(answer)) { p.load(in); }
		return p;
	}

	static String stub(String page) {
		return new File("stubs/pubmed/" + page).toURI().toString();
	}

	@Test public void okWritesTheArticlesIdBesideTheCallersKeys() throws Exception {
		open(stub("21876543.html"));
		press("OK");
		Properties p = answer();
		assertEquals("true", p.getProperty("retFlag"));
		assertEquals("21876543", p.getProperty("pubmedId"));
		assertEquals("end", p.getProperty("Status"));
		assertEquals("kept", p.getProperty("caller"));
	}

	@Test public void okStaysDisabledUnlessThePageShowsOnePmid() throws Exception {
		open(stub("index.html"));
		assertFalse(ui(() -> button("OK").isEnabled()));
		press("Cancel");
		File none = folder.newFile("none.html");
		try (FileWriter w = new FileWriter(none)) { w.write("<html><body>PubMed search</body></html>"); }
		answer.delete();
		open(none.toURI().toString());
		assertFalse(ui(() -> button("OK").isEnabled()));
	}

	@Test public void cancelWritesNoId() throws Exception {
		open(stub("index.html"));
		press("Cancel");
		Properties p = answer();
		assertEquals("false", p.getProperty("retFlag"));
		assertEquals("end", p.getProperty("Status"));
		assertNull(p.getProperty("pubmedId"));
	}

	@Test public void closingTheWindowLeavesTheFileUntouched() throws Exception {
		open(stub("index.html"));
		press(null);
		assertEquals("[caller]", answer().keySet().toString());
	}
}
