/*
 * Sorts JSON entries by their "title" text in an order that suits German names. Each title is
 * trimmed, and upper- and lower-case Ä, Ö and Ü are replaced by A, O and U. One leading character
 * that is neither a letter nor a digit is dropped. When both titles then begin with digits, those
 * digits are compared as numbers, and the rest of each title is compared without regard to case.
 */
package de.mirorix.utils;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONAlphabetComparator implements Comparator<JSONObject>{
	public int compare(JSONObject object1, JSONObject object2) {
			
		try {
			String name1 = object1.getString("title");
			String name2 = object2.getString("title");
			
			name1 = name1.trim();
			name2 = name2.trim();
			
			name1 = name1.replace('Ü','U');
			name2 = name2.replace('Ü','U');
			
			name1 = name1.replace('ü','u');
	    	name2 = name2.replace('ü','u');
			
			name1 = name1.replace('Ö','O');
			name2 = name2.replace('Ö','O');
			
			name1 = name1.replace('ö','o');
	    	name2 = name2.replace('ö','o');
	    	
	    	name1 = name1.replace('Ä','A');
	    	name2 = name2.replace('Ä','A');
	    		    	
	    	name1 = name1.replace('ä','a');
	    	name2 = name2.replace('ä','a');	    	
	    	   	
	    	 // Only the first character is dropped: "\"Alpe\"" becomes "Alpe\"".
	    	 if (!Character.isLetterOrDigit(name1.charAt(0))) {
	    		 name1 = name1.substring(1,name1.length());
	    	 }   
		    
		     if (!Character.isLetterOrDigit(name2.charAt(0))) {
		    	 name2 = name2.substring(1,name2.length());
		     }    
		     
		     // compare leading numbers if both names start with a digit
		     if (Character.isDigit(name1.charAt(0)) && Character.isDigit(name2.charAt(0))) {
		    	StringBuffer number1 = new StringBuffer();
		    	StringBuffer number2 = new StringBuffer();
		    		
		    	int i = 0;
		    	int j = 0;
		    		
		    	while (i < name1.length() && Character.isDigit(name1.charAt(i))) {
		    		number1.append(name1.charAt(i));
		    		i++;
		    	}
		    	
		    	while (j < name2.length() && Character.isDigit(name2.charAt(j))) {
		    		number2.append(name2.charAt(j));
		    		j++;
		    	}
		    	
		    	if (Integer.parseInt(number1.toString()) < Integer.parseInt(number2.toString())) {
		    		return -1;
		    	} else if (Integer.parseInt(number1.toString()) > Integer.parseInt(number2.toString())) {
		    		return 1;
		    	} else {
		    		// numbers are equal, compare the rest of the names
		    		name1 = name1.substring(i,name1.length());
		    		name2 = name2.substring(j,name2.length());
		    	}
		     }
		    
			return (name1.compareToIgnoreCase(name2));
			
		  }
		  catch (JSONException e) {
			 // An entry with no "title" makes getString throw; the pair then counts as equal (0).
			 e.printStackTrace();
		  }
		return 0;
	} 
}
