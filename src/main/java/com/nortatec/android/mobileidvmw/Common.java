package com.nortatec.android.mobileidvmw;

/**
 * Contains common functions that are used by multiple classes.
 */

public class Common {

	public static String getFingerLabel(int iFinger)
	
	/**
	 * Returns an easy to read string representing a finger's label.
	 *
	 * @param iFinger The finger integer value. 1-10 are the normal fingers. Anything else is unknown.
	 * @return Returns a string value that represents an easier to read finger label.
	 */
	
	{
		
		String sFinger = "Unknown";																// Default label to return
				
		switch (iFinger) {
		
			case 1:
				
				sFinger = "Right Thumb";
				break;
			
			case 2:
				
				sFinger = "Right Index";
				break;
				
			case 3:
				
				sFinger = "Right Middle";
				break;
			
			case 4:
				
				sFinger = "Right Ring";
				break;
				
			case 5:
				
				sFinger = "Right Little";
				break;
				
			case 6:
				
				sFinger = "Left Thumb";
				break;
				
			case 7:
				
				sFinger = "Left Index";
				break;
				
			case 8:
				
				sFinger = "Left Middle";
				break;
	
			case 9:
				
				sFinger = "Left Ring";
				break;
				
			case 10:
				
				sFinger = "Left Little";
				break;
		}
		
		return sFinger;
	}
	
	public static String getFingerLabelTwoCharacter(int iFinger)
	
	/**
	 * Returns a two character string representing a finger's label.
	 *
	 * @param iFinger The finger integer value. 1-10 are the normal fingers. Anything else is unknown.
	 * @return Returns a two character string that represents an easier to read finger label.
	 */
	
	{
		
		String sFinger = "XX";																// Default label to return.
				
		switch (iFinger) {
		
			case 1:
				
				sFinger = "RT";
				break;
			
			case 2:
				
				sFinger = "RI";
				break;
				
			case 3:
				
				sFinger = "RM";
				break;
			
			case 4:
				
				sFinger = "RR";
				break;
				
			case 5:
				
				sFinger = "RL";
				break;
				
			case 6:
				
				sFinger = "LT";
				break;
				
			case 7:
				
				sFinger = "LI";
				break;
				
			case 8:
				
				sFinger = "LM";
				break;
	
			case 9:
				
				sFinger = "LR";
				break;
				
			case 10:
				
				sFinger = "LL";
				break;
		}
		
		return sFinger;
	}
	
	public static int getFingerNumberByLabelTwoCharacter(String sFinger)

	/**
	 * Returns a finger number by a particular two character label.
	 *
	 * @param sFinger The label of the particular finger.
	 * @return Returns a number representing the finger that was derived from the label.
	 */

	{

		int iFinger = 0;															// The finger number to return.

		switch (sFinger) {

			case "RT":

				iFinger = 1;
				break;

			case "RI":

				iFinger = 2;
				break;

			case "RM":

				iFinger = 3;
				break;

			case "RR":

				iFinger = 4;
				break;

			case "RL":

				iFinger = 5;
				break;

			case "LT":

				iFinger = 6;
				break;

			case "LI":

				iFinger = 7;
				break;

			case "LM":

				iFinger = 8;
				break;

			case "LR":

				iFinger = 9;
				break;

			case "LL":

				iFinger = 10;
				break;
		}

		return iFinger;
	}
}
