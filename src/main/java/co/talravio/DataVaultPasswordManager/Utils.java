package co.talravio.DataVaultPasswordManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;

/**
 * Clase con funciones utilitarias
 * */
public class Utils {
	/**
	 * Digits then upper then lower case: 62 symbols that randomString draws from uniformly.
	 */
	static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	/**
	 * SecureRandom so generated strings are not predictable from earlier output.
	 */
	static SecureRandom random = new SecureRandom();
	
	
	// Agrega un objeto en la primera posición del arreglo
	public static Object[] addObjectToArray(Object[] array, Object obj) {
		// Returns a new array one longer with obj at index 0; the passed array is not modified.
		Object[] newArray = new Object[array.length+1];
		newArray[0] = obj;
		System.arraycopy(array, 0, newArray, 1, array.length);
		return newArray;
	}
	
	
	// Retorna "" si el string pasado es null
	public static String nvl(String name) {
		if (name==null)
			return "";
		else
			return name;
	}
	
	
	// Retorna true si el primer string contiene el segundo, parcialmente.
	// No case-sensitive
	public static boolean isEquals(String name, String match) {
		// Case-insensitive substring test, not equality: "Gmail" matches "mail", and an empty
		// match is always true.
		match = match.toLowerCase();
		name = name.toLowerCase();
		int index = name.indexOf(match);
		if (index!=-1)return true;
		return false;
	}
	
	
	// Genera un ID de 8 bytes a partir de un long (System Time)
    public static ID getUniqueID() {
        DataOutputStream dos = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // DataOutputStream writes the long big-endian, so the ID is always exactly 8 bytes,
            // most significant first.
            dos.writeLong(System.currentTimeMillis());  // write 8 bytes
            return new ID(baos.toByteArray());
        } catch (Exception e) {} 
        finally {
        	if (baos!=null)try {baos.close();} catch (IOException e) {}
        	if (dos!=null)try {dos.close();} catch (IOException e) {}
        }
        return null;
    }
    
    
    // Sleep thread x milisegundos
    public static void sleep(long milliseconds) {
    	try {
    		// An interrupt ends the wait early and is swallowed; the thread's interrupt flag stays
    		// cleared.
    		Thread.sleep(milliseconds);
    	} catch (InterruptedException e) {}
    }

    
    // Elimina cierto caracter de un String
    public static String removeCharacter(String original, char remove) {
	 	StringBuffer buffer = new StringBuffer(original);
	 	for( int i=0; i<buffer.length(); i++ )
	 		if( buffer.charAt( i ) == remove ) {
	 			buffer.deleteCharAt( i );
	 			// Revisa de nuevo la misma posición tras eliminar
	 			i--;
	 		}
    	return buffer.toString();
    }
    

    /** Retorna true si es una dirección de e-mail válida. */
    public static boolean isEmailValid(String email) {
    	// Quick checks to make sure the input is valid
    	if( email == null ) return false;
        
        email = email.trim();	// get rid of blanks around
    
        if( email.indexOf(' ') != -1 )
            // valid addresses are not allowed to have embedded spaces.
            return false;
        
        	   
        // check to make sure there is exactly one @ sign
        int atIndex = email.indexOf('@');
        
        // can't be leading, first before second
        if( atIndex < 1 || email.lastIndexOf('@') != atIndex )
            return false;

        // break the address into pieces
        String localPart = email.substring(0, atIndex);
        String domain = email.substring(atIndex + 1, email.length());
        
        // local part required
        if (localPart.length() == 0 )
            return false;

       // No leading or trailing dots.
        int j = localPart.indexOf('.');
        // Runs only when the local part has a dot, and rejects it if the first dot is at position
        // 0 or the last dot is the final character.
        if (- 1 != j && (0 == j || localPart.length() - 1 == localPart.lastIndexOf('.')))
            return false;
        
        // Shortest domain that can pass is like "a.bc": one label, a dot and a two-letter ending.
        if (domain.length() < 4)
            return false;

        j = domain.indexOf('.');

        if (- 1 == j)
            return false;

        if (0 == j)
            return false;
        
        int last = domain.lastIndexOf('.');
        // Sets the ending after the last dot to 2–4 characters, e.g. "mail.com" has length 8 and
        // last dot 4, which lies between 3 and 5.
        if( ( last > domain.length() - 3 ) || ( last < domain.length() - 5 ))
            return false; // .xx  .xxx  .xxxx only.

        // With a single dot there is nothing between dots to check.
        if( j == last )
            return true;

        // No two dots in a row.
        for (int i = j + 1; i <= last; ++i)
        {
            if( '.' == domain.charAt( i ))
             {
                 // A dot right after the previous one means an empty label such as "a..b.com".
                 if( i == j + 1 )
                     return false;
                 j = i;
             }
        }
        
        // character set of the local part not restricted!
        return true;

    }
    
    
    
    // Acepta caracteres númericos y especiales: * # ( ) w p + - y espacio
    public static boolean isPhoneValid( String phoneNumber ) {
    	final String validCharacters = "1234567890*#()wp+- ";
    	// Requires at least 5 characters, and every one must be in validCharacters; letters other
    	// than w and p fail.
    	if (phoneNumber.length()<5) return false;
        for (int i=0; i<phoneNumber.length(); i++) {
          boolean found = false;
          for (int j=0; j<validCharacters.length(); j++) {
            if (phoneNumber.charAt(i)==validCharacters.charAt(j)) {
            	found = true;
            	break;
            }            	
          }
          if (!found) return false;
        }
        return true;
      }
    
    
    // Retorna la lista de bytes como String Hex
    public static String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes, 0, bytes.length);
    }

    public static String bytesToHex(byte[] bytes, int offset, int length) {
        // length must fit within bytes from offset; a negative length is rejected.
        if (length < 0 || offset + length > bytes.length)
            throw new IllegalArgumentException();

        final StringBuffer hexString = new StringBuffer();

        for (int i = offset, end = offset + length; i < end; i++) {
            hexString.append(byteToHex(bytes[i]));
        }

        return hexString.toString();
    }

    public static String byteToHex(int i) {
        // Masking with 0xff turns negative bytes into 0–255, e.g. (byte) -1 gives "ff" instead of
        // "-1".
        String hexString = Integer.toString(i & 0xff, 16);
        if (hexString.length() == 1) {
            // Pads to two digits so every byte is two characters, e.g. 10 gives "0a".
            return "0" + hexString;
        }

        return hexString;
    }
    
    
	// String Hexadecimal a Array de Bytes
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		// Expects an even number of hex digits; with an odd count, charAt(i + 1) goes past the end
		// and throws.
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}
	
	
	
	// Formatea un long timestamp a String
	public static StringBuffer formatDateTime( long timestamp) {
	    // Uses the default time zone and gives "yyyyMMdd-HHmm" with no separators in the date.
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(new Date(timestamp));
	    StringBuffer stringBuffer = new StringBuffer();
	    formatInt( stringBuffer, cal.get( Calendar.YEAR ), 4 );
	    // Calendar months start at 0, hence + 1.
	    formatInt( stringBuffer, cal.get( Calendar.MONTH ) + 1, 2 );
	    formatInt( stringBuffer, cal.get( Calendar.DAY_OF_MONTH ), 2 );
	    stringBuffer.append('-');
	    formatInt( stringBuffer,cal.get( Calendar.HOUR_OF_DAY ), 2 );
	    formatInt( stringBuffer, cal.get( Calendar.MINUTE ), 2);
	    return stringBuffer;
	}
	
	
	// Formatea un integer a un valor de cierto número de dígitos
	// rellenando con ceros a la izquierda
	public static void formatInt( StringBuffer sbuf, int value, int digits ) {
	    // Negative values or fewer than 1 digit append nothing.
	    if (value < 0 || digits < 1)
	      return;
	    int next = _formatIntImpl( sbuf, value, digits);
	    // Keeps only the lowest digits when the value is too wide: 2024 with 2 digits gives "24",
	    // and 7 gives "07".
	    if (value >= next) {
	      value %= next;
	      next = _formatIntImpl( sbuf, value, digits);
	    }
	    sbuf.append( value );
	}
	/**
	 * Appends one '0' for each power of ten under 10^digits that exceeds value, and returns
	 * 10^digits.
	 */
	private static int _formatIntImpl(StringBuffer sbuf, int value, int digits) {
	    int next = 1;
	    for (int i = 1; i < digits; i++) {
	      next *= 10;
	      if (value < next)
	        sbuf.append('0');
	    }
	    next *= 10;
	    return next;
	}	
	
	
	
	// Retorna true si el string contiene mayúsculas
    public static boolean hasUpperCase(String s) {
	     char c[] = s.toCharArray();
	     for(char ch : c) {
	        if (Character.isUpperCase(ch)) {
	        	return true;
	        }
	     }
	     return false;
   }	
    
    
	// Retorna true si el string contiene minúsculas
    public static boolean hasLowerCase(String s) {
	     char c[] = s.toCharArray();
	     for(char ch : c) {
	        if (Character.isLowerCase(ch)) {
	        	return true;
	        }
	     }
	     return false;
   }
    
	// Retorna true si el string contiene dígitos
    public static boolean hasDigit(String s) {
	     char c[] = s.toCharArray();
	     for(char ch : c) {
	        if (Character.isDigit(ch)) {
	        	return true;
	        }
	     }
	     return false;
    }    
    
	// Retorna true si el string contiene espacios en blanco
    public static boolean hasSpace(String s) {
	     char c[] = s.toCharArray();
	     for(char ch : c) {
	        if (Character.isSpace(ch)) {
	        	return true;
	        }
	     }
	     return false;
    }


	// Retorna true si el string contiene símbolos, no alfabéticos o numéricos)
    public static boolean hasPunctuation(String s) {
	     char c[] = s.toCharArray();
	     for(char ch : c) {
	        // Anything that is not a letter or digit counts, including spaces.
	        if (!Character.isLetterOrDigit(ch)) {
	        	return true;
	        }
	     }
	     return false;
    }
    
    
    // Genera md5 de un String
	public static String md5(final String s) throws Exception {
        MessageDigest md;
		md = MessageDigest.getInstance("MD5");
        // getBytes uses the platform default charset, so non-ASCII input hashes by that encoding;
        // the output is 32 lowercase hex characters.
        md.update(s.getBytes());
        // byte array is converted into hex format 
        return bytesToHex(md.digest());
    }
	
	
	// Genera un string aleatorio de # caracteres
	public static String randomString(int len) {
	    // len 0 gives "", and a negative len throws when the builder is created.
	    StringBuilder sb = new StringBuilder(len);
	    for( int i = 0; i < len; i++ ) 
	      sb.append( ALPHABET.charAt( random.nextInt(ALPHABET.length())));
	    return sb.toString();
	}	

}
