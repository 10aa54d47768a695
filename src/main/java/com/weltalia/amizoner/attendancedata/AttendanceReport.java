/*
 * Turns server responses held in h objects into per-course attendance counts, course and faculty
 * names and timetable rows, and writes them into temporary AttendanceDatabase tables. Each
 * constructor matches one screen (login, today report, startup, timetable) and keeps only the
 * responses that screen needs. The save methods share state and need an order: saveCourses fills
 * courseNames and courseCodes, and saveCourseTeachers, saveTimeTable and saveAttendanceLogs then
 * match against those arrays by index, bounded by courseCount. The static today is shared by every
 * instance, so the date getters reflect whichever constructor or refreshTodayStamp ran last.
 */
package com.weltalia.amizoner.attendancedata;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.weltalia.amizoner.database.AttendanceDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.a.a.h;

public class AttendanceReport {
    
    // public variables
    public int        totalClasses  = 0;
    /**
     * Both totals are running sums: parseAttendance adds to them without clearing, while
     * saveCourses zeroes them before summing again, so a second parseAttendance call on the same
     * instance doubles them.
     */
    public int        totalAttended = 0;
    public String     formattedDate;
    public String     displayName;
    /**
     * Indexed by course position, with room for 50 courses; a 51st course throws inside the parse
     * loop, and that exception is caught there.
     */
    public int[]      attendedCounts = new int[50];
    public int[]      totalCounts    = new int[50];
    /**
     * Set only by the login constructor; isStudent needs an instance built that way, since the
     * other constructors leave this null.
     */
    private String    loginOf;
    
    // objects stuff
    private h courseResponse;
    private h facultyResponse;
    private h[] attendanceResponses;
    private h[] timetableResponses;
    DateTextUtils       dateHelper         = new DateTextUtils();
    
    /**
     * Static, so every instance shares it; the constructors and refreshTodayStamp reassign it, and
     * the date getters read whatever was set last.
     */
    private static Date today;
    private String     userGenNo          = "";
    private String     semester           = "";
    /**
     * Filled in saveCourses and read by index in saveCourseTeachers, saveTimeTable and
     * saveAttendanceLogs, so saveCourses must run first on the same instance.
     */
    private String     courseNames[]      = new String[50];
    private String     courseCodes[]      = new String[50];
    private String     courseShortNames[] = new String[50];
    private String     facultyNames[]     = new String[50];

	/**
	 * Bounds every course-matching loop; it stays 0 in constructors that don't call
	 * parseAttendance, so those loops then match nothing.
	 */
	private int courseCount = 0;
    private int facultyCount = 0;
    
    /**
     * Static, so the last constructor to run sets them for all instances; only saveTimeTable's
     * error event reads them.
     */
    private static String contextTagOne, contextTagTwo;
       
    // Constructor - Login Parser
    public AttendanceReport(h loginResponse) {
        
        /* If login Response is null then pass blank for LOGIN node details */
        if (loginResponse != null) {
            // Only the Semester read below is guarded; a failure reading UserGenNo, Name or
            // LoginOf propagates out of the constructor.
            h loginNode = (h) ((h) ((h) (loginResponse.a_(0))).c("LOGIN")).c("ITEM");
            
            userGenNo = loginNode.c("UserGenNo").toString();
            
            try {
                semester = loginNode.c("Semester").toString();
            } catch (Exception e) {
                semester = "0";
            }
            
            displayName = loginNode.c("Name").toString();
            loginOf = loginNode.c("LoginOf").toString();
        }
        
        else { // login response is null
            // With an empty displayName, getGender finds no title and returns "F".
            userGenNo = "";
            semester = "0";
            displayName = "";
            loginOf = "";
        }
        
        today = new Date(System.currentTimeMillis());
        // Date-only format here, unlike the long weekday-and-time format set by the other
        // constructors and refreshFormattedDate; saveUserPass stores whichever one is current.
        formattedDate = new SimpleDateFormat ("yyyy-MM-dd").format(today);
        
    }
    
    // Today Report
    public AttendanceReport(h courseResponse, h facultyResponse, h[] allAttendanceResponses, h[] allTimeTableResponses, String userFullName, String username, String password, Context UIContext) {
        
        this.courseResponse = courseResponse;
        this.facultyResponse = facultyResponse;
        this.attendanceResponses = allAttendanceResponses;
        this.timetableResponses = allTimeTableResponses;
        
        displayName = userFullName;
        contextTagOne = username;
        contextTagTwo = password;
        
        today = new Date(System.currentTimeMillis());
        formattedDate = new SimpleDateFormat ("EEEE, MMMM dd, yyyy hh:mm:ss a").format(today);
        
        // count number of courses and faculties
        courseCount = parseAttendance(courseResponse);
        // countFaculties reads the facultyResponse field rather than a parameter, so the
        // assignment above must come first.
        facultyCount = countFaculties();
        
    }
    
    // On startup view
    public AttendanceReport(h courseResponse, h[] allAttendanceResponses, String userFullName, String username, String password, Context UIContext) {

        // facultyResponse and timetableResponses stay null here, so saveTimeTable needs an
        // instance from the today or timetable constructor.
        this.courseResponse = courseResponse;
        this.attendanceResponses = allAttendanceResponses;
        
        // today must be set before refreshFormattedDate, which formats it.
        today = new Date(System.currentTimeMillis());
        displayName = userFullName;
        refreshFormattedDate();
        courseCount = parseAttendance(courseResponse);
        
        contextTagOne = username;
        contextTagTwo = password;
    }
    
    //  Time Table view
    public AttendanceReport(h[] allTimeTableResponses, h facultyResponse, String userFullName, String username, String password, Context UIContext) {

    	// courseCount stays 0 here, so saveTimeTable's code lookup has no course codes to match
    	// against.
    	this.facultyResponse = facultyResponse;
        this.timetableResponses = allTimeTableResponses;
        
        today = new Date(System.currentTimeMillis());
        displayName = userFullName;
        refreshFormattedDate();
        facultyCount = countFaculties();
        
        contextTagOne = username;
        contextTagTwo = password;

    }
    
    // Login parser methods
    public String getUserGenNo() {
        return userGenNo; 
    }
    public String getSemester() {
        return semester;
    }
    public boolean isStudent() {
    	// contains is case-sensitive; the trimmed equalsIgnoreCase check also accepts a value such
    	// as " student ".
    	return  loginOf.contains("Student") || loginOf.trim().equalsIgnoreCase("Student");
    }
    
    // Attendance parser methods
    public String getDisplayName() {
        return displayName;
    }
    
    // returns "M" or "F" for Male/Female respectively
    public String getGender() {
        // The "$" prefix makes the text before the first space the title: "Mr. A B" gives "Mr."
        // and so "M". A name with no space makes substringBetween return "", and any title other
        // than Mr or Mr. gives "F".
        String abbreviation = dateHelper.substringBetween("$"+displayName, "$", " ").trim();
        String gender = "F";
        if( (abbreviation.equalsIgnoreCase("Mr"))||(abbreviation.equalsIgnoreCase("Mr.")) ) {
            gender = "M";
        }
        return gender;
    }
    
    public String getTodayDate() {
        // Reads the static today, so it reflects the latest constructor or refreshTodayStamp on
        // any instance.
        return new SimpleDateFormat ("dd/MM/yyyy").format(today);
    }
    
    public String getYesterdayDate() {
        final long ONE_SECOND_IN_MILLIS = 1000; // millisecs
        final long DAY_IN_SECONDS = 24 * 60 * 60; // secs
        // Exactly 86,400,000 ms earlier, so 10:00 on one day gives 10:00 on the day before.
        Date yesterday = new Date (today.getTime() + (-1 * (ONE_SECOND_IN_MILLIS * DAY_IN_SECONDS)));
        return new SimpleDateFormat ("dd/MM/yyyy").format(yesterday);
    }
    
    public void refreshFormattedDate() {
        formattedDate = new SimpleDateFormat("EEEE, MMMM dd, yyyy hh:mm:ss a").format(today);
    }
    
    /**
     * Moves the shared today to now but leaves formattedDate unchanged until refreshFormattedDate
     * or getDateOffset runs.
     */
    public String refreshTodayStamp() {
        today = new Date(System.currentTimeMillis());
        return new SimpleDateFormat ("yyyy/MM/dd (EEE) HH:mm").format(today);
    }
    
    public int parseAttendance(h parseResponse) {
        
        try {
            h attendanceResult = (h) (((h) (parseResponse.a_(0))).c("COURSE"));
            
            // Set before the loop, so it keeps this count even when a later entry fails and the
            // method returns 0.
            courseCount = attendanceResult.a_();
            
            for (int i = 0 ; i < attendanceResult.a_() ; i++) {
                h course = (h) attendanceResult.a_(i);
                // attendance text looks like "attended/total ..."
                String attendance = ">" + course.c("Attendance").toString() + "<";
                
                int openPos = attendance.indexOf(">");
                int slashPos = attendance.indexOf("/",openPos);
                int spacePos = attendance.indexOf(" ",openPos);
                
                int thisAttendance = Integer.parseInt(attendance.substring(openPos+1, slashPos));
                int thisTotal = Integer.parseInt(attendance.substring(slashPos+1, spacePos));
                
                attendedCounts[i] = thisAttendance;
                totalCounts[i] = thisTotal;
                
                totalAttended = totalAttended + thisAttendance;
                totalClasses = totalClasses + thisTotal;
            }
            
            return courseCount;
        } catch (Exception e) {
            
            // A failure partway leaves the counts and totals of earlier courses in place while the
            // method returns 0.
            e.printStackTrace();
            EasyTracker.getTracker().trackException("DD:CountC"+e.getMessage(), false);
            return 0;
        }
        
    }
    
    public int countFaculties() {
        
        try {
            // A null facultyResponse throws here and is caught, giving 0.
            h facultyResult = (h) ((h) (this.facultyResponse.a_(0))).c("Myfaculty");
            facultyCount = facultyResult.a_();
            return facultyCount;
        } catch (Exception e) {
            e.printStackTrace();
            EasyTracker.getTracker().trackException("DD:"+e.getMessage(), false);
            return 0;
        }
        
    }
    
    public String getDateOffset(int dayOffset) {
        
        final long ONE_SECOND_IN_MILLIS = 1000; // millisecs
        final long DAY_IN_SECONDS = 24 * 60 * 60; // secs
        
        // The int offset is multiplied by a long, so the product can't overflow; an offset of -2
        // gives the date two days before today.
        Date modifiedDate = new Date (today.getTime() + (dayOffset * (ONE_SECOND_IN_MILLIS * DAY_IN_SECONDS)));
        // Side effect: overwrites formattedDate with this yyyy-MM-dd value, which a later
        // saveUserPass would store.
        formattedDate = new SimpleDateFormat ("yyyy-MM-dd").format(modifiedDate);
        
        return formattedDate;
    }
    
    public String getSessionPlans(h sData, int sessionNumber) {
        /* returns the SessionPlans text of the COURSE entry at the given index
         * NOTE: indices start from 0
         * */
        
        String sessionPlans="";
        try {
            if(sData!=null) {
                // An index past the last COURSE entry throws and is caught, so the method returns
                // "".
                sessionPlans=((h)((h)((h)(sData.a_(0))).c("COURSE")).a_(sessionNumber)).c("SessionPlans").toString();
            }
            
        } catch (Exception e) {
            
            e.printStackTrace();
            EasyTracker.getTracker().trackException("DD:"+e.getMessage(), false);
            
        }
        return sessionPlans;
    }

    // DB File maker methods
    
    public void saveUserPass(Context context, String username, String password, String userGenNo, String semester, String thresholdPercent){
    	AttendanceDatabase db = new AttendanceDatabase(context, "UserPass_TEMP");
    	db.open();
    	
    	// Stores the totals from whichever parse ran last, and displayName with a trailing space.
    	db.insertUserPass(username, password, formattedDate, displayName+" ", userGenNo, semester, ""+totalAttended, ""+totalClasses, thresholdPercent);
    	
    	db.close2();
    }
    
    /**
     * SQLiteException is logged and rethrown; any other exception is logged and swallowed, keeping
     * the rows already inserted. The finally block closes the table only if it was opened.
     */
    public void saveCourses(Context context) throws SQLiteException {
        h parseResponse = courseResponse;
        AttendanceDatabase tempDb = null;
        try {
            if (parseResponse != null) {
                h courseResult = (h) ((h) (parseResponse.a_(0))).c("COURSE");
                
                tempDb = new AttendanceDatabase(context, "AllCourses_TEMP");
        		tempDb.open();
        		
        		totalClasses = 0;
                totalAttended = 0;
        		
                for (int i = 0; i < courseResult.a_(); i++) {
                    h course = (h) courseResult.a_(i);
                    
                    courseNames[i] = course.c("CourseName").toString();
                    // Runs of whitespace collapse to one space so timetable codes, normalised the
                    // same way, compare equal.
                    courseCodes[i] = course.c("CourseCode").toString().replaceAll("\\s+", " ").trim();
                    
                    // Same "attended/total ..." parsing as parseAttendance, repeated here because
                    // the totals were zeroed above.
                    String attendance = ">" + course.c("Attendance").toString() + "<";
                    
                    int openPos = attendance.indexOf(">");
                    int slashPos = attendance.indexOf("/", openPos);
                    int spacePos = attendance.indexOf(" ", openPos);
                    
                    int thisAttendance = Integer.parseInt(attendance.substring(openPos + 1, slashPos));
                    int thisTotal = Integer.parseInt(attendance.substring(slashPos + 1, spacePos));
                    
                    attendedCounts[i] = thisAttendance;
                    totalCounts[i] = thisTotal;
                    
                    totalAttended = totalAttended + thisAttendance;
                    totalClasses = totalClasses + thisTotal;
                    
                    tempDb.insertCourse(courseCodes[i], courseNames[i], attendedCounts[i], totalCounts[i]);
                }
            }
            
        } catch (SQLiteException se) {
            EasyTracker.getTracker().trackException("DD:"+se.getMessage(), false);
            se.printStackTrace();
            throw se;
        } catch (Exception e) {
            EasyTracker.getTracker().trackException("DD:"+e.getMessage(), false);
            e.printStackTrace();
        } finally {
            if (tempDb != null) {
                tempDb.close2();
            }
        }
    }
    
    public void saveCourseTeachers(Context context) throws SQLiteException {
        // j counts matched entries, so matchedFull, facultyNames and courseShortNames are packed
        // from index 0 in match order, not aligned with course positions.
        String[] matchedFull = new String[50];
        int j = 0;
        boolean matchFound;
        
        h parseResponse = facultyResponse;
        AttendanceDatabase tempDb = null;
        
        try {
            if(parseResponse!=null) {
                h facultyResult= (h) ((h)(parseResponse.a_(0))).c("Myfaculty");
                
                tempDb = new AttendanceDatabase(context, "CourseTeachers_TEMP");
        		tempDb.open();
        		
                for (int i = 0 ; i < facultyResult.a_(); i++) {
                    h course= (h)facultyResult.a_(i);
                    
                    String fullCourseName =  course.c("CourseName").toString();
                    // The course name is the text before the first "["; e.g. "Data Structures
                    // [CS201] [DS]" gives "Data Structures".
                    String fullName = dateHelper.substringBetween(">"+fullCourseName, ">", "[").trim();
                    
                    matchFound = false;
                    // Scans every course with no break; if saveCourses hasn't run, courseNames[k]
                    // is null and the exception ends the whole method through the generic catch.
                    for (int k = 0; k < courseCount; k++) {
                        if (courseNames[k].equalsIgnoreCase(fullName)) {
                            matchFound = true;
                            Log.e("DiamondDigger-MC->FC->TT VALID:",""+j+" ("+i+") "+fullName);
                        }
                    }
                    
                    if (matchFound) {
                        matchedFull[j] = fullName;
                        facultyNames[j] = course.c("FacultyName").toString();
                        
                        // For "Data Structures [CS201] [DS]", totalNames is 2; the first pass
                        // takes "CS201", which is longer than 2 characters, so the loop stops
                        // there.
                        int totalNames = dateHelper.countOccurrences(fullCourseName, "[");
                        String retrieveName = "";
                        int position = totalNames;
                        
                        // look for shortname in each bracket [] and stop when long enough
                        while (position > 0) {
                            if (position == totalNames) {
                                courseShortNames[j] = dateHelper.substringBetween(fullCourseName, "[", "]");
                                retrieveName = "[" + courseShortNames[j] + "]";
                            } else {
                                // retrieveName is set only on the first pass, so every later pass
                                // takes the bracket after the first one.
                                courseShortNames[j] = dateHelper.substringBetweenAfter(fullCourseName, "[", "]", retrieveName);
                            }
                            System.out.println("CourseShort" + position + ">" + courseShortNames[j]);
                            // Keeps the first candidate of 3 or more characters; if none is that
                            // long, the last one tried stays.
                            if (courseShortNames[j].length() > 2) {
                                break;
                            }
                            position--;
                        }
                        
                        // insert name course, faculty and shortname into the database
                        
                        if (tempDb.isOpen()) {
                        	tempDb.insertCourseTeacher(matchedFull[j], facultyNames[j], courseShortNames[j]);
                        } else {
                        	// A closed table raises SQLiteException, which the catch below
                        	// rethrows to the caller.
                        	throw new SQLiteException();
                        }
                        
                        // increment match count
                        j++;
                    }
                }
            }
        } catch (SQLiteException se) {
            EasyTracker.getTracker().trackException("DD:"+se.getMessage(), false);
            se.printStackTrace();
            throw se;
        } catch (Exception e) {
            EasyTracker.getTracker().trackException("DD:"+e.getMessage(), false);
            e.printStackTrace();
        } finally {
            if (tempDb != null) {
                tempDb.close2();
            }
        }
    }

    /**
     * Expects seven responses: index 3 is today, 0 is three days back and 6 is three days ahead.
     * Non-SQLite errors are caught for each day, so the remaining days still run.
     */
    public void saveTimeTable(Context context) throws SQLiteException {
        String thisDay = "";
        h timetableResponse;
        DateTextUtils textUtils = new DateTextUtils();
        
        AttendanceDatabase tempDb = new AttendanceDatabase(context, "TimeTable_TEMP");
		tempDb.open();
        
        for (int whichDay = 0; whichDay < 7; whichDay++) {
            
            timetableResponse = timetableResponses[whichDay];
            
            try {
                if (timetableResponse != null) {
                    h timetableResult= (h) ((h)(timetableResponses[whichDay].a_(0))).c("TIMETABLE");
                    
                    for (int i = 0 ; i < timetableResult.a_(); i++) {
                        h course= (h)timetableResult.a_(i);
                        // Entries whose info contains "anyType" are skipped.
                        if (!course.c("info").toString().contains("anyType")) {
                            
                            // The session text is taken from inside the parentheses, and the
                            // session number from between "Session " and the next space.
                            String session = textUtils.substringBetween(course.c("session").toString(), "(", ")");
                            String sessionNo = textUtils.substringBetween(course.c("session").toString(), "Session ", " ");
                            
                            final long ONE_SECOND_IN_MILLIS = 1000; // millisecs
                            final long DAY_IN_SECONDS = 24 * 60 * 60; // secs
                            
                            // shift today by (whichDay - 3) days
                            Date today = new Date(System.currentTimeMillis());
                            // This local today shadows the static field and leaves it unchanged;
                            // whichDay 0 gives the date three days before now.
                            today = new Date (today.getTime() + ( (whichDay - 3) * (ONE_SECOND_IN_MILLIS * DAY_IN_SECONDS)));
                            
                            // English names, as TimeTableA looks the days up
                            thisDay = new SimpleDateFormat ("EEEE", Locale.ENGLISH).format(today);
                            
                            String coursesInfo = course.c("info").toString();
                            
                            // Each course in info is "code [x] [time]", two "[" per course: "CS201
                            // [L] [9-10] MA101 [T] [10-11]" gives 2.
                            int totalCourses = textUtils.countOccurrences(coursesInfo, "[")/2;
                            
                            // systematically scan through the time suffix and extract info and timing
                            String thisTime = "", thisCodeEnCourse = "";
                            String subCourse = "", subCode = "";
                            
                            while (totalCourses > 0) {
                                // The "]" prefix makes the code the text before the first "[";
                                // thisTime comes from the second bracket pair, so the first pass
                                // gives "CS201" and "9-10".
                                thisCodeEnCourse = textUtils.substringBetween("]" + coursesInfo, "]", "[").replaceAll("\\s+", " ").trim();
                                thisTime = textUtils.substringBetweenAfter(coursesInfo, "[", "]", "[").replaceAll("\\s+", " ").trim();
                                
                                subCode = thisCodeEnCourse;
                                
                                // match the course code with a course name parsed earlier
                                
                                boolean codeFound = false;
                                
                                for (int coursePos = 0; coursePos < courseCount; coursePos++) {
                                    if (courseCodes[coursePos].equalsIgnoreCase(subCode.replaceAll("\\s+", " ").trim())) {
                                        subCourse = courseNames[coursePos];
                                        codeFound = true;
                                        break;
                                    }
                                }
                                
                                if (!codeFound) {
                                    subCourse = "";
                                }
                                
                                // Unmatched codes leave subCourse "", so only codes found among
                                // the parsed courses are inserted.
                                if (subCourse.length() >= 2) {
                                	tempDb.insertTimetableEntry(thisDay, session, thisTime, subCourse);
                                    EasyTracker.getTracker().trackEvent("00TimeTableTimings", "Session "+sessionNo, session, null);
                                }
                                
                                // clean up the coursestring off this data
                                coursesInfo = coursesInfo + "@";
                                // Each cut drops everything up to and including the first "]". Two
                                // cuts remove one "code [x] [time]" group, leaving " MA101 [T]
                                // [10-11]".
                                coursesInfo = textUtils.substringBetween(coursesInfo, "]", "@");
                                coursesInfo = coursesInfo + "@";
                                coursesInfo = textUtils.substringBetween(coursesInfo, "]", "@");
                                
                                totalCourses--;
                                
                            }
                        }
                    }
                }
            } catch (SQLiteException se) {
                EasyTracker.getTracker().trackException("DD:"+se.getMessage(), false);
                se.printStackTrace();
                throw se;
            } catch (Exception e) {
                e.printStackTrace();
                
                EasyTracker.getTracker().trackEvent("00ErrorHandling", e.toString(), contextTagOne+"|"+contextTagTwo, null);
                
                EasyTracker.getTracker().trackException("DD:"+e.getMessage(), false);
            }
        }
        
        tempDb.close2();
    }

    /**
     * attendanceResponses[i] must line up with courseNames[i] from saveCourses and have at least
     * courseCount entries.
     */
    public void saveAttendanceLogs(Context context) throws SQLiteException {
        AttendanceDatabase tempDb = new AttendanceDatabase(context, "AttendanceLogs_TEMP");
		tempDb.open();
        
        for (int i = 0; i < courseCount; i++) {
            
            h attendanceResponse = attendanceResponses[i];
            
            try {
                if (attendanceResponse != null) {
                    
                    h attendanceResult = (h) ((h) (attendanceResponses[i].a_(0))).c("ATTENDANCE");
                    
                    // The try wraps this whole loop, so a bad entry, such as a non-numeric present
                    // or Absent, drops that course's remaining entries while the next course still
                    // runs.
                    for (int atCount = 0; atCount < attendanceResult.a_(); atCount++) {
                        h course = (h) attendanceResult.a_(atCount);
                        
                        String clDate = course.c("ClassDate").toString();
                        String clTime = course.c("SessionTime").toString();
                        String clPresent = course.c("present").toString();
                        String clAbsent = course.c("Absent").toString();
                        
                        if (tempDb.isOpen()) {
                            // insert to database after parsing attendance log
                        	tempDb.insertAttendanceLog(courseNames[i], clDate, clTime, Integer.parseInt(clPresent.replaceAll("\\s+", "")), Integer.parseInt(clAbsent.replaceAll("\\s+", "")));
                            
                        } else {
                            throw new SQLiteException();
                        }
                    }
                }
            } catch (SQLiteException se) {
                se.printStackTrace();
                
                throw se;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        tempDb.close2();
    }
    

}
