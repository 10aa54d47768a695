/*
 * Opens the start site in an embedded WebView. When a page from that site finishes loading,
 * injected JavaScript fills the first form's login fields with stored credentials. Credentials
 * come from intent extras when "HaveCredentials" is true, and otherwise from the UserPass store.
 * Each finished page's scheme and host are checked against the start URL before filling, and the
 * values are escaped so they stay inside single-quoted string literals. Back walks the page
 * history before leaving the screen.
 */
package com.weltalia.amizoner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weltalia.amizoner.util.AdManager;
import com.weltalia.amizoner.database.AttendanceDatabase;
import com.weltalia.amizoner.attendancedata.Hashing;

public class WebViewA extends Activity {

	private WebView webView;
	String username = "";
	String password = "";
	private Context context;
 	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		context = this;
		webView = (WebView) findViewById(R.id.webView1);
		
        Bundle extras = getIntent().getExtras();
        boolean userPassAvailable = false;
        if(extras!=null){
	        if(extras.containsKey("HaveCredentials")){
	        	// The username and password extras are read only when this flag is true.
	        	userPassAvailable = extras.getBoolean("HaveCredentials",false);
		        if(userPassAvailable){
		        	username = extras.getString("username");
		        	password = extras.getString("password");
		        }
	        }
        }
        if (!userPassAvailable) {
			try {
				  AttendanceDatabase userDb = new AttendanceDatabase(context, "UserPass");
			      username = userDb.getValue("Username");
			      password = userDb.getValue("Password");
			      userDb.close2();
			} catch (Exception e){e.printStackTrace();username="";password="";}
        }		
		  
        if(username.length()<1){username="";}
        if(password.length()<1){password="";}
		  
		try {
        	AdManager.loadAdView(context);
        } catch (Exception e) {
        	e.printStackTrace();
        }
		loadPage("https://amizone.net");
		
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so the ones added for quotes and line breaks are not
		// doubled again; for example a'b\c becomes a\'b\\c.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	// Tells whether a loaded page belongs to the site that was opened first
	private static boolean isSameSite(String url, String baseUrl) {
		if (url == null || baseUrl == null) {
			return false;
		}
		Uri page = Uri.parse(url);
		Uri base = Uri.parse(baseUrl);
		String host = page.getHost();
		String baseHost = base.getHost();
		// Schemes must match ignoring case, so an http page never matches an https start URL.
		if (host == null || baseHost == null || page.getScheme() == null
				|| !page.getScheme().equalsIgnoreCase(base.getScheme())) {
			return false;
		}
		host = host.toLowerCase();
		baseHost = baseHost.toLowerCase();
		// The leading dot keeps unrelated hosts out: a.b.c matches base b.c, but xb.c does not.
		return host.equals(baseHost) || host.endsWith("." + baseHost);
	}

	private void loadPage(String strURL) {
		final String startUrl = strURL;
		WebViewClient wvc = new WebViewClient() {
			// Created on the first resource load and cleared when the page finishes, so each load
			// shows at most one dialog.
			ProgressDialog pd;
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loadUrl keeps every link inside this WebView.
				view.loadUrl(url);
				return true;
			}
			   
			@Override
			public void onLoadResource(WebView view, String url) {
			   if (pd == null) {
				   pd = new ProgressDialog(WebViewA.this);
				   pd.setMessage("Loading...");
				   pd.show();
			   }
			}
			@Override
			public void onPageFinished(WebView view, final String url) {
				try {
					if (pd != null && pd.isShowing()) {
					      pd.dismiss();
					      pd = null;
					}

					// Pages from any other host or scheme get no credentials.
					if (!isSameSite(url, startUrl)) {
						return;
					}

					  	String username = WebViewA.this.username;
					  	String password = WebViewA.this.password;
					  
						// Fills the login form of the loaded page with the stored credentials
						view.loadUrl("javascript: {" +
							  "document.forms[0].elements['"+Hashing.loginUserField+"'].value = '"+escapeJs(username)+"';" +
							  "document.forms[0].elements['"+Hashing.loginPasswordField+"'].value = '"+escapeJs(password)+"';" +
							  "};");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		webView.setWebViewClient(wvc);
		// The javascript: URL that fills the login fields runs only with JavaScript enabled.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(false);
		webView.loadUrl(strURL);
	}
	
	public void onBackPressed()
	{
	    // Steps back through the page history first; the activity closes only when there is no
	    // earlier page.
	    if(webView.canGoBack() == true){
	        webView.goBack();
	    }else{
	        super.onBackPressed();
	    }
	}
	

}
