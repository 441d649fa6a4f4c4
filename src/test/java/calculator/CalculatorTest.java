/*
 * Drives the calculator's window end to end: start launches Calculator.main on a daemon thread,
 * waits for its shell, and caches the widgets by child index. Tests touch those widgets only
 * through the display's syncExec or syncCall, since SWT widgets belong to the display's thread.
 * Presses that open a Swing dialog go through asyncExec instead, and choose and dialog then find
 * and answer that dialog on the Swing event thread. All tests share one window, so text set by one
 * test stays for the next.
 */
package calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

// The window runs as main starts it, on a thread of its own; the Swing dialogs it opens block that
// thread, so the tests answer them from here.
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CalculatorTest {
	private static Display display;
	private static Shell shell;
	private static Text classroomFile, scheduleFile;
	private static Button calculate, classroomChoose, scheduleChoose;
	private static Label score;
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		Thread main = new Thread(() -> Calculator.main(new String[0]));
		// Daemon, so the still-open window does not keep the JVM alive after the tests end.
		main.setDaemon(true);
		main.start();
		while (shell == null) {
			Thread.sleep(50);
			// findDisplay returns null until main has made its display; syncCall on that null then
			// throws the NullPointerException caught below, and the loop polls again after 50 ms.
			display = Display.findDisplay(main);
			try {
				shell = display.syncCall(() -> {
					Shell[] shells = display.getShells();
					// Returning null keeps the loop polling until exactly one shell exists and is
					// visible.
					return shells.length == 1 && shells[0].isVisible() ? shells[0] : null;
				});
			} catch (NullPointerException e) {
				// The display is not made yet, or not yet whole.
			}
		}
		// The indexes follow the Calculator's child order; if a widget is added or moved, these
		// casts fail or pick the wrong control.
		Control[] c = display.syncCall(() -> ((Calculator) shell.getChildren()[0]).getChildren());
		classroomFile = (Text) c[1];
		scheduleFile = (Text) c[3];
		calculate = (Button) c[4];
		classroomChoose = (Button) c[5];
		scheduleChoose = (Button) c[6];
		score = (Label) c[8];
	}

	@Test
	void mainOpensTheWindow() {
		assertEquals("Score calculator", display.syncCall(shell::getText));
		assertTrue(display.syncCall(() -> shell.getChildren()[0] instanceof Calculator));
	}

	@Test
	void choosersFillTheirOwnFields() throws Exception {
		File json = dir.resolve("c.json").toFile(), csv = dir.resolve("s.csv").toFile();
		assertEquals("JSON", choose(classroomChoose, json));
		assertEquals("CSV", choose(scheduleChoose, csv));
		// A cancelled chooser must leave the classroom field holding the JSON path set above, as
		// the next assertion checks.
		choose(classroomChoose, null);
		assertEquals(json.getAbsolutePath(), display.syncCall(classroomFile::getText));
		assertEquals(csv.getAbsolutePath(), display.syncCall(scheduleFile::getText));
	}

	@Test
	void calculateScoresTheSchedule() throws Exception {
		choose(classroomChoose, Files.writeString(dir.resolve("c.json"),
				"[{\"naziv\":\"A1\",\"dezurni\":2,\"etf\":0},{\"naziv\":\"B2\",\"dezurni\":1,\"etf\":1}]").toFile());
		// A1 adds 2 + 1.2, B2 adds 1; column 0 is never scored, rows 5 and 6 are skipped:
		// 3.2 + 1 + 4.2 + 0 + 3.2
		choose(scheduleChoose, Files.writeString(dir.resolve("s.csv"),
				"A1,A1,B2\n1,1,x\n2,X,1\n3,1,1\n4,x,x\n5,1,1\n6,1,1\n7,1,x\n").toFile());
		// Valid files should open no dialog, so syncExec can wait here until the label is updated.
		display.syncExec(() -> calculate.notifyListeners(SWT.MouseDown, new Event()));
		assertEquals("11.60", display.syncCall(score::getText));
	}

	@Test
	void anEmptyPathShowsTheError() throws Exception {
		display.syncExec(() -> classroomFile.setText(""));
		String before = display.syncCall(score::getText);
		// asyncExec, because the error dialog blocks the display thread until it is answered
		// below.
		display.asyncExec(() -> calculate.notifyListeners(SWT.MouseDown, new Event()));
		JDialog error = dialog();
		JOptionPane pane = (JOptionPane) error.getContentPane().getComponent(0);
		// Setting the pane's value closes its dialog and lets the display thread go on.
		EventQueue.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		assertEquals("Error", error.getTitle());
		assertTrue(pane.getMessage().toString().contains("java.io.FileNotFoundException"));
		// A failed calculation must leave the score label as it was.
		assertEquals(before, display.syncCall(score::getText));
	}

	// Presses a "..." button and approves the file in its chooser, or cancels when file is null;
	// returns the chooser's filter.
	private static String choose(Button button, File file) throws Exception {
		display.asyncExec(() -> button.notifyListeners(SWT.MouseDown, new Event()));
		JFileChooser chooser = (JFileChooser) dialog().getContentPane().getComponent(0);
		EventQueue.invokeAndWait(() -> {
			if (file == null) {
				chooser.cancelSelection();
			} else {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
		// The filter description tells which chooser opened, so a test can check that each button
		// uses its own filter.
		return chooser.getFileFilter().getDescription();
	}

	/**
	 * Polls every 50 ms with no limit of its own, so only the class timeout stops a test whose
	 * dialog never appears.
	 */
	private static JDialog dialog() throws InterruptedException {
		while (true) {
			// The first showing JDialog is taken, so exactly one dialog should be open at a time.
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					return (JDialog) w;
			Thread.sleep(50);
		}
	}
}
