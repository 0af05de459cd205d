package com.velronia.commonfx;

import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Static helpers for common JavaFX dialogs, cursor changes and visual feedback.
 */
public class GlobFx {

    /**
     * Default title for askYesNo(Window, String). These are public, non-final fields, so
     * reassigning one changes every later dialog.
     */
    public static String QUESTION = "Question";

    /**
     * Displays a prompt for the user to enter some text. Returns the inputed text, or <code>null</code> if the
     * dialog was cancelled.
     * 
     * @param parent
     *            the stage to serve as the owner of the dialog that shows up
     * @param title
     *            text to be shown in the title bar of the dialog.
     * @param question
     *            Text to display as the instruction for the value being asked from the user.
     * 
     */
    public static String askQuestion(Window parent, String title, String question) {
        // The one-element array lets the OK handler hand its text back out of the lambda. It stays
        // null unless OK is pressed, so Cancel, Escape or closing the window all return null.
        final String[] result = new String[1];

        // Define dialog components
        Stage dialog = new Stage();
        dialog.setTitle(title);
        dialog.initStyle(StageStyle.UTILITY);
        // APPLICATION_MODAL blocks input to every other window of the application, not just the
        // owner.
        dialog.initModality(Modality.APPLICATION_MODAL);
        // The owner must be set before the stage is shown. With a null parent the dialog has no
        // owner and the platform places it.
        if (parent != null) {
            dialog.initOwner(parent);
        }

        Label label = new Label(question);
        TextField textField = new TextField();
        HBox.setHgrow(textField, Priority.ALWAYS);

        javafx.scene.control.Button okButton = new javafx.scene.control.Button("OK");
        javafx.scene.control.Button cancelButton = new javafx.scene.control.Button("Cancel");

        // Enter fires OK and Escape fires Cancel.
        okButton.setDefaultButton(true);
        cancelButton.setCancelButton(true);

        okButton.setOnAction(e -> {
            result[0] = textField.getText();
            dialog.close();
        });

        cancelButton.setOnAction(e -> dialog.close());

        // Assemble layout
        HBox buttons = new HBox(8, okButton, cancelButton);
        VBox root = new VBox(8, label, textField, buttons);
        root.setPadding(new Insets(12));
        dialog.setScene(new Scene(root));
        // showAndWait blocks until the dialog closes, so result[0] is read only after the user has
        // answered. JavaFX requires this call to run on the FX application thread.
        dialog.showAndWait();
        return result[0];
    }

    /**
     * Button labels for the Yes/No and Yes/No/Cancel dialogs. They are read each time a dialog is
     * built.
     */
    public static String CANCEL = "Cancel";
    public static String YES = "Yes";
    public static String NO = "No";

    /**
     * Similar to {@link #askQuestion} but prompts the user to enter a secret.
     * 
     * @param parent
     *            The stage to serve as the owner of the stage that shows up.
     * 
     * @param title
     *            text to be shown in the title bar of the dialog.
     * @param question
     *            Text to display as the instruction for the value being asked from the user.
     * 
     * 
     */
    public static String askSecretQuestion(Window parent, String title, String question) {
        final String[] result = new String[1];

        // Define dialog components
        Stage dialog = new Stage();
        dialog.setTitle(title);
        dialog.initStyle(StageStyle.UTILITY);
        dialog.initModality(Modality.APPLICATION_MODAL);
        if (parent != null) {
            dialog.initOwner(parent);
        }

        Label label = new Label(question);
        PasswordField passwordField = new PasswordField();
        HBox.setHgrow(passwordField, Priority.ALWAYS);

        javafx.scene.control.Button okButton = new javafx.scene.control.Button("OK");
        javafx.scene.control.Button cancelButton = new javafx.scene.control.Button("Cancel");

        okButton.setDefaultButton(true);
        cancelButton.setCancelButton(true);

        okButton.setOnAction(e -> {
            result[0] = passwordField.getText();
            dialog.close();
        });

        cancelButton.setOnAction(e -> dialog.close());

        // Assemble layout
        HBox buttons = new HBox(8, okButton, cancelButton);
        VBox root = new VBox(8, label, passwordField, buttons);
        root.setPadding(new Insets(12));
        dialog.setScene(new Scene(root));
        dialog.showAndWait();
        return result[0];
    }

    /**
     * Brings up a dialog with a Yes and No button.
     * 
     * @param parent
     *            The Window (stage) to be the parent of the stage to be shown. The window may be null if none is
     *            available. In this case the dialog shows on the OS specific default location.
     * @param question
     *            the question to be asked
     * @return <code>true</code> if the user clicks Yes
     */
    public static boolean askYesNo(Window parent, String question) {
        // Uses QUESTION as the title and shows no header.
        return askYesNo(parent, QUESTION, null, question);
    }

    /**
     * Brings up a dialog with a Yes and No button.
     * 
     * @param parent
     *            The Window (stage) to be the parent of the stage to be shown. The window may be null if none is
     *            available. In this case the dialog shows on the OS specific default location.
     * @param title
     *            The title to be shown in the title area of the dialog.
     * @param header
     *            The header text. If <code>null</code> then the header is not shown.
     * @param content
     *            the question to be asked
     * @return <code>true</code> if the user clicks Yes
     */
    public static boolean askYesNo(Window parent, String title, String header, String content) {

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);

        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        if (parent != null) {
            alert.initOwner(parent);
        }

        ButtonType buttonYes = new ButtonType(YES);
        ButtonType buttonNo = new ButtonType(NO);

        // setAll replaces the alert's default OK and Cancel buttons with these two.
        alert.getButtonTypes().setAll(buttonYes, buttonNo);

        Optional<ButtonType> result = alert.showAndWait();
        // The result is compared by identity with the ButtonType instances created above, so they
        // must be the ones passed to setAll.
        if (result.get() == buttonYes) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Asks a yes, no or cancel question.
     * 
     * @param title
     *            The title to be shown in the title area of the dialog.
     * @param header
     *            The header text. if <code>null</code> then the header is not shown.
     * @param content
     *            the body of the dialog
     * @return if user clicks Yes, 1 is returned, if user clicks NO, 2 is returned, otherwise 0 is returned.
     */
    public static int askYesNoCancel(String title, String header, String content) {

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);

        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);

        ButtonType buttonYes = new ButtonType(YES);
        ButtonType buttonNo = new ButtonType(NO);
        ButtonType buttonCancel = new ButtonType(CANCEL);

        alert.getButtonTypes().setAll(buttonYes, buttonNo, buttonCancel);

        Optional<ButtonType> result = alert.showAndWait();
        // Yes gives 1, No gives 2, and Cancel or any other result gives 0.
        if (result.get() == buttonYes) {
            return 1;
        }
        if (result.get() == buttonNo) {
            return 2;
        } else {
            return 0;
        }

    }

    /**
     * Sets the cursor to Wait
     * 
     * @param theScene
     *            the scene control
     * @param show
     *            <code>true</code> if the hourglass is to be shown and <code>false</code> to set the cursor to the
     *            default state.
     */
    public static void hourGlass(Scene theScene, boolean show) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                theScene.setCursor(show ? Cursor.WAIT : Cursor.DEFAULT);
            }
        };
        // Scene changes must happen on the FX thread. A call from that thread applies at once; any
        // other thread only queues the change and returns.
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }

    /**
     * Moves the control briefly back and forth a few times to indicate to the user that something needs to be changed
     * in the control.
     * 
     * @param theControl
     *            the control to move
     */
    public static void nudgeControl(Control theControl) {
        // Focus is requested on the calling thread before the animation thread starts.
        theControl.requestFocus();
        // Read once before the shaking starts, so every second step returns the control to where
        // it began.
        double initialX = theControl.getLayoutX();

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Each nudge shifts the control 5 units right in layout coordinates.
                double delta = 5;

                Platform.runLater(() -> theControl.setLayoutX(initialX + delta));
                sleep(100);
                Platform.runLater(() -> theControl.setLayoutX(initialX));
                sleep(100);

                Platform.runLater(() -> theControl.setLayoutX(initialX + delta));
                sleep(100);
                Platform.runLater(() -> theControl.setLayoutX(initialX));
                sleep(100);

                Platform.runLater(() -> theControl.setLayoutX(initialX + delta));
                sleep(100);
                Platform.runLater(() -> theControl.setLayoutX(initialX));
                sleep(100);
            }
        };

        // The shaking runs on its own thread so that the sleeps never block the FX thread. Each
        // move is posted back through runLater, and the whole nudge takes about 600 ms in three
        // out-and-back cycles.
        new Thread(task).start();
    }

    /**
     * An interrupt only ends the current pause early. The nudge then carries on with the next
     * step.
     */
    private static void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Presents the user with an error message. Called in a thread safe manner, i.e., async or sync as appropriate.
     * 
     * @param titleMsg
     *            the title of the message e.g., "Warning"
     * 
     * @param errorMsg
     *            the error message to show
     */
    public static void showError(String titleMsg, String errorMsg) {
        showError(titleMsg, null, errorMsg);
    }

    /**
     * Presents the user with an error message. Called in a thread safe manner, i.e., async or sync as appropriate.
     * 
     * @param oneWordHeading
     *            the title of the dialog
     * @param title
     *            the header text
     * @param msg
     *            the error message to show
     */
    public static void showError(String oneWordHeading, String title, String msg) {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(oneWordHeading);
                alert.setHeaderText(title);
                alert.setContentText(msg);
                alert.showAndWait();
            }
        };

        // Off the FX thread the alert is queued, and this method returns before the alert appears.
        // On the FX thread it blocks until the alert is dismissed.
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }

    /**
     * Presents the user with an informational message. Called in a thread safe manner, i.e., async or sync as
     * appropriate.
     * 
     * @param title
     *            the title of the dialog
     * @param msg
     *            the message to show
     */

    public static void showMessage(String title, String msg) {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle(title);
                // A null header text hides the header area, leaving only the title and the
                // message.
                alert.setHeaderText(null);
                alert.setContentText(msg);
                alert.showAndWait();
            }
        };

        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }

    }

}
