/*
 * ClientException subtype for transfer errors, carrying a message and a numeric code.
 */
package transfer;

import com.velronia.syncrify.client.ClientException;

public class TransferException extends ClientException {

	public TransferException(final String message, final int code) {
		super(message, code);
	}
}
