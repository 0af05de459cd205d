/*
 * A modal dialog, owned by the main frame, that reports how a client file compares block by block
 * with its server copy. An analysis routine reaches it through the AnalysisView methods: it passes
 * in sizes, modification times, block size, block count and delta size, and reports timing
 * milestones. Block numbers added to the list returned by getUnMatchingBlockList are the ones
 * buildResults counts and prints. Body and status text changes are routed onto the Swing event
 * thread, so the view can be fed from a worker thread. Until buildResults or displayError runs,
 * the dialog shows "Analyzing. Please wait...".
 */
package com.velronia.syncrify.client;

import app.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.widgets.HeadingLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

public class BlockAnalysisDialog extends JDialog implements AnalysisView {
	
	/**
	 * This list is handed out as is by getUnMatchingBlockList, so entries a caller adds through
	 * that reference are the ones the summary counts; the capacity of 100 only presizes it.
	 */
	private List<Integer> unmatchingBlocks 	= new ArrayList<Integer>( 100 );
	/**
	 * Stays -1, and is printed that way, unless setBlockSize is called; deltaSize below behaves
	 * the same.
	 */
	private int blockSize 					= -1;
	private JTextArea bodyArea;
	private JLabel statusLabel;
	private File fileOnClient;
	private long lmdOnClient				= 0;
	private long lmdOnServer				= 0;
	private long sizeOnClient				= 0;
	private long sizeOnServer				= 0;
	private long totalBlocks				= 0;
	private long deltaSize					= -1;
	
	/**
	 * Set by milestoneAchived and subtracted pairwise in buildResults; a milestone that is never
	 * reported leaves its field at 0 for that subtraction.
	 */
	private long startTime;
	private long serverDoneTime;
	private long clientDoneTime;
	
	/**
	 * The file must not be null, since its name supplies both the title and the heading; the
	 * layout is built before sizing, which creates the body area and status label the setters
	 * write to.
	 */
	public BlockAnalysisDialog( File file ) {		
		super( MainFrame.getInstance(), file.getName(), true );
		this.fileOnClient 	= file;
		buildLayout();
		setResizable( false );
		setSize( 500, 400 );
	}

	/**
	 * Any exception while loading the icon, including a resource missing from the class path, is
	 * logged and the button is left without an icon.
	 */
	private void setButtonIcon( AbstractButton item, String fileName ) {

		try {
			item.setIcon( new ImageIcon( this.getClass().getClassLoader().getResource( fileName )));
		} catch ( Exception e ) {
			LoggingFW.log( 30000, this, "Error loading " + fileName + " file" );				
		}
	}	

	/**
	 * Heading goes north, details in the center, the close button and status line south.
	 */
	private void buildLayout() {
		
		this.setLayout( new BorderLayout() );
		this.addHeading( fileOnClient.getName() );

		createCenterPanel();			
		createBottomPanel();
		
	}

	
	/**
	 * Builds the analysis summary and shows it in the body area
	 */
	@Override
	public void buildResults(){
		StringBuffer answer = new StringBuffer();
		
		// Lines are joined with CR LF.
		String NL = "\r\n";
		
		answer.append(         "          File name: " + fileOnClient.getName() + NL );
		answer.append(         "     Size on client: " + CommonUtils.formatNumber( sizeOnClient ) + " bytes. (" + CommonUtils.formatFileSize( sizeOnClient ) + ")" + NL );
		answer.append(         "     Size on server: " + CommonUtils.formatNumber( sizeOnServer ) + " bytes. (" + CommonUtils.formatFileSize( sizeOnServer ) + ")" + NL );
		// Server time runs from milestone 0 to 1 and client time from 1 to 2, e.g. marks at 1000,
		// 1250 and 1400 ms give 250 ms and 150 ms.
		answer.append( "Processing time SVR: " + (serverDoneTime - startTime) + " ms" + NL );
		answer.append( "Processing time CLI: " + (clientDoneTime - serverDoneTime) + " ms" + NL );
		answer.append(         "     Time on client: " + CommonUtils.formatDateAndTime( lmdOnClient ) + NL );
		answer.append(         "     Time on server: " + CommonUtils.formatDateAndTime( lmdOnServer ) + NL );
		answer.append(         "       Total blocks: " + totalBlocks + NL );
		answer.append(         "         Block size: " + blockSize + " bytes" + NL );
		// Matching blocks are derived, not counted: 40 total blocks with 3 listed as non-matching
		// prints 37.
		answer.append(         "    Matching blocks: " + (totalBlocks - unmatchingBlocks.size()) + NL );
		answer.append(         "Non-matching blocks: " + unmatchingBlocks.size() + NL );
		answer.append(         "         Delta size: " + CommonUtils.formatNumber( deltaSize ) + " bytes" + NL );
				
		// The non-matching block numbers follow on a new line in parentheses, comma-separated,
		// e.g. "(2, 7, 15)"; nothing is added when the list is empty.
		if ( unmatchingBlocks.size() > 0 ) {
			answer.append( NL + "(" ); 
			for ( int i=0; i<unmatchingBlocks.size(); i++) {
				if ( i ==0 ) {
					answer.append( unmatchingBlocks.get( i ));
				} else {
					answer.append( ", " +  unmatchingBlocks.get( i ));
				}
			}
			answer.append( ")" );			
		}
		setBodyText( answer.toString() );
		// Replaces the "please wait" status once the summary is shown.
		setStatusText( " " );
	}
	
	private void createBottomPanel() {
		
		JPanel bottomPanel = new JPanel();
		statusLabel 	= new JLabel();
		statusLabel.setText( "Analyzing. Please wait..." );
		bottomPanel.setLayout( new BorderLayout() );

		JButton  btnCloseWindow = new JButton( LocalizedManager.getInstance().getMessage( "BTN_CLOSE" ));	
		btnCloseWindow.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e ) {
				// Hides the dialog without disposing it.
				setVisible(false);
			}
		});
		
		Dimension buttonDimension = new Dimension( 135, 30 );		
		btnCloseWindow.setPreferredSize( buttonDimension );
		setButtonIcon( btnCloseWindow, "images/cross.gif");

		JPanel btnPanel = new JPanel();
		btnPanel.add( btnCloseWindow );
		bottomPanel.add ( btnPanel, BorderLayout.CENTER );
		bottomPanel.add( statusLabel, BorderLayout.SOUTH );
		
		this.add( bottomPanel, BorderLayout.SOUTH );
	}		

	/**
	 * The text area wraps on word boundaries and never scrolls horizontally, so long block lists
	 * flow down the body.
	 */
	private void createCenterPanel() {
		JPanel centerPanel = new JPanel();		
		centerPanel.setLayout( new BorderLayout() );

		JLabel descrip = new JLabel();
		descrip.setText( "<html><b>" + LocalizedManager.getInstance().getMessage( "LBL_DETAILS" ) +"</b></html>" );
		
		bodyArea	= new JTextArea();
		JScrollPane scrBody = new JScrollPane( bodyArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
		bodyArea.setText( "Analyzing. Please wait..." );
		bodyArea.setEditable( false );
		bodyArea.setLineWrap( true );
		bodyArea.setWrapStyleWord( true );				
		
		centerPanel.setPreferredSize( new Dimension( 480, 300 ));
		centerPanel.add ( descrip, BorderLayout.NORTH );
		centerPanel.add ( scrBody, BorderLayout.CENTER );
		centerPanel.setBorder( new EtchedBorder() );
		this.add( centerPanel, BorderLayout.CENTER );
	}
	
	@Override
	public void displayError( String message ) {
		// Only the body changes; the status line keeps whatever it showed.
		setBodyText( message );
	}

	@Override
	public List<Integer> getUnMatchingBlockList() {
	    return this.unmatchingBlocks;
    }

	@Override
	public void setBlockSize( int blockSize ) {
		this.blockSize = blockSize;
		
	}

	@Override
	public void setDeltaSize( long deltaSize ) {
		this.deltaSize = deltaSize;
		
	}

	@Override
	public void setLMDOnClient( long lmd ) {
		this.lmdOnClient = lmd;
		
	}

	@Override
	public void setLMDOnServer( long lmd ) {
		this.lmdOnServer = lmd;
		
	}	

	private void addHeading( String fileName ) {
		
		HeadingLabel lbl_heading = new HeadingLabel();
		// The localized heading pattern takes the file name and is indented by four spaces.
		lbl_heading.setText( "    " + LocalizedManager.getInstance().getPatternMessage( "LBL_BLOCK_DIFF", fileName ) );
		lbl_heading.setHeadingColor( Color.gray );
		lbl_heading.setPreferredSize( new Dimension( 450, 30 ) );
		this.add( lbl_heading, BorderLayout.NORTH );		
	}

	@Override
	public void setSizeOnClient( long size ) {
		sizeOnClient = size;
	}
	
	@Override
	public void setSizeOnServer( long size ) {
		sizeOnServer = size;
	}

	@Override
	public void setTotalBlocks( int blocks ) {
		// The int count is widened to long for the matching-block subtraction.
		totalBlocks = blocks;
	}
	
	/**
	 * Runs the update at once on the event thread, otherwise queues it with invokeLater, so calls
	 * from an analysis thread never touch the text area directly.
	 */
	private void setBodyText( final String text ) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				bodyArea.setText( text);
				}
			};
		if ( SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater( task );
		}
	}	

	@Override
	public void updateStatus(String text) {
		setStatusText( text );
	}

	/**
	 * Same event-thread routing as setBodyText, applied to the status label.
	 */
	private void setStatusText( final String text ) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				statusLabel.setText( text );
				}
			};
		if ( SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater( task );
		}
	}

	/**
	 * Milestone 0 marks the start, 1 the end of server work, 2 the end of client work; any other
	 * value is ignored.
	 */
	@Override
	public void milestoneAchived(int milestone) {
		if ( milestone == 0 ) {
			startTime = System.currentTimeMillis();
		} else if ( milestone == 1 ) {
			serverDoneTime = System.currentTimeMillis();
		} else if ( milestone == 2 ) {
			clientDoneTime = System.currentTimeMillis();
		}
		
	}

}
