package net.norsano.android.launchx.free.utils;

/**
 * Handles email validation.
 * 
 */
public class EmailValidator {
	
	private EmailValidator(){}
	
	/**
	 * Checks to see if the provided email address is in a valid format.
	 * 
	 * @param emailAddress the email address
	 * @return true if valid address, false otherwise.
	 */
	public static final boolean isValid(String emailAddress){
		
		String[] split = emailAddress.split("@");
		
		if ( split.length != 2 || split[0].equals("") || split[1].equals("") || split[1].length() < 3 || !split[1].contains(".") ){
			return false;
		}
		
		return true;
	}

}
