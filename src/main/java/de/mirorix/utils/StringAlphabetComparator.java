/*
 * Compares plain strings in an order that suits German names, using the same steps as the JSON
 * title comparator. Each string is trimmed, and upper- and lower-case Ä, Ö and Ü become A, O and
 * U. One leading symbol is dropped. When both strings then start with digits, those digits are
 * compared as numbers, and the rest is compared without regard to case.
 */
package de.mirorix.utils;

import java.util.Comparator;

public class StringAlphabetComparator implements Comparator<String>{
	public int compare(String o1, String o2) {

		String name1 = o1.trim();
    	String name2 = o2.trim();
    	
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
    	
    	
    	
    	// The length check keeps a one-character string such as "-" whole; "#5 Weg" becomes "5
    	// Weg".
    	if (!Character.isLetterOrDigit(name1.charAt(0)) && name1.length() > 1) {
    		name1 = name1.substring(1,name1.length());
    	}   
    
    	if (!Character.isLetterOrDigit(name2.charAt(0)) && name2.length() > 1) {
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
    	
    	
    
    	// sort alphabetically (ignore case)
    	return (name1.compareToIgnoreCase(name2));
	}
}
