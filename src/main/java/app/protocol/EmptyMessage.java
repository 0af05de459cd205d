package app.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.velronia.syncrify.client.ClientException;

/**
 * This is an empty class that can be used where there is nothing to be written or read for the handler.
 */
public class EmptyMessage extends ProtocolMessage{
    
    /**
     * Header-only message: the payload is empty and nothing is read or written after the header.
     */
    public EmptyMessage(int jNumber, long sToken) {
        super(jNumber, sToken);
    }

    @Override
    protected void readBody(InputStream in) throws ClientException, IOException {
    }    
    
    @Override
    protected void processData(String payLoad) {
        // Do nothing;
    }
    
    @Override
    protected String getPayload() {        
        return "";
    }
    
    @Override
    public int getProtocolNumber() {
        // Must match the 17 entry in ProtocolMessage.createOperation, which readRequest uses to
        // pick this class.
        return 17;
    }    
    
    @Override
    protected void writeBody(OutputStream out) throws IOException {
    }
}
