/*
 * Provides delimiter-based substring helpers and conversions between date text formats.
 * AttendanceReport uses substringBetween, substringBetweenAfter and countOccurrences to pull
 * names, codes and times out of response text. Most helpers return "" or fall back to the current
 * date instead of failing, but several throw when the closing delimiter is missing.
 */
package com.weltalia.amizoner.attendancedata;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTextUtils {

    /**
     * ("a[bc]d", "[", "]") gives "bc". It returns "" when beg is absent, or when end is missing
     * and substring throws.
     */
    public String substringBetween(String str, String beg, String end) {
        int index1 = str.indexOf(beg);
        int beglen=beg.length();
        int index2 = str.indexOf(end, index1 + beglen);
        String Result="";
        if(index1!=-1){
        try{
         Result=str.substring(index1 + beglen, index2);
        }
        catch(Exception e){
            Result="";
            Log.e("SearchFor", "BEG:"+beg+"END:"+end);
         }
        }
        return Result;
    }
    
    public String substringBetweenAfter(String str, String beg, String end,String start) {
        // Searching starts one character past the first start; if start is absent, indexOf gives
        // -1, so the search begins at 0.
        int StartAt=str.indexOf(start)+1;
        int index1 = str.indexOf(beg,StartAt);
        int beglen=beg.length();
        int index2 = str.indexOf(end, index1 + beglen);
        String Result="";
        if(index1!=-1){
         // There is no catch here, so a missing end makes substring throw to the caller.
         Result=str.substring(index1 + beglen, index2);
        }
        if(Result==null){
            Result="";
        }
        return Result;
    }
    
    public String substringBetweenFrom(String str, String beg, String end,int start) {
        int index1 = str.indexOf(beg,start+1);
        int beglen=beg.length();
        int index2 = str.indexOf(end, index1 + beglen);
        String Result="";
        if(index1!=-1){
         Result=str.substring(index1 + beglen, index2);
        }
        return Result;
    }
    
    public String substringBetweenLast(String str, String beg, String end) {
        int index1 = str.lastIndexOf(beg);
        int index2 = str.indexOf(end, index1 + beg.length());
        int beglen=beg.length();
        String Result="";
        if(index1!=-1){
            Result=str.substring(index1+beglen, index2);
        }
        return Result;
    }
    
    public String substringBetweenLastBefore(String str, String beg, String end,String before) {
        // Cuts the text just before the last before, also dropping the character in front of it.
        // The result is "none" when beg isn't found.
        str=str.substring(0,str.lastIndexOf(before)-1);
        int index1 = str.lastIndexOf(beg);
        int index2 = str.indexOf(end, index1 + beg.length());
        int beglen=beg.length();
        String Result="none";
        if(index1!=-1){
            Result=str.substring(index1+beglen, index2);
        }
        return Result;
    }
    
    public int countOccurrences(String haystack, String needle)
    {
      int count=0;
      int x=0;
      // The first search starts at index 1, so a needle at index 0 isn't counted: "[a][b]" with
      // "[" gives 1. Each later search starts one past the last match.
      do{
          x++;
        x=haystack.indexOf(needle,x);
        if(x!=-1){
            count++;
        }
      }while(x>0);
      return count;
    }
    
    public String reformatDate(String strDate) {
    	SimpleDateFormat formatter1 = new SimpleDateFormat("dd/MM/yyyy");
    	Date date1 = new Date();
    	try {
			date1 = formatter1.parse(strDate);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
    	
        return new SimpleDateFormat("MMM dd, yyyy (EEEE)").format(date1);
    }
    
    public String toSlashDate(String strDate) {
        SimpleDateFormat formatter1=new SimpleDateFormat("dd/MM/yyyy");
        Date date1 = new Date();
        try {
            date1 = formatter1.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return new SimpleDateFormat("yyyy/MM/dd").format(date1);
    }
    
    public long parseDateTimeMillis(String dateString) {
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMMM dd, yyyy hh:mm:ss a");
        Date date = new Date();
        long value = 0;
        try {
            date = formatter.parse(dateString.trim());
            value = date.getTime();
        } catch (ParseException e) {
            // Returns 0 when the text doesn't match the long weekday format.
            e.printStackTrace();
        }
        
        return value;
        
    }
    
    public Date addDays (Date presentDate, int noDays) {
    	  // 24L keeps the product long; 30 days is 2,592,000,000 ms, more than an int can hold.
    	  long addMS=noDays*24L*60*60*1000;
    	  return new Date(presentDate.getTime()+addMS);
    }
    
    public boolean isSameDay(String lastLogin) {
        Date todayLoginDet = new Date(System.currentTimeMillis());
        
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMMM dd, yyyy hh:mm:ss a");
        
        Date date1 = new Date();
        try {
            date1 = formatter.parse(lastLogin);
            
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        
        // The deprecated getters compare day, month and year in the default time zone.
        if((date1.getDate()==todayLoginDet.getDate()) && (date1.getMonth()==todayLoginDet.getMonth()) && (date1.getYear()==todayLoginDet.getYear())) {
            return true;
        } else {
            
            return false;
        }
    }
    
    public String shiftDate( String str, int noDays) {
    	Log.i("AmityDate",str);
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMMM dd, yyyy hh:mm:ss a");
        SimpleDateFormat formatter1=new SimpleDateFormat("dd/MM/yyyy");
        Date date1 = new Date();
        try {
            date1 = formatter.parse(str);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        // Only -1 shifts the date, by one day back; any other value just reformats the parsed date
        // as dd/MM/yyyy.
        if(noDays == -1) {
        final long ONE_SECOND_IN_MILLIS = 1000;//millisecs
        final long DAY_IN_SECONDS = 24 * 60 * 60;//secs
        date1 = new Date (date1.getTime() + (noDays * (ONE_SECOND_IN_MILLIS * DAY_IN_SECONDS)));
        }
        str = formatter1.format(date1);
        return str;
    }
    
    
}
