/*
 * Carries an error text between the two ends, with an optional priority encoded as a "N-" prefix
 * of the text. The priority is parsed lazily on the first getPriority or getMessage call and then
 * cached. That parse strips the prefix from the message only when it names priority 2 or 3.
 */
package app.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.velronia.syncrify.client.ClientException;
import app.util.CommonUtils;

public class ErrorJob extends ProtocolMessage {

    private String message;
    /**
     * Zero means not yet parsed; once parsePriority has run, it holds 1, 2 or 3.
     */
    private int priority = 0;

    public ErrorJob(int jobNumber, long syncToken) {
        super(jobNumber, syncToken);
    }

    /**
     * Populates the priority from a "N-" prefix of the message and strips the
     * prefix for the recognized priorities.
     * 
     * @return the priority
     */
    private int parsePriority() {
        if (priority >= 1){
            return priority;
        }
        // Only text whose second character is '-' is tried as a prefix; null, shorter text or any
        // other shape falls back to priority 1.
        if (message != null && message.length()>=2 && message.charAt(1)=='-'){
            try {
                int i = CommonUtils.parseIntStrict(message);
                if (i != 3 && i != 2){
                    priority = 1;
                }else {
                    priority = i;
                    message = message.substring(2);
                }
            } catch (ClientException e) {
                priority = 1;
            }
        } else {
            priority = 1;
        }
        return priority;
    }

    public String getMessage(){
        if (priority == 0){
            parsePriority();
        }
        return message;
    }
    
    @Override
    protected String getPayload() {
        return "";
    }
    
    public int getPriority(){
        if (priority == 0){
            return parsePriority();
        }
        return priority;
    }

    @Override
    public int getProtocolNumber() {
        return 1;
    }

    @Override
    protected void processData(String data){
    }
    
    @Override
    protected void readBody(InputStream is) throws ClientException, IOException {
        message = readString(is, 1048576);
    }

    /**
     * The priority is prepended to the text. See {@link #parsePriority} for reading it back.
     */
    public void setPriorityAndMessage(int priority, String message) {
        // Only the message changes here, so while the priority field is still 0 the next getter
        // parses the prefix back out of this text.
        this.message = priority + "-" + message;
    }

    @Override
    protected void writeBody(OutputStream os) throws IOException {

        writeString(os, message);
    }
}
