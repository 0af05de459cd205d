/*
 * Shows a modal dialog whose body is an HTML page loaded from the class path. A question gets Yes
 * and No buttons; anything else gets a single OK button. The constructor sizes and centres the
 * window and then builds the content. showDialog blocks until a button hides the dialog, disposes
 * it, and reports whether Yes was pressed.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * This class is used to show HTML files on the client side.
 * The HTML is loaded as a class path resource and shown with
 * either Yes/No buttons or a single OK button.
 * 
 *
 */
 @SuppressWarnings("serial")
public class HtmlMessageDialog extends JDialog {

	private 	JPanel 			mainPanel = new JPanel();
	/**
	 * Only the button listeners set this. It stays false for No, for OK, and when the window is
	 * closed without pressing a button.
	 */
	private     boolean 		confirmed    		 = false; 
	
	public HtmlMessageDialog(JFrame frame, String title, String html, boolean isThisAQuestion){
		// The true flag makes the dialog modal, which is what lets showDialog block on setVisible
		// until a listener hides it.
		super(frame,true);
		
		getContentPane().add(mainPanel);
		mainPanel.setPreferredSize(new Dimension(450,350));
		mainPanel.setLayout(new BorderLayout());   			
		this.setTitle(title);
		// The preferred size set on mainPanel drives pack, so the window is sized to 450 by 350
		// before any content is added.
		pack();
		this.setLocationRelativeTo(frame);
		
		loadHtmlContent(html, isThisAQuestion);
	}
	
	/**
	 * 
	 *	@return true if user agrees (i.e. presses "Yes" button)
	 */
	public  boolean showDialog(){
		// This returns only after a listener, or the window's close control, hides the modal
		// dialog. dispose then releases it, so each instance is shown once.
		setVisible(true);
		dispose();
		return confirmed;
	}

	private void setButtonIcon(AbstractButton item, String imagePath){
		try{
			// The image is resolved through the class loader, so the path is relative to the class
			// path root. A missing image, or any failure creating the icon, is logged and the
			// button simply has no icon.
			item.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(imagePath)));
		}catch( Exception e ){
			LoggingFW.log(30000, this, "Error loading " + imagePath + " file");
		}
	}
	//=================  Load the HTML resource and build the buttons
	private void loadHtmlContent(String html, boolean isThisAQuestion){
		
		JScrollPane scrMain = new JScrollPane();
		JPanel questionPanel = new JPanel();
		JEditorPane txtHtml;

		try{					
			String path = html;
			// Class.getResource resolves a path without a leading slash relative to this class's
			// package, and a path with one from the class path root.
			URL url = this.getClass().getResource(path);
			txtHtml = new JEditorPane(url);
			txtHtml.setEditable(false);
		}catch( IOException e ){
			LoggingFW.log(40000, this, e.getMessage());
			// This returns before any buttons are added, so a page that fails to load leaves the
			// dialog with an empty panel.
			return;
		}

		questionPanel.setLayout(new BorderLayout());
		questionPanel.add(txtHtml, BorderLayout.CENTER);
		scrMain.getViewport().add(questionPanel);
		mainPanel.add(scrMain, BorderLayout.CENTER);
		//================ Buttons
		JPanel buttonPanel = new JPanel();
		JButton btnYes 		= new JButton(LocalizedManager.getInstance().getMessage("BTN_YES"));     
		JButton btnNo 		= new JButton(LocalizedManager.getInstance().getMessage("BTN_NO")); 
		JButton btnOkay 	= new JButton(LocalizedManager.getInstance().getMessage("BTN_OK")); 
		
		setButtonIcon(btnOkay, "images/tick.gif");
		setButtonIcon(btnYes, "images/tick.gif");
		setButtonIcon(btnNo, "images/cross.gif");

		//Buttons actions
		btnYes.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				confirmed = true;
				setVisible(false);
			}
		});
		
		btnNo.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				confirmed = false;
				setVisible(false);
			}
		});
		btnOkay.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				// OK counts as not confirmed, so a dialog that is not a question always reports
				// false from showDialog.
				confirmed = false;
				setVisible(false);
			}
		});
		//=============
		if(isThisAQuestion){
		buttonPanel.add(btnYes);
		buttonPanel.add(btnNo);
		}else{
			buttonPanel.add(btnOkay);
		}
		//=========================================================
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
	}
}
