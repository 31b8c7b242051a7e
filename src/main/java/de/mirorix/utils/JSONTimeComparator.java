/*
 * Sorts JSON entries by their integer "time", smallest first.
 */
package de.mirorix.utils;

import java.util.Comparator;

import org.json.JSONObject;

public class JSONTimeComparator implements Comparator<JSONObject>{
	public int compare(JSONObject o1, JSONObject o2) {
			
			int time1 = o1.optInt("time"); 
		    int time2 = o2.optInt("time"); 

		    // optInt gives 0 for a missing key, so a time of 0 counts as missing and sorts last.
		    return  (time1 == 0 && time2 == 0) ? 0 : (time1 == 0) ? 1 : (time2 == 0) ? -1 : (time1 < time2 ? -1 : (time1 == time2 ? 0 : 1));
	} 
}
