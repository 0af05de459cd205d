/*
 * Starts the JavaFX client from a caller outside the FX toolkit and builds its main window.
 * loadClientFX runs Application.launch on its own thread and blocks on a shared static future.
 * init completes that future with true, and the launcher's catch completes it with false. The
 * toolkit then calls start, which shows a modal setup wizard only when no profile names are
 * listed, and then loads the outer shell FXML. It wires the shell to its controller, adds the
 * stylesheet, icon and title, and shows the window. The instance becomes the singleton only after
 * the controller is initialized, and closing the main window ends the whole process.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.util.ClientBranding;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class ClientFX extends Application {
	/**
	 * Null until startMainApp reaches state 4, and stays null if loading fails before that point.
	 */
	private static ClientFX 	singleton = null;
	private static String 		LOG_STR = "ClientFX";
	private static String 		appTitle;				// The application title. 
	private Scene 				theMainScene;			// Main scene (since we will need to set css to it later on)
	private Image				appIcon = null;			// The application Icon
	/**
	 * Static so the caller, the launcher thread and the FX init callback all share it. A future
	 * completes only once, so a later complete(false) after init has run changes nothing.
	 */
	private static final CompletableFuture<Boolean> started = new CompletableFuture<>();	// Whether the toolkit started
	
	public static ClientFX getInstance() { return singleton; }
	
	/**
	 * The icon is loaded once and cached. The first choice is the branded logo at size 256, read
	 * as a file path, and the second is the bundled logo256.png on the classpath. Errors are
	 * swallowed at each step, so the result is null only when both fail.
	 */
	public Image getAppIcon() {
		if ( appIcon != null ) return appIcon;
		
		String imagePath = ClientBranding.getInstance().getAppLogo(256);
		File tmpFile = new File(imagePath);
		
		// See if the custom logo exists
		if ( tmpFile.exists() ) {
			try { 
				appIcon  = new Image(tmpFile.toURI().toURL().openStream());
				return appIcon;
			} catch (Throwable t2) { }
		}
		
		// OK, just get the default. 
		try { appIcon = new Image( "/images/logo256.png" ); return appIcon; } 

		// Give up. 
		catch (Throwable t) { return null; }		
	}
	
	/**
	 * Returns whichever outcome completes the future first: true as soon as init runs, or false if
	 * launch throws before that. The caller stays blocked on join until one of them happens.
	 */
	public static boolean loadClientFX(final String[] args, String theAppTitle) {
		ClientFX.appTitle = theAppTitle;
		// Launch on a thread of its own: Application.launch blocks until the program ends, and the caller's thread
		// (the Swing event thread) must stay free for the Swing dialogs the shell opens.
		Thread launcher = new Thread(() -> {
			try {
				Application.launch(ClientFX.class, args);
			} catch (Throwable t) {
				LoggingFW.log(40000, LOG_STR, "Unable to launch the JavaFX client: " + t.getMessage(), t);
				started.complete(false);
			}
		}, "ClientFX-Launcher");
		launcher.start();
		return started.join();
	}
	
	@Override
	public void init() {
		// Runs on the launcher thread before start, so loadClientFX returns before the wizard or
		// main window is shown.
		started.complete(true);
	}
	
	/*
	 *  Shows an empty shell
	 */
	public void startBlank(Stage primaryStage) throws Exception {
		// Loads Empty.fxml into a 600x500 scene with the same outer shell stylesheet as the main
		// window.
		FXMLLoader stageLoader = new FXMLLoader(getClass().getResource("Empty.fxml"));
		Parent stageRoot = (Parent)stageLoader.load();
		Scene scene = new Scene(stageRoot, 600, 500);
		scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
		primaryStage.setScene(scene);
		primaryStage.show();
	}

	@Override
	public void start(Stage primaryStage) throws Exception {
		// The wizard uses showAndWait, so the main window is built only after the wizard closes.
		displaySetupWizardIfNeeded();
		startMainApp(primaryStage);
	}
	

	/*
	 * Shows the setup wizard when no profile exists yet. 
	 */
	private void displaySetupWizardIfNeeded() { 
		// A null list and an empty list both lead to the wizard.
		List<String> profileList = ClientProfile2.listProfileNames(false);
		if ( profileList != null && profileList.size() > 0 ) {
			LoggingFW.log(10000, this, "Existing profiles found. Will skip the setup wizard.");
			return;
		}

		// Show the wizard
		else {
			try {	
				FXMLLoader stageLoader = new FXMLLoader(ClientFX.class.getResource("IntroWizard.fxml"));
				Parent root = (Parent)stageLoader.load();								
				
				Scene introScene = new Scene(root, 500, 250);			
				
				Stage aStage = new Stage();				
				aStage.setScene(introScene);
				aStage.setTitle(LocalizedManager.getInstance().getMessage("IW_TITLE") );				
				aStage.getIcons().add( getAppIcon() );
				aStage.initOwner(null);
				// With no owner, APPLICATION_MODAL blocks input to every other window of the
				// application until the wizard closes.
				aStage.initModality( Modality.APPLICATION_MODAL );
				aStage.showAndWait();
			} catch (Throwable t) {
				// A wizard that fails to load is logged, and start still goes on to the main
				// window.
				LoggingFW.log(40000, this, "Unable to load IntroWizard.fxml. Will skip the setup wizard. Error: " + t.getMessage(), t);
			}					
		}
	}
	
	private void startMainApp(Stage primaryStage) { 
		// The last state reached is written into the error log, so a failure can be located. For
		// example, a failing controller cast logs "State: 2" and a failing initializePlease logs
		// "State: 3".
		int state = 0; 	// To determine what point we are in the start up process when we get an error 
		try {
			FXMLLoader stageLoader = new FXMLLoader(ClientFX.class.getResource("ClientFXOuterShell.fxml"));
			Parent stageRoot = (Parent) stageLoader.load();
			state = 1;
			LoggingFW.log(10000, LOG_STR, "FXMLLoader initialized");
			
			state = 2;
			final ClientFXOuterShellController controller = (ClientFXOuterShellController) stageLoader.getController();
			state = 3; 
			controller.initializePlease( ClientBranding.getInstance().getAppTitle("Syncrify Client") );
			
			state = 4;
			singleton = this;
			
			theMainScene = new Scene(stageRoot, 800, 600);		

			state = 5;						
			URL resource = getClass().getResource("ClientFXOuterShell.css");

			// A missing stylesheet is logged and the window is shown unstyled, so state 6 is
			// skipped.
			if ( resource != null ) {
				state = 6;
				theMainScene.getStylesheets().add( resource.toExternalForm() );			
			} else {
				LoggingFW.log(40000, this, "Unable to get resource ClientFXOuterShell.css");
			}

			state = 7;
			LoggingFW.log(10000, LOG_STR, "Setting scene...");
			controller.setTheScene(theMainScene);

			state = 8;
			// Called for its side effect of filling appIcon, which is added to the stage only when
			// non-null.
			getAppIcon();
			LoggingFW.log(10000, LOG_STR, "App icon is set");
			
	        if( appIcon != null ) {
	        	state = 9;
	        	primaryStage.getIcons().add(appIcon);
	        }

	        state = 10; 
	        primaryStage.setTitle(appTitle);

	        primaryStage.setScene(theMainScene);
	        primaryStage.centerOnScreen();
	        // Set before show so that onShow fires on the first display.
	        primaryStage.setOnShown( event -> controller.onShow() ); 
			
			LoggingFW.log(10000, LOG_STR, "About to show stage...");
	        primaryStage.show();
	        
	        state = 11; 
	        primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
				@Override
				public void handle(WindowEvent event) {
					exitClientFX(event);
				}
			});	        

	        state = 12;			
			theMainScene.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
				@Override				
				public void handle(KeyEvent event) {
					// ESCAPE is pressed
					if (event.getCode() == KeyCode.ESCAPE ) { 
						// Escape pressed anywhere in the main scene calls resetProfile on the
						// controller.
						controller.resetProfile();
					} 
				}
			});
			
			state=13;
			LoggingFW.log(10000, LOG_STR, "App.start completed...");
		} catch (Throwable t) {
			// Stays empty when the throwable has no cause, so the log then ends with "Caused by:
			// ".
			String causedBy = "";
			if ( t.getCause() != null ) causedBy = t.getCause().getMessage(); 
			LoggingFW.log(40000, this, "Unable to load stage: " + t.getMessage() + ". Caused by: " + causedBy + ". State: " + state, t);					
		}		
	}
	
	private boolean exitClientFX(WindowEvent event) {
		// Exit the application no matter what
		System.exit(0);
		return true;
	}	
}
