package app.util;

import com.velronia.syncrify.client.ClientException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A very primitive yet obfuscated encoder/decoder for text. This is not a 
 * replacement for real encryption.
 *
 */



public class TextCodec {


	/**
	 * Decrypts the input if it carries the encrypted suffix; otherwise strips the
	 * random characters at the beginning and end and swaps the characters back.
	 */
	public String decryptPadded(String input, int padding){
		// Input ending with the suffix is decrypted. If decryption fails, the input is treated as
		// padded text. Padded input must be at least 2*padding long, or substring throws.
		// swapPairs maps characters one by one, so stripping and then swapping undoes
		// encryptPadded, which pads and then swaps.
		if ( input == null ) {
			return null;
		} else if ( input.endsWith( AesEncrypter.ENCRYPTED_SUFFIX ) ) {
			try {
				// Try to decrypt first, ONLY if we got the suffix
				return decrypt( input );
			} catch (ClientException ignored) {				
			}			
		}
 
		// Strip the padding and swap the characters back
		String actualPass = input.substring(padding, input.length()-padding);  
		actualPass = swapPairs( actualPass );
		return actualPass;
	}
	
	/**
	 * Decrypts the input with AesEncrypter.
	 */
	public String decrypt( final String input ) throws ClientException {
		return AesEncrypter.decryptPassword( input );
	}
	
	// Reverses the text and shifts each character up by one
    public String shiftUp(String encoded) {
        
        // For text without 'Ð', shiftUp undoes shiftDown: shiftDown("ab2") gives "1a`" and
        // shiftUp("1a`") gives "ab2". '0' and characters above 'z' are only reversed. Null input
        // throws.
        final StringBuffer result = new StringBuffer();
        for (int i = encoded.length() - 1; i >= 0; i--) {
            if ( encoded.charAt(i) == 'Ð' ) {
                result.append( '1' );
            } else if ( encoded.charAt(i) >= '0' && encoded.charAt(i) <= 'z' &&
                    encoded.charAt(i) != '0') {
                result.append( (char) (encoded.charAt( i ) + 1));
            } else {
                result.append( encoded.charAt( i ) );
            }
        }

        return result.toString();
    }



	/** 
	 * Try decrypting the Base64-decoded text first and fall back to shiftUp 
	 * @param encoded
	 * @return
	 */
	public String decodeOrShift(String encoded) {
        // Only a ClientException from decryption falls back to shiftUp, which is applied to the
        // original text.
        try{
        	return AesEncrypter.decryptPassword(new String (Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8) );
        } catch (ClientException e) {
        	return shiftUp( encoded );
        }
	}    
    
    // Reverses the text and shifts each character down by one
    public String shiftDown( String original){
        StringBuffer result = new StringBuffer();
        for (int i = original.length() - 1; i >= 0; i--) {
            if ( original.charAt(i) == '1' ) {
                result.append( 'Ð' );
            } else if ( original.charAt(i) >= '0' && original.charAt(i) <= 'z' &&
                    original.charAt( i ) != '0') {
                result.append( (char) (original.charAt( i ) - 1) );
            } else {
                result.append( original.charAt( i ) );
            }
        }
        return result.toString();
    }
    

	/**
	 * Inject a given number of characters at the beginning and end of 
	 * the text before encoding it. The decoder will need to know how many
	 * characters we injected at the beginning and end.
	 * 
	 * The injected characters are random digits and letters.
	 */
	public String encryptPadded(String input, int padding){
		// digits and letters
		char garbage[] = new char[62]; int index=0;
		// 10 digits plus 26 upper- and 26 lower-case letters fill all 62 slots, indices 0 to 61.
		// Output length is input plus 2*padding, so "abc" with padding 2 gives 7 characters.
		for (char i='0'; i<='z'; i++){
			if ( (i>='0' && i<='9') || (i>='A' && i<='Z') || (i>='a' && i<='z')) {
				garbage[index] = i;
				index++;
			}
		} 
		
		StringBuffer result = new StringBuffer( input.length() + (padding*2) );
		for (int i=0; i<padding; i++){
			result.append( garbage[ CommonUtils.randomInt(0, 61) ] );
		}
		result.append( input );
		for (int i=0; i<padding; i++){
			result.append( garbage[ CommonUtils.randomInt(0, 61) ] );
		}

		return swapPairs( result.toString() );
	}
    
    /**
     * Encrypts the input with AesEncrypter.
     */
    public String encrypt( final String input ) throws ClientException {
        return AesEncrypter.encryptPassword( input );
    }

    /** 
     * Swaps each character found in the pair table with its partner.
     * @param input
     * @return
     */
    public String swapPairs(String input ){
            // The table pairs 62 distinct letters and digits, so swapping twice restores the text.
            // Other characters are unchanged.
            char[][] eArray = {{'1','V'}, {'2','W'}, {'3','X'}, {'4','Y'}, {'5','Z'},
                            {'6','z'}, {'7','y'}, {'8','x'}, {'9','w'}, {'0','v'},
                            {'A','u'}, {'B','t'}, {'C','s'}, {'D','r'}, {'E','q'},
                            {'F','p'}, {'G','o'}, {'H','n'}, {'I','m'}, {'J','l'},
                            {'K','k'}, {'L','j'}, {'M','i'}, {'N','h'}, {'O','g'},
                            {'P','f'}, {'Q','e'}, {'R','d'}, {'S','c'}, {'T','b'}, {'U','a'}};

            char buf[] = input.toCharArray();
            for (int i=0; i<input.length(); i++){
                    for (int j=0; j<eArray.length; j++){
                            if (buf[i] == eArray[j][0]){
                                    buf[i]=eArray[j][1];
                                    break;
                            } else if (buf[i] == eArray[j][1]){
                                    buf[i]=eArray[j][0];
                                    break;
                            }
                    }
            }
            return String.copyValueOf(buf);

    }

}
