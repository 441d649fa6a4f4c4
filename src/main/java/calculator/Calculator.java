/*
 * Shows a small SWT window where the user picks a JSON classroom file and a CSV schedule file
 * through Swing file choosers, then computes a score from them and displays it with two decimals.
 * The chooser buttons write absolute paths into read-only text fields. The Calculate handler reads
 * those fields only when it runs, so both must be filled first; otherwise opening a file fails and
 * the error dialog appears. main embeds one Calculator in a shell and runs the SWT event loop
 * until the window closes.
 */
package calculator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;
import org.json.JSONArray;
import org.json.JSONObject;

public class Calculator extends Composite {
	/**
	 * Kept as fields so the Calculate handler can read the paths set by the chooser buttons.
	 */
	private Text classroomFile;
	private Text scheduleFile;
	private Label scoreValueLabel;
	public Calculator(Composite parent, int style) {
		super(parent, style);
		
		Label classroomLabel = new Label(this, SWT.NONE);
		classroomLabel.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		classroomLabel.setBounds(10, 13, 150, 30);
		classroomLabel.setText("Classroom file path:");
		
		classroomFile = new Text(this, SWT.BORDER);
		// Read-only, so a path can only come from the file chooser.
		classroomFile.setEditable(false);
		classroomFile.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		classroomFile.setBounds(170, 10, 164, 30);
		
		Label scheduleLabel = new Label(this, SWT.NONE);
		scheduleLabel.setText("Schedule file path:");
		scheduleLabel.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		scheduleLabel.setBounds(10, 55, 150, 30);
		
		scheduleFile = new Text(this, SWT.BORDER);
		scheduleFile.setEditable(false);
		scheduleFile.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		scheduleFile.setBounds(170, 55, 164, 30);
		
		Button btnCalculate = new Button(this, SWT.NONE);
		btnCalculate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			}
		});
		// The work runs on mouse down while the selection listener stays empty, so only a mouse
		// press on the button starts a calculation.
		btnCalculate.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				try {
					// Both inputs close through try-with-resources even when parsing throws, and
					// the outer catch reports any failure, including a file that cannot be opened.
					try (FileInputStream fis_sale = new FileInputStream(new File(classroomFile.getText()));
							BufferedReader br_raspored = new BufferedReader(new FileReader(scheduleFile.getText()))) {
						// The whole classroom file is decoded with the platform default charset
						// and must parse as a JSON array of objects.
						String jsonString = new String(fis_sale.readAllBytes());
						JSONArray sale = new JSONArray(jsonString);
						String line = null;
						String[] sale_list = null;
						double score = 0;
						int cnt = 0;
						while((line = br_raspored.readLine()) != null) {
							// The first CSV line is a header whose column names are classroom
							// names, indexed the same way as the data cells.
							if(sale_list == null) {
								sale_list = line.split(",");
								continue;
							}
							String[] tmp = line.split(",");
							for(int i = 1; i < tmp.length; ++i) {
								// A cell holding x, in any case, marks that classroom as unused in
								// this row, and column 0 is never scored.
								if(tmp[i].toLowerCase().equals("x"))
									continue;
								// A row with more cells than the header throws here, and the error
								// dialog shows it.
								String s = sale_list[i];
								for(int j = 0; j < sale.length(); ++j) {
									JSONObject jo = sale.getJSONObject(j);
									// Every object whose naziv matches adds its dezurni value plus
									// 1.2 unless etf is 1. For example, dezurni 2 with etf 0 adds
									// 3.2, and with etf 1 adds 2. Duplicate names each add.
									if(jo.get("naziv").equals(s))
										score+=jo.getInt("dezurni")+1.2*(jo.getInt("etf")==1?0:1);
								}
							}
							// after every fourth row, skip the next two lines
							if(++cnt == 4) {
								// Header excluded, data rows 1 to 4 are scored, rows 5 and 6 are
								// skipped, and the pattern then repeats from row 7.
								cnt = 0;
								// Reaching end of file while skipping only ends the loop, and the
								// score is still shown.
								if((line = br_raspored.readLine())==null) break;
								if((line = br_raspored.readLine())==null) break;
							}
						}
						// Formatting uses the default locale, so the decimal separator may be a
						// comma.
						scoreValueLabel.setText(String.format("%.2f", score));
					}
				}
				catch(Exception ex) {
					// The full stack trace is captured as text for the dialog.
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					ex.printStackTrace(pw);
					JOptionPane.showConfirmDialog(null, sw.toString(), "Error", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
					pw.close();
				}
			}
		});
		btnCalculate.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		btnCalculate.setBounds(170, 100, 75, 30);
		btnCalculate.setText("Calculate");
		
		Button btnClassroomChoose = new Button(this, SWT.NONE);
		btnClassroomChoose.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			}
		});
		btnClassroomChoose.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Opens in the working directory. Cancelling leaves the field unchanged.
				JFileChooser chooser = new JFileChooser(new File(System.getProperty("user.dir")));
				chooser.setFileFilter(new FileNameExtensionFilter("JSON", "json"));
				int returnVal = chooser.showOpenDialog(null);
				if(returnVal == JFileChooser.APPROVE_OPTION)
					classroomFile.setText(chooser.getSelectedFile().getAbsolutePath());
			}
		});
		btnClassroomChoose.setBounds(340, 13, 50, 25);
		btnClassroomChoose.setText("...");
		
		Button btnScheduleChoose = new Button(this, SWT.NONE);
		btnScheduleChoose.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			}
		});
		btnScheduleChoose.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				JFileChooser chooser = new JFileChooser(new File(System.getProperty("user.dir")));
				chooser.setFileFilter(new FileNameExtensionFilter("CSV", "csv"));
				int returnVal = chooser.showOpenDialog(null);
				if(returnVal == JFileChooser.APPROVE_OPTION)
					scheduleFile.setText(chooser.getSelectedFile().getAbsolutePath());
			}
		});
		btnScheduleChoose.setText("...");
		btnScheduleChoose.setBounds(340, 60, 50, 25);
		
		Label scoreLabel = new Label(this, SWT.NONE);
		scoreLabel.setText("Score:");
		scoreLabel.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		scoreLabel.setBounds(10, 105, 50, 30);
		
		scoreValueLabel = new Label(this, SWT.NONE);
		scoreValueLabel.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		scoreValueLabel.setBounds(66, 105, 94, 30);
	}

	/**
	 * An empty override stops SWT from rejecting this Composite subclass.
	 */
	@Override
	protected void checkSubclass() {
	}

	public static void main(String[] args) {
		try {
			// Applies the system look to the Swing choosers and dialogs. If that fails, the
			// default look is kept.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch(Exception e) { }
		
		Display display = new Display();
		// Resizing is removed because the widgets use fixed pixel bounds.
		Shell shell = new Shell(display, SWT.SHELL_TRIM & ~SWT.RESIZE);
		shell.setLayout(new GridLayout(1, false));
		
		new Calculator(shell, SWT.NONE);
		
		shell.setText("Score calculator");
		shell.setSize(420, 200);
		shell.open();
		// Dispatches events and sleeps when the queue is empty, until the shell is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		display.dispose();
	}
}
