/*
 * Shows one course's attendance outlook and lets the user edit teacher cabins and the threshold
 * percent. It reads counts and the return target from the launching intent, looks up the course's
 * teachers and their cabins in AttendanceDatabase tables, and fills five advice lines from
 * AttendanceCalc compared against the stored threshold. Cabin edits set the static dirty flag;
 * saveCabin writes them to AllTeachers before switching teacher, on pause and on back. Picking a
 * new threshold stores it under UserPass and restarts OneSpecificCourseA with the same extras.
 * Back opens the screen chosen by LastClass, and a failure during setup also ends up there.
 */
package com.weltalia.amizoner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.weltalia.amizoner.attendancedata.AttendanceCalc;
import com.weltalia.amizoner.database.AttendanceDatabase;

public class OneSpecificCourseA_Overview extends Activity {
	String courseName,teacherName,username,password;
	/**
	 * Counts come in as doubles from the extras; thresholdPercent stays 0.0 unless a stored value
	 * longer than one character is found.
	 */
	double attended,conducted,thresholdPercent;
	/**
	 * returnContext is the OneSpecificCourseA instance current at creation; return intents are
	 * built from it and it is finished on back.
	 */
	Context returnContext, context;
	AttendanceCalc calculator=new AttendanceCalc();
	AttendanceDatabase store;
	EditText cabinField;
	TextView facultyNameView;
	/**
	 * Static, so the flag is shared by every instance of this screen and survives between them,
	 * which is why onCreate resets it.
	 */
	public static boolean dirty=false;
	/**
	 * lastClass picks the return screen (1 course list, 2 logs, 3 timetable, anything else home);
	 * selectedPosition is the spinner index set at creation, used to ignore the spinner's first
	 * callback.
	 */
	int lastClass,selectedPosition;
	String dateValue, dayValue;
	/**
	 * facultyIndex is a 1-based index into this course's teacher records, wrapping after
	 * facultyCount.
	 */
	Integer facultyIndex=0,facultyCount=0;
	Button nextFacultyButton;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.clickcourse_overview);
		
		try{
			
			//set Context
			context=this;
			// Read from a static field of OneSpecificCourseA, so that screen must have set it
			// before this one starts.
			returnContext=OneSpecificCourseA.currentContext;
			dirty=false;
			facultyNameView=(TextView)findViewById(R.id.FacultyName);
			cabinField=(EditText)findViewById(R.id.FacultyCabin);
			
			nextFacultyButton=(Button)findViewById(R.id.nextFaculty);
			
			//read Intent extras
			Intent intent=getIntent();
			// If the intent has no extras, the getString call below throws and the outer catch
			// sends the user back.
			Bundle bundle=intent.getExtras();
			courseName=bundle.getString("CourseName");
			username=bundle.getString("username");
			password=bundle.getString("password");
			attended=bundle.getDouble("Attended");
			conducted=bundle.getDouble("Conducted");
			lastClass=bundle.getInt("LastClass");
			
			// Only the extra matching lastClass is read; the same one is passed on when returning
			// or restarting.
			if(lastClass==2)
				dateValue=bundle.getString("Date");
			if(lastClass==3)
				dayValue= bundle.getString("Day");
			// Parsed back from formatPercentage's string, so the threshold comparison below uses the
			// formatted value rather than the raw quotient.
			double percent=Double.parseDouble(calculator.formatPercentage(calculator.calculatePercentage(attended,conducted)));
			
			
			store=new AttendanceDatabase(context,"CourseTeachers");
			
			// Records are fetched by 1-based index, so the first teacher is index 1.
			facultyCount=store.countRecordsForCourse(courseName);
			facultyIndex=1;
			teacherName=store.getCourseTeacherField(courseName,"TName",facultyIndex);
			// Each store is closed before another is opened on a different table.
			store.close2();
			facultyNameView.setText(teacherName);
			
			store=new AttendanceDatabase(context,"AllTeachers");
			Log.i("Teach Name (TRIM): ","|"+teacherName.trim()+"|");
			// An empty cabin leaves the field blank with a hint instead of text.
			if(store.getTeacherField(teacherName,"Cabin").length()>0)
			{
				cabinField.setText(store.getTeacherField(teacherName,"Cabin"));
			}
			else cabinField.setHint("Unknown (Fill)");
			store.close2();
			
			store=new AttendanceDatabase(this,"UserPass");
			String thresholdPercentString=store.getValue("ThresholdPercent");
			// A value such as "75" parses to 75.0; an empty or one-character value leaves the
			// threshold unchanged.
			if(thresholdPercentString.length()>1)
				thresholdPercent=Double.parseDouble(thresholdPercentString.trim());
			
			store.close2();
			
			// One teacher hides the cycling button; otherwise each tap moves to the next teacher.
			if(facultyCount==1)
			{
				nextFacultyButton.setVisibility(View.GONE);
			}
			else
			{
				nextFacultyButton.setVisibility(View.VISIBLE);
				nextFacultyButton.setOnClickListener(new View.OnClickListener() {
					
					
					public void onClick(View v) {
						// Must run before teacherName changes, because saveCabin writes under the
						// current teacherName.
						if(dirty)
							saveCabin();
						if(facultyCount>1)
						{
							facultyIndex++;
							// With three teachers the index runs 1, 2, 3, 1.
							if(facultyIndex>facultyCount)
								facultyIndex=1;
							store=new AttendanceDatabase(context,"CourseTeachers");
							
							teacherName=store.getCourseTeacherField(courseName,"TName",facultyIndex);
							store.close2();
														
							store=new AttendanceDatabase(context,"AllTeachers");
							if(store.getTeacherField(teacherName,"Cabin").length()>0)
							{
								cabinField.setText(store.getTeacherField(teacherName,"Cabin"));
							}
							else {
								// Clearing keeps the previous teacher's cabin from showing under
								// the new name.
								cabinField.setText("");
								cabinField.setHint("Unknown (Fill)");
							}
							store.close2();
							
							facultyNameView.setText(teacherName);
							// The setText calls above fire the text watcher and set dirty, so it
							// is cleared once the new teacher is loaded.
							dirty=false;
						}
						else{
							Toast.makeText(context, "Only One Faculty Assigned.", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
			
			// Gives each of the seven line views a repeating tiled background.
			tileBackground(findViewById(R.id.line1));
			tileBackground(findViewById(R.id.line2));
			tileBackground(findViewById(R.id.line3));
			tileBackground(findViewById(R.id.line4));
			tileBackground(findViewById(R.id.line5));
			tileBackground(findViewById(R.id.line6));
			tileBackground(findViewById(R.id.line7));
			
			TextView conclude1 = (TextView) findViewById(R.id.txtConclusion);
			TextView conclude2 = (TextView) findViewById(R.id.txtConclusion2);
			TextView conclude3 = (TextView) findViewById(R.id.txtConclusion3);
			TextView conclude4 = (TextView) findViewById(R.id.txtConclusion4);
			TextView conclude5 = (TextView) findViewById(R.id.txtConclusion5);
			final ImageView face = (ImageView) findViewById(R.id.face);
			
			final Button toAAP=(Button)findViewById(R.id.toAAP);
			toAAP.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View arg0) {
					//start AAP
					 try {						
						// getLaunchIntentForPackage returns null when that app is not installed;
						// the putExtra on null then throws and the catch opens its store page
						// instead.
						Intent appIntent=getPackageManager().getLaunchIntentForPackage("com.weltalia.app");
						 // Counts are sent as ints, the threshold as a double.
						 appIntent.putExtra("Attended",(int) attended);
						  appIntent.putExtra("Conducted",(int) conducted);
						  appIntent.putExtra("TPercent", thresholdPercent);
						  startActivity(appIntent);
						  EasyTracker.getTracker().trackEvent("SpecificCourse", "GoToAAP", "App", null);
						} catch (Exception e) {
							Intent marketIntent=new Intent(Intent.ACTION_VIEW);
							 marketIntent.setData(Uri.parse("market://details?id=com.weltalia.app"));
							 EasyTracker.getTracker().trackEvent("SpecificCourse", "GoToAAP", "Market", null);
							 startActivity(marketIntent);
						  
					}
				}
			});
			
			
			// A percentage equal to the threshold takes the else branch and is treated as not
			// above it.
			if(percent>thresholdPercent)
			{
				// No spare classes: the follow-up lines show what must be attended after missing 1
				// to 4 more, by adding those misses to conducted while attended stays the same.
				if(calculator.classesCanMiss(attended, conducted, thresholdPercent )==0){
					conclude1.setText("You can't afford to miss \nany classes right now.");
					conclude2.setText("If you miss one class, you must \nattend " + calculator.classesToAttend(attended,conducted+1.0,thresholdPercent)+" more to cross " + thresholdPercent +"%");
					conclude3.setText("If you miss two classes, you must \nattend " + calculator.classesToAttend(attended,conducted+2.0,thresholdPercent)+" more to cross " + thresholdPercent +"%");
					conclude4.setText("If you miss three classes, you must \nattend " + calculator.classesToAttend(attended,conducted+3.0,thresholdPercent)+" more to cross " + thresholdPercent +"%");
					conclude5.setText("If you miss four classes, you must \nattend " + calculator.classesToAttend(attended,conducted+4.0,thresholdPercent)+" more to cross " + thresholdPercent +"%");
					// The first line gets its own color and the face a drawable matching the case;
					// the follow-up lines are gray.
					conclude1.setTextColor(Color.parseColor("#DD7500"));
					face.setBackgroundResource(R.drawable.neutral);
					conclude2.setTextColor(Color.parseColor("#808080"));
					conclude3.setTextColor(Color.parseColor("#808080"));
					conclude4.setTextColor(Color.parseColor("#808080"));
					conclude5.setTextColor(Color.parseColor("#808080"));
					}
				
				else{
					 // Exactly one spare class: the follow-up lines start from two misses.
					 if(calculator.classesCanMiss(attended, conducted, thresholdPercent )==1)
					 {
						conclude1.setText("You can miss one class \nto maintain " + thresholdPercent+"%");
						conclude2.setText("If you miss two classes, you must \nattend " + calculator.classesToAttend(attended,conducted+2.0,thresholdPercent)+" more to cross " + thresholdPercent +"%");
						conclude3.setText("If you miss three classes, you must \nattend " + calculator.classesToAttend(attended,conducted+3.0,thresholdPercent)+" more to cross " + thresholdPercent +"%");
						conclude4.setText("If you miss four classes, you must \nattend " + calculator.classesToAttend(attended,conducted+4.0,thresholdPercent)+" more to cross " + thresholdPercent +"%");
						conclude5.setText("If you miss five classes, you must \nattend " + calculator.classesToAttend(attended,conducted+5.0,thresholdPercent)+" more to cross " + thresholdPercent +"%");
						conclude1.setTextColor(Color.parseColor("#347235"));
						face.setBackgroundResource(R.drawable.happy);
						conclude2.setTextColor(Color.parseColor("#808080"));
						conclude3.setTextColor(Color.parseColor("#808080"));
						conclude4.setTextColor(Color.parseColor("#808080"));
						conclude5.setTextColor(Color.parseColor("#808080"));
					 }
					
					else{
						// For n spare classes the follow-up lines cover n+1 to n+4 misses; with n
						// = 3 they pass conducted+4 through conducted+7 to classesToAttend.
						conclude1.setText("You can miss " + calculator.classesCanMiss(attended, conducted, thresholdPercent) + " classes \nto maintain " + thresholdPercent+"%");
						conclude2.setText("If you miss " +(calculator.classesCanMiss(attended, conducted, thresholdPercent)+1)+ " classes, you must \nattend " + calculator.classesToAttend(attended,conducted+((calculator.classesCanMiss(attended, conducted, thresholdPercent))+1),thresholdPercent)+" more to cross " + thresholdPercent +"%");
						conclude3.setText("If you miss " +(calculator.classesCanMiss(attended, conducted, thresholdPercent)+2)+ " classes, you must \nattend " + calculator.classesToAttend(attended,conducted+((calculator.classesCanMiss(attended, conducted, thresholdPercent))+2),thresholdPercent)+" more to cross " + thresholdPercent +"%");
						conclude4.setText("If you miss " +(calculator.classesCanMiss(attended, conducted, thresholdPercent)+3)+ " classes, you must \nattend " + calculator.classesToAttend(attended,conducted+((calculator.classesCanMiss(attended, conducted, thresholdPercent))+3),thresholdPercent)+" more to cross " + thresholdPercent +"%");
						conclude5.setText("If you miss " +(calculator.classesCanMiss(attended, conducted, thresholdPercent)+4)+ " classes, you must \nattend " + calculator.classesToAttend(attended,conducted+((calculator.classesCanMiss(attended, conducted, thresholdPercent))+4),thresholdPercent)+" more to cross " + thresholdPercent +"%");
						conclude1.setTextColor(Color.parseColor("#347235"));
						face.setBackgroundResource(R.drawable.happy);
						conclude2.setTextColor(Color.parseColor("#808080"));
						conclude3.setTextColor(Color.parseColor("#808080"));
						conclude4.setTextColor(Color.parseColor("#808080"));
						conclude5.setTextColor(Color.parseColor("#808080"));
					}
					}
			}
			
			else{
				// At or below the threshold; a result of exactly 1 gets the singular wording.
				if(calculator.classesToAttend(attended, conducted, thresholdPercent)==1)
				{
				conclude1.setText("You must attend atleast one \nmore class to cross " + thresholdPercent + "%");
				conclude2.setText("If you miss one class, you must \nattend " + calculator.classesToAttend(attended,conducted+1.0,thresholdPercent)+" more to cross " + thresholdPercent +"%");
				conclude3.setText("If you miss two classes, you must \nattend " + calculator.classesToAttend(attended,conducted+2.0,thresholdPercent)+" more to cross " + thresholdPercent +"%");
				conclude4.setText("If you miss three classes, you must \nattend " + calculator.classesToAttend(attended,conducted+3.0,thresholdPercent)+" more to cross " + thresholdPercent +"%");
				conclude5.setText("If you miss four classes, you must \nattend " + calculator.classesToAttend(attended,conducted+4.0,thresholdPercent)+" more to cross " + thresholdPercent +"%");
				conclude1.setTextColor(Color.parseColor("#C11B17"));
				face.setBackgroundResource(R.drawable.sad);
				conclude2.setTextColor(Color.parseColor("#808080"));
				conclude3.setTextColor(Color.parseColor("#808080"));
				conclude4.setTextColor(Color.parseColor("#808080"));
				conclude5.setTextColor(Color.parseColor("#808080"));
				
				}
				else{
					
				conclude1.append(" You must attend atleast " + calculator.classesToAttend(attended, conducted, thresholdPercent) + "\nmore classes to cross " + thresholdPercent +"%");
				// Each line adds 1 to 4 misses to conducted and asks how many classes must then be
				// attended.
				conclude2.setText("If you miss one class, you must \nattend " + calculator.classesToAttend(attended,conducted+1.0,thresholdPercent)+" more to cross " + thresholdPercent +"%");
				conclude3.setText("If you miss two classes, you must \nattend " + calculator.classesToAttend(attended,conducted+2.0,thresholdPercent)+" more to cross " + thresholdPercent +"%");
				conclude4.setText("If you miss three classes, you must \nattend " + calculator.classesToAttend(attended,conducted+3.0,thresholdPercent)+" more to cross " + thresholdPercent +"%");
				conclude5.setText("If you miss four classes, you must \nattend " + calculator.classesToAttend(attended,conducted+4.0,thresholdPercent)+" more to cross " + thresholdPercent +"%");
				conclude1.setTextColor(Color.parseColor("#C11B17"));
				face.setBackgroundResource(R.drawable.sad);
				conclude2.setTextColor(Color.parseColor("#808080"));
				conclude3.setTextColor(Color.parseColor("#808080"));
				conclude4.setTextColor(Color.parseColor("#808080"));
				conclude5.setTextColor(Color.parseColor("#808080"));
				}
			}
			
			
			
			
			Log.i("Details of Teach: ",""+cabinField.getText().toString());
			
			// Any text change, including one made by setText, marks the cabin as unsaved.
			final TextWatcher cabinETListener=new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					dirty=true;
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				public void afterTextChanged(Editable s) {
				}
			};

			// Attached only after the initial cabin text is set, so loading the screen does not
			// mark it dirty.
			cabinField.addTextChangedListener(cabinETListener);
			
			
			final Spinner thresholdSpinner = (Spinner) findViewById(R.id.TPercentSelect);
			// getPosition returns -1 when the stored threshold is not one of these choices, for
			// example 0 when none has been stored; the spinner then shows the first choice, and
			// the stored threshold is kept.
			final Integer[] percentOptions = new Integer[] { 75, 80, 85, 90, 95 };
			// Choices map position to percent: 0 is 75, 2 is 85, 4 is 95.
			ArrayAdapter adapter = new ArrayAdapter<Integer>(this, R.layout.myspinner_day,percentOptions);
			thresholdSpinner.setAdapter(adapter);
			// A stored 85.0 is cast to 85 and found at position 2.
			selectedPosition = Math.max(0, adapter.getPosition(((int)thresholdPercent)));
			thresholdSpinner.setSelection(selectedPosition);
			
			thresholdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					
					// The spinner reports its initial selection too; comparing with
					// selectedPosition ignores that call and reacts only to a real change.
					if(thresholdSpinner.getSelectedItemPosition()!=selectedPosition)
			        {
			            // store the new threshold and reopen the course screen with it
			        	int selectedPositionNew = thresholdSpinner
								.getSelectedItemPosition();
						AttendanceDatabase store=new AttendanceDatabase(context,"UserPass");
						// Position 3 gives 90, stored as the string "90"; a failed update is
						// ignored and the screen still restarts.
						thresholdPercent= percentOptions[selectedPositionNew];
						try{
						store.updateField("ThresholdPercent",""+(int)thresholdPercent);
						}catch(Exception e){}
						store.close2();
						thresholdSpinner.setSelection(thresholdSpinner.getSelectedItemPosition());
						// Restarts the course screen with the same extras so every figure is
						// recomputed with the new threshold.
						Intent activityReturn=new Intent(returnContext,OneSpecificCourseA.class);
						activityReturn.putExtra("username",username);
						activityReturn.putExtra("password",password);
						activityReturn.putExtra("CourseName",courseName);
						activityReturn.putExtra("Attended",attended);
						activityReturn.putExtra("Conducted",conducted);
						activityReturn.putExtra("LastClass",lastClass);
						if(lastClass==1)
						{
							
						}
						else
						{
							if(lastClass==2){
								activityReturn.putExtra("Date", dateValue);
								
							}
							else
								if(lastClass==3){
									activityReturn.putExtra("Day", dayValue);
								}
							
						}
						startActivity(activityReturn);
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						// This screen is finished, so the restarted course screen is what remains.
						finish();
			        }
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}
		catch(Exception e)
		{
			// The failure is tracked with the username, then the normal back path runs, saving any
			// cabin edit and leaving the screen.
			Toast.makeText(this, "Something's gone wrong. Informed Developer!", Toast.LENGTH_SHORT).show();
			Log.e("ERROR IN OVERVIEW",e.toString());
			EasyTracker.getTracker().trackEvent("00ErrorHandling", "SpecificCourse:Overview"+e.toString(),""+username,null);
			cabinField=(EditText)findViewById(R.id.FacultyCabin);
			
			onBackPressed();
		}

	}
	
	/**
	 * Only BitmapDrawable backgrounds are changed; they repeat on both axes so the image fills the
	 * view instead of stretching.
	 */
	public static void tileBackground(View v) {
	    Drawable d = v.getBackground();
	    if (d != null && d instanceof BitmapDrawable) {
	        BitmapDrawable bd = (BitmapDrawable) d;
	        bd.mutate(); // make sure that we aren't sharing state anymore
	        bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	    }
	}
	
	/**
	 * The analytics event fires on every call, but the write happens only when dirty is set.
	 */
	public void saveCabin(){
		EasyTracker.getTracker().trackEvent("SpecificCourse", "TeacherInfo", "SAVED", null);
		String cabinName=cabinField.getText().toString();
		if(dirty)
		{
			AttendanceDatabase store=new AttendanceDatabase(this, "AllTeachers");
			// The trimmed text is stored under the teacher currently shown.
			store.updateTeacherField("Cabin",cabinName.trim(),teacherName);
			Log.i("Details of Teach: ",""+cabinName);
			Toast.makeText(this, "Faculty details have been saved.", Toast.LENGTH_LONG).show();
			store.close2();
			// Cleared so onPause and onBackPressed do not save the same text again.
			dirty=false;
		}
	}
	
	  protected void onResume()
	  {
		super.onResume();
		
	  }
	  
	
	
	protected void onPause() {
		super.onPause();
		// Saves edits when the screen is left by any route other than back.
		if(dirty)saveCabin();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	/**
	 * Replaces the default back behaviour: starts the screen named by lastClass and finishes the
	 * course screen behind this one, without calling super.
	 */
	public void onBackPressed() {
		if(dirty)saveCabin();
		Intent activityReturn=new Intent(returnContext,HomeA.class);
		if(lastClass==1)
		{
			// The intent is rebuilt from scratch for lists 1 to 3, so HomeA is used only when
			// lastClass matches none of them.
			activityReturn=new Intent(returnContext,MyCoursesA.class);
			
		}
		else
		{
			if(lastClass==2){
				activityReturn=new Intent(returnContext,AttendanceLogsA.class);
				activityReturn.putExtra("Date", dateValue);
				
			}
			else
				if(lastClass==3){
					activityReturn=new Intent(returnContext,TimeTableA.class);
					activityReturn.putExtra("Day", dayValue);
				}
			
		}
		startActivity(activityReturn);
		((Activity) returnContext).finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
