/*
 * Shows a non-modal, undecorated, always-on-top dialog, owned by the main frame, that describes
 * one file from the diff tree. It shows the file's name, its sync status with a coloured document
 * icon, its client and server size and date, and any error. The constructor builds a
 * fixed-position layout once. showAt then places the dialog over a component, fills it through
 * showFileInfo on the event thread, and starts a single background thread. That thread hides the
 * dialog once five seconds pass without a showAt call or a mouse click on the panel;
 * lastInteractionTime is the state they share.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import app.util.CommonUtils;
import app.util.OsDetector;
import javax.swing.JPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * shows a popup that provides more information on the currently selected file from the file-diffs tree/list
 */
public class FileDiffPopup extends JDialog {	
	/**
	 * Content pane that paints the status icon in its top-left corner behind the absolutely
	 * positioned labels.
	 */
	private StatusIconPanel iconPanel;
	private JLabel fileNameLabel;
	private JLabel clientSizeLabel;
	private JLabel serverSizeLabel;
	private JLabel clientDateLabel;
	private JLabel serverDateLabel;
	private JLabel statusLabel;	
	private JLabel serverHeader;
	private JLabel clientHeader;
	private JLabel errorLabel;
	
	/**
	 * Value labels sit in the right-hand column beside the matching caption labels and are
	 * refilled on every showFileInfo call.
	 */
	private JLabel fileNameValue;
	private JLabel clientSizeValue;	
	private JLabel serverSizeValue;
	private JLabel clientDateValue;
	private JLabel serverDateValue;
	private JLabel statusValue;		
	/**
	 * Initial dialog size; buildLayout replaces popupHeight with a value computed from the row
	 * layout.
	 */
	private int popupWidth 		= 370;
	private int popupHeight		= 200;			
	/**
	 * Status icons chosen by showFileInfo; any image that fails to load stays null and is simply
	 * not drawn.
	 */
	private	Image redImage, blueImage, greenImage, greyImage;
	/**
	 * Time in milliseconds of the last showAt call or mouse click, read by the hide thread to
	 * decide when to hide the dialog.
	 */
	private long lastInteractionTime 	= 0;
	/**
	 * Set once the hide thread has been started, so later showAt calls do not start another
	 * thread.
	 */
	private boolean timerRunning = false;	
	
	public FileDiffPopup (){
		super( MainFrame.getInstance(), false);

		iconPanel = new StatusIconPanel();
		
		// buildLayout must run before setSize because it recalculates popupHeight, so the dialog
		// is sized 370 x 260 rather than the initial 370 x 200.
		buildLayout();
		setSize( new Dimension( popupWidth, popupHeight));
		setUndecorated( true); // do not show title or borders
		setAlwaysOnTop( true);
	}
	
	/** Initiates the hide timer that hides the popup automatically */
	private void startHideTimer(){
		// Only one hide thread is ever started; it keeps running and serves every later showAt.
		if ( timerRunning)
			return;
		timerRunning = true;
		
		Runnable task = new Runnable() {
			public void run(){
				// Polls once a second for as long as the program runs.
				while (true){
					CommonUtils.sleepMillis( 1000);
					// Hides only after five idle seconds; for example, shown at t=0 and clicked at
					// t=3s, the dialog hides at the first check after t=8s.
					if ( lastInteractionTime < System.currentTimeMillis() - 5000) // 5 seconds
						if ( isVisible())
							setVisible( false);
				}				
			}
		};
		
		Thread t = new Thread( task);
		t.start();
	}
	
	private void loadIcons(){
		try {
			// Images are resolved from the classpath; a missing resource throws, which is logged,
			// and the images assigned before the failure are kept.
			redImage 	= new ImageIcon( this.getClass().getClassLoader().getResource("images/docRed.gif")).getImage();
			greenImage 	= new ImageIcon( this.getClass().getClassLoader().getResource("images/docGreen.gif")).getImage();
			blueImage 	= new ImageIcon( this.getClass().getClassLoader().getResource("images/docBlue.gif")).getImage();
			greyImage 	= new ImageIcon( this.getClass().getClassLoader().getResource("images/docGrey.gif")).getImage();
		} catch (Throwable e1) {
			LoggingFW.log( 40000, this, "Unable to load star icons. " + e1.getMessage());
		}			
	}
	
	/** Builds/setups the layout */
	private void buildLayout(){		
		loadIcons();
		
		// A null layout means every label is placed only by its setBounds call below.
		iconPanel.setLayout( null);
		iconPanel.setPreferredSize( new Dimension( popupWidth, popupHeight));
		
		// Wraps each caption in HTML so it renders bold and ends with a colon.
		String prefix = "<html><b>";
		String suffix = ":</b></html>";
		
		fileNameLabel 	= new JLabel( prefix + LocalizedManager.getInstance().getMessage( "FDR_FILE_NAME") + suffix);
		clientSizeLabel = new JLabel( prefix + LocalizedManager.getInstance().getMessage( "FDR_FILE_SIZE") + suffix);
		serverSizeLabel = new JLabel( prefix + LocalizedManager.getInstance().getMessage( "FDR_FILE_SIZE") + suffix);
		clientDateLabel = new JLabel( prefix + LocalizedManager.getInstance().getMessage( "FDR_FILE_DATE") + suffix);
		serverDateLabel = new JLabel( prefix + LocalizedManager.getInstance().getMessage( "FDR_FILE_DATE") + suffix);
		statusLabel		= new JLabel( prefix + LocalizedManager.getInstance().getMessage( "FDR_STATUS") + suffix);
		serverHeader	= new JLabel( prefix + "<u>" + LocalizedManager.getInstance().getMessage( "FDR_SERVER") + "</u>" + suffix);
		clientHeader	= new JLabel( prefix + "<u>" + LocalizedManager.getInstance().getMessage( "FDR_CLIENT") + "</u>" + suffix);
		errorLabel		= new JLabel( "");		

		fileNameValue 	= new JLabel( "");
		clientSizeValue = new JLabel( "");
		serverSizeValue = new JLabel( "");
		clientDateValue = new JLabel( "");
		serverDateValue = new JLabel( "");
		statusValue 	= new JLabel( "");	
		
		// use a slightly smaller font on these platforms
		if ( OsDetector.isMac() || OsDetector.isLinux() || OsDetector.isWindows()){
			// Shrinks every label to two points below the default label font size on these
			// platforms.
			Font font = new Font( clientHeader.getFont().getName(), clientHeader.getFont().getStyle(), clientHeader.getFont().getSize() - 2);
			fileNameLabel.setFont( font );
			clientSizeLabel.setFont( font );
			serverSizeLabel.setFont( font );
			clientDateLabel.setFont( font );
			serverDateLabel.setFont( font );
			statusLabel.setFont( font );
			serverHeader.setFont( font );
			clientHeader.setFont( font );
			errorLabel.setFont( font );
			fileNameValue.setFont( font );
			clientSizeValue.setFont( font );
			serverSizeValue.setFont( font );
			clientDateValue.setFont( font ); 
			serverDateValue.setFont( font );
			statusValue.setFont( font );
		}
		
		// Captions are right-aligned in a 70-pixel column starting at x=10, so they end just
		// before the values, which start at x=85 and are 260 pixels wide.
		int leftStart 		= 10;
		int rightStart		= 85;
		int labelWidth		= 70;
		int textWidth		= 260;
		int lableHeight		= 20;
		int lineHeight		= 20;
		
		// The running y value places the rows at file name 30, status 50, client header 80, client
		// size 100, client date 120, server header 140, server size 160, server date 180 and error
		// 220.
		int clientStartY	= 30;
		
		fileNameLabel.setBounds( leftStart, clientStartY, labelWidth, lableHeight);
		fileNameLabel.setHorizontalAlignment( SwingConstants.RIGHT);
		fileNameValue.setBounds( rightStart, clientStartY, textWidth, lableHeight);
		
		statusLabel.setBounds( leftStart, clientStartY + lineHeight, labelWidth, lableHeight);
		statusLabel.setHorizontalAlignment( SwingConstants.RIGHT);
		statusValue.setBounds( rightStart, clientStartY + lineHeight, textWidth, lableHeight);
		
		clientStartY+=50;
		
		clientHeader.setBounds( leftStart, clientStartY, labelWidth, lableHeight);
		
		clientSizeLabel.setBounds( leftStart, clientStartY + lineHeight * 1, labelWidth, lableHeight);
		clientSizeLabel.setHorizontalAlignment( SwingConstants.RIGHT);
		clientSizeValue.setBounds( rightStart, clientStartY + lineHeight * 1, textWidth, lableHeight);
		
		clientDateLabel.setBounds( leftStart, clientStartY + lineHeight * 2, labelWidth, lableHeight);
		clientDateLabel.setHorizontalAlignment( SwingConstants.RIGHT);
		clientDateValue.setBounds( rightStart, clientStartY + lineHeight * 2, textWidth, lableHeight);
		
		clientStartY+=lineHeight * 3;
		
		serverHeader.setBounds( leftStart, clientStartY, labelWidth, lableHeight);
		
		serverSizeLabel.setBounds( leftStart, clientStartY + lineHeight * 1, labelWidth, lableHeight);
		serverSizeLabel.setHorizontalAlignment( SwingConstants.RIGHT);
		serverSizeValue.setBounds( rightStart, clientStartY + lineHeight * 1, textWidth, lableHeight);
		
		
		serverDateLabel.setBounds( leftStart, clientStartY + lineHeight * 2, labelWidth, lableHeight);
		serverDateLabel.setHorizontalAlignment( SwingConstants.RIGHT);
		serverDateValue.setBounds( rightStart, clientStartY + lineHeight * 2, textWidth, lableHeight);
		
		clientStartY+=lineHeight * 4;
		
		// The error line spans both columns because it holds one long message rather than a
		// caption and a value.
		errorLabel.setBounds( leftStart, clientStartY, labelWidth + textWidth + rightStart, lableHeight);
		
		
		iconPanel.add( clientHeader);
		iconPanel.add( clientDateLabel);
		iconPanel.add( serverDateLabel);
		iconPanel.add( fileNameLabel);
		iconPanel.add( serverHeader);
		iconPanel.add( clientSizeLabel);
		iconPanel.add( serverSizeLabel);
		iconPanel.add( statusLabel);
		iconPanel.add( errorLabel);

		iconPanel.add( clientDateValue);
		iconPanel.add( serverDateValue);
		iconPanel.add( fileNameValue);
		iconPanel.add( clientSizeValue);
		iconPanel.add( serverSizeValue);
		iconPanel.add( statusValue);
		
		// With the error row at y=220, this gives a height of 260, leaving room below the last
		// row.
		popupHeight = clientStartY  + 40;
		
		// A click on the panel resets the idle countdown, keeping the dialog open for another five
		// seconds.
		iconPanel.addMouseListener( new MouseAdapter() {
			public void mouseClicked(MouseEvent ev){
				lastInteractionTime = System.currentTimeMillis();
			}
		} );
		
		iconPanel.setBorder( BorderFactory.createLineBorder( Color.darkGray));

		setContentPane( iconPanel);
	}
	
	/**
	 * Shows details/information about the <code>selectedFile</code> and <code>selectedNode</code> in the dialog
	 * @param selectedFile
	 * @param selectedNode
	 */
	public void showFileInfo( File selectedFile, BackupTreeNode selectedNode) {
		// With a missing file or node, the dialog keeps whatever it showed before.
		if (selectedFile == null || selectedNode == null)
			return;

		fileNameValue.setText( selectedFile.getName());
		
		// Node status 2 shows "not on server" with the blue icon, 3 "not on client" with green, 4
		// "does not match" with red; any other value counts as matched and shows grey.
		if ( selectedNode.getStatus() == 2 ) {
			statusValue.setText( LocalizedManager.getInstance().getMessage("STS_NOT_ON_SERVER") );
			iconPanel.icon = blueImage;

		} else if ( selectedNode.getStatus() == 3 ) {
			statusValue.setText( LocalizedManager.getInstance().getMessage("STS_NOT_ON_CLIENT") );
			iconPanel.icon = greenImage;
		
		} else if ( selectedNode.getStatus() == 4 ) {
			statusValue.setText( LocalizedManager.getInstance().getMessage("STS_DOES_NOT_MATCH") );
			iconPanel.icon = redImage;
			
		} else {
			statusValue.setText( LocalizedManager.getInstance().getMessage("FDS_MATCHED") );
			iconPanel.icon = greyImage;
		}
		
		// Client values come from the local file system; the size shows the formatted size and
		// then the raw number in parentheses.
		if ( selectedFile.exists() ){
			clientSizeValue.setText( CommonUtils.formatFileSize( selectedFile.length()) + " (" + CommonUtils.formatNumber( selectedFile.length()) + ")");
			clientDateValue.setText( CommonUtils.formatDateAndTime( selectedFile.lastModified()));
		}
		else {
			clientSizeValue.setText( "N/A");
			clientDateValue.setText( "N/A");
		}
		
		// For a file that is not on the server (status 2) there is no server size or date to show,
		// so both read N/A; otherwise they come from the node.
		if ( selectedNode.getStatus() == 2 ){
			serverSizeValue.setText( "N/A");
			serverDateValue.setText( "N/A");			

		} else {
			serverSizeValue.setText( CommonUtils.formatFileSize( selectedNode.getSize()) + " (" + CommonUtils.formatNumber( selectedNode.getSize()) + ")");
			serverDateValue.setText( CommonUtils.formatDateAndTime( selectedNode.getLastModified()));
		}
		
		// The error line is cleared when the node has no error, so a message never carries over
		// from a previously shown file.
		if (selectedNode.getErrorMessage() != null) {
			errorLabel.setText( "<html><u><font color='red'><b>" + LocalizedManager.getInstance().getMessage("LOG_ERROR") + ":</b> " + selectedNode.getErrorMessage() + "</font></u></b></html>");			
		} else {
			errorLabel.setText( "");
		}
	}
	
	/**
	 * Moves this dialog to a location near the specified <code>relativePositionControl</code>
	 * @param relativePositionControl
	 * @param selectedFile
	 * @param selectedNode
	 */
	public void showAt( final Component relativePositionControl, final File selectedFile, final BackupTreeNode selectedNode){
		
		Runnable task = new Runnable(){
			public void run() {		
				// The dialog's top-left corner is placed at the component's top-left screen
				// position; getLocationOnScreen needs the component to be showing on screen.
				Point pt = relativePositionControl.getLocationOnScreen();
				setLocation( pt);

				showFileInfo( selectedFile, selectedNode);				

				// Each showAt restarts the five-second idle window used by the hide thread.
				lastInteractionTime = System.currentTimeMillis(); // refresh the hide countdown
				
				// If the dialog is already visible, a repaint is enough to show the icon set by
				// showFileInfo.
				if (isVisible()){
					iconPanel.repaint();						
				}
				else setVisible(true);
				
				startHideTimer();
			}
		};
			
		// The work runs on the Swing event thread: directly if the caller is already on it,
		// otherwise queued with invokeLater.
		if (SwingUtilities.isEventDispatchThread()){
			task.run();
		} else {
			SwingUtilities.invokeLater( task);
		}
		
	}
	
	/**
	 * Draws the current status icon at (7,7) after the normal panel painting; showFileInfo sets
	 * the icon field directly.
	 */
	class StatusIconPanel extends JPanel {
		private Image icon;
		
		protected void paintComponent( Graphics g){
			super.paintComponent(g);

			if (icon != null)
				g.drawImage( icon, 7, 7, null);
		}		
	}
}
