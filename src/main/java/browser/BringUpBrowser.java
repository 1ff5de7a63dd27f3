/*
 * Shows a page in a modal browser window, lets the user confirm it, and reports the result through
 * a properties file. main takes the file path and start URL from its arguments, builds a shell
 * holding the browser, a status line, a progress bar and OK/Cancel buttons, then runs the SWT
 * event loop. Each finished page load copies the page text into the static text field and enables
 * OK only when a single "PMID:" label appears. OK pulls the digits after that label into pubmedId;
 * both buttons write retFlag and Status through PropsOperate and end the process.
 */
package browser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class BringUpBrowser{
	/**
	 * Path of the properties file that the buttons write to; it stays empty unless at least two
	 * arguments are given.
	 */
	static String filename = "";
	/**
	 * Text of the most recently completed page, set by the progress listener and read by the OK
	 * handler.
	 */
	static String text="";
	static boolean retFlag = false;
	static String pubmedId= "";
	public static void main(String[] args) {
	    System.setProperty("sun.awt.xembedserver", "true");
	    
		String url="http://www.ncbi.nlm.nih.gov/pubmed";

		if(args!=null){
		  	// Both arguments are needed: with only one, the default URL and empty filename are
		  	// kept.
		  	if (args.length>1) {
		  		filename = args[0];
		  		url=args[1];
		  	}


			Display display=new Display();
			final Shell shell = new Shell(display,SWT.DIALOG_TRIM | SWT.RESIZE | SWT.ON_TOP | SWT.APPLICATION_MODAL);
			
		    GridLayout gridLayout = new GridLayout();
		    // The rows add up to ten columns: browser 10, status 6 plus progress 4, and spacer 8
		    // plus OK 1 plus Cancel 1.
		    gridLayout.numColumns = 10;
		    shell.setLayout(gridLayout);
			
			shell.setSize(650,500);
			
			
			Rectangle desktop = display.getClientArea();
			// Centres the window, for example (1920-650)/2 = 635 on a 1920-wide client area.
			shell.setLocation(desktop.width/2-shell.getSize().x/2,desktop.height/2-shell.getSize().y/2);
			
			GridData g;

			final Browser browser;

			browser=new Browser(shell,SWT.NONE);

			g = new GridData();
			g.horizontalAlignment = SWT.FILL;
			g.verticalAlignment = SWT.FILL;
			g.horizontalSpan = 10;
			g.grabExcessHorizontalSpace = true;
			g.grabExcessVerticalSpace = true;
			browser.setLayoutData(g);

			final Label status = new Label( shell, SWT.NONE );
		    g = new GridData( GridData.FILL_HORIZONTAL );
		    g.horizontalSpan = 6;
		    status.setLayoutData( g );

			final ProgressBar progressBar = new ProgressBar( shell, SWT.NONE );
		    g = new GridData();
		    g.horizontalSpan = 4;
		    g.horizontalAlignment = GridData.END;
		    progressBar.setLayoutData( g );

		    
		    final Label spacer = new Label( shell, SWT.NONE );
		    g = new GridData( GridData.FILL_HORIZONTAL );
		    g.horizontalSpan = 8;
		    g.grabExcessHorizontalSpace = true;
		    spacer.setLayoutData( g );

			// This GridData is applied to the OK button further down.
			g = new GridData();
			g.horizontalAlignment = GridData.CENTER;
			g.widthHint = 80;
			g.heightHint = 24;
			g.horizontalSpan = 1;

			final Button okButton = new Button(shell,SWT.NONE );
			okButton.setText("OK");
			okButton.setEnabled(false);
			okButton.addSelectionListener(new SelectionAdapter(){

				public void widgetSelected(SelectionEvent evt){
					retFlag = true;
					String html = text;
					int s = 0;
					int e = 0;
					// the id is taken from between the single "PMID:" label and the "[PubMed" after it
					s = html.indexOf("PMID:");
					e = html.indexOf("[PubMed", s + 6);
					// The label must occur exactly once and not at index 0, and "[PubMed" must
					// follow it; otherwise an empty id is written.
					if (s > 0 && s==html.lastIndexOf("PMID:") && e > s) {
						// Skips the five label characters plus the next one, so "PMID: 12345
						// [PubMed" yields " 12345 " before the non-digits are stripped, giving
						// "12345".
						s += 6;
						pubmedId =  html.substring(s, e).replaceAll("\\D", "");
					} else {
						pubmedId = "";
					}
					
					// pubmedId is written even when empty, with retFlag still "true".
					PropsOperate.writeProperties(filename,"retFlag","true");
					PropsOperate.writeProperties(filename,"pubmedId", pubmedId);
					PropsOperate.writeProperties(filename,"Status","end");
					System.exit(0);
				}
			});
			okButton.setLayoutData(g);

			final Button cancelButton = new Button(shell,SWT.NONE );
			cancelButton.setText("Cancel");
			cancelButton.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e){
					PropsOperate.writeProperties(filename,"retFlag","false");
					PropsOperate.writeProperties(filename,"Status","end");
					System.exit(0);
				}
			});
			g = new GridData();
			g.horizontalAlignment = GridData.CENTER;
			g.widthHint = 80;
			g.heightHint = 24;
			g.horizontalSpan = 1;
			cancelButton.setLayoutData(g);
			
			shell.addShellListener(new ShellAdapter(){
				public void shellClosed(ShellEvent e){
					// Closing the window exits without writing any property.
					System.exit(0);
				}
			});

			browser.addProgressListener(new ProgressListener(){

			      public void changed( ProgressEvent event ) {

			        // A zero total would divide by zero in the ratio below.
			        if( event.total == 0 )
			          return;

			        progressBar.setVisible( true );

			        // Percent done in integer arithmetic: 30 of 120 gives 25.
			        int ratio = event.current * 100 / event.total;

			        progressBar.setSelection( ratio );

			      }

			      public void completed( ProgressEvent event ) {
			          text = browser.getText();
			    	  // When the text is empty the OK button keeps its previous enabled state.
			    	  if(!text.equals("")){
				          String html = text;
				          int s = html.indexOf("PMID:");
				          // OK is only enabled when the page shows exactly one PMID
				          if (s > 0 && s==html.lastIndexOf("PMID:")) {
				        	  okButton.setEnabled(true);
				          } else {
				        	  okButton.setEnabled(false);
				          }
			    	  }
			        progressBar.setSelection( 0 );

			        progressBar.setVisible( false );

			      }

			    });
			
			browser.addStatusTextListener( new StatusTextListener() {

			      public void changed( StatusTextEvent event ){ status.setText( event.text );}

			    });

			shell.open();

			browser.setUrl(url);
			
			// Runs until the shell is disposed, though each button and the close event exit the
			// process before that.
			while(!shell.isDisposed()) {
				if(!display.readAndDispatch()) display.sleep();
			}

			display.dispose();
		}
	}
}
