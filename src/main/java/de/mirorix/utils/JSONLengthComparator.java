/*
 * Sorts JSON entries by their numeric "length", shortest first.
 */
package de.mirorix.utils;

import java.util.Comparator;

import org.json.JSONObject;

public class JSONLengthComparator implements Comparator<JSONObject>{
	public int compare(JSONObject o1, JSONObject o2) {
			
			// optDouble gives NaN when the key is missing or not a number, and NaN marks an entry
			// with no length.
			double length1 = o1.optDouble("length"); 
			double length2 = o2.optDouble("length"); 
		   
		    // entries without a length are sorted to the end
		    return (Double.isNaN(length1) && Double.isNaN(length2)) ? 0 : Double.isNaN(length1) ? 1 : Double.isNaN(length2) ? -1 : (length1 < length2 ? -1 : (length1 == length2 ? 0 : 1));
	} 
}
