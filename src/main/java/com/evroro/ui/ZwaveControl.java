/*
 * Turns the sub-content area into a full-height page showing the Z-Wave web interface served by
 * the connected server. The constructor requests the Z-Wave login over TCP and builds the URL from
 * the server address plus any path received earlier. It then hides the bottom bar, configures the
 * WebView and loads the page. When the page asks for HTTP authentication, mywebviewclient answers
 * with the credentials held in TcpProcessAcceptedData for the server's own host. For any other
 * host it asks the user.
 */
package com.evroro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evroro.R;
import com.evroro.adapter.EhomeDialog;
import com.evroro.network.TcpClient;
import com.evroro.network.TcpProcessAcceptedData;

public class ZwaveControl extends SubContent {
	private LayoutInflater factory;
	mywebviewclient wbc=new mywebviewclient();
	/**
	 * Filled from TcpProcessAcceptedData on each authentication request to the server host, not at
	 * construction.
	 */
	String username="";
	String userpwd="";
	public ZwaveControl(Context context, View mView) {
		super(context, mView);
		// The reply is not awaited here; the auth handler reads whatever TcpProcessAcceptedData
		// holds when a challenge arrives.
		TcpSendData.sendGetZWaveAuthenticationInfoCmd();
		String URL;
		// A zero zwaveurlLength means no path was received, so port 10008 and the ajax index page
		// are used. Otherwise the stored bytes are appended right after the address, so they must
		// begin with the port or the path.
		if(TcpProcessAcceptedData.zwaveurlLength == 0)
		{
			URL = "http://"+TcpClient.serverIPAddress+":10008/ajax/index.html";
		}
		else
		{
			URL = "http://"+TcpClient.serverIPAddress+new String(TcpProcessAcceptedData.zwaveurl);
		}
		System.out.println("url++++++++++++++++++"+URL);
		factory = LayoutInflater.from(mContext);
		((LinearLayout) ((Activity) mContext).findViewById(R.id.sub_bottom_bar))
				.setVisibility(View.GONE);
		LinearLayout containly = (LinearLayout) ((Activity) mContext)
				.findViewById(R.id.ll_sub_content);
		RelativeLayout.LayoutParams relateParams = (RelativeLayout.LayoutParams) containly
				.getLayoutParams();
		// Fill-parent height lets the web view take the space freed by hiding the bottom bar.
		relateParams.height = RelativeLayout.LayoutParams.FILL_PARENT;
		containly.setLayoutParams(relateParams);

		WebView wv = (WebView) mView.findViewById(R.id.zwave_webview);
		wv.setWebViewClient (wbc);
		wv.setWebChromeClient(new WebChromeClient() {
		    // JavaScript alerts become a non-cancelable native dialog, and the page stays blocked
		    // until OK calls result.confirm(). Returning true tells the WebView the alert has been
		    // handled.
		    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		        AlertDialog.Builder b2 = new AlertDialog.Builder(mContext)
		            .setTitle("Alert")
		            .setMessage(message)
		            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    result.confirm();
		                }
		            });
		        b2.setCancelable(false);
		        b2.create();
		        b2.show();
		        return true;
		    }
		});
		        WebSettings webSettings = wv.getSettings();  
		        webSettings.setUseWideViewPort(true);                                                   
		        webSettings.setSupportZoom   (true);
		        webSettings.setAppCacheEnabled(true);
		        webSettings.setDatabaseEnabled(true);
		        // Caps the application cache at 1024 × 1024 × 5 = 5,242,880 bytes.
		        webSettings.setAppCacheMaxSize(1024*1024*5);
		        webSettings.setBuiltInZoomControls(true);
		        
		        webSettings.setJavaScriptEnabled(true);         
		        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		        
		        wv.setInitialScale(1);   
		        wv.setScrollBarStyle(0); 
		
		wv.loadUrl(URL);
	}

	@Override
	public void bind() {

	}
	
	class mywebviewclient   extends WebViewClient 
	{
		public void onReceivedHttpAuthRequest(WebView view,
	            HttpAuthHandler handler, String host, String realm)
		{
			
			// Only the server's own host gets the stored Z-Wave credentials; any other host's
			// challenge goes to the user.
			if (!isServerHost(host)) {
				showHttpAuthDialog(view, handler, host, realm);
				return;
			}
			username=new String(TcpProcessAcceptedData.zWaveName);
			userpwd=new String(TcpProcessAcceptedData.zWavePassword);
			System.out.println("--------------z-wave: username is "+username);
			handler.proceed(username, userpwd);
		}

		/**
		 * Matches the server address exactly, ignoring case, or the address followed by ':' and a
		 * port. Example: server S matches "S" and "s:10008", but not "S0". A null host never
		 * matches.
		 */
		private boolean isServerHost(String host) {
			String server = String.valueOf(TcpClient.serverIPAddress);
			return host != null && (host.equalsIgnoreCase(server)
					|| host.toLowerCase().startsWith(server.toLowerCase() + ":"));
		}
		 /**
		  * On confirm, the entered name and password are first saved in the WebView's store for
		  * this host and realm, then used to proceed. Cancel makes the request go on without
		  * credentials.
		  */
		 private void showHttpAuthDialog(final WebView view,
		            final HttpAuthHandler handler, final String host, final String realm) {
		        View authView = factory.inflate(R.layout.httpauth_dialog, null);

		        final EditText edittextName = (EditText) authView.findViewById(R.id.http_auth_name);
		        final EditText edittextPassword = (EditText) authView.findViewById(R.id.http_auth_password);
		        final EhomeDialog dialog = new EhomeDialog(mContext, authView);

		        dialog.setTitle(R.string.httpauth_titile)
		                .setOnPositiveClickListener(new View.OnClickListener() {

		                    public void onClick(View v) {
		                        String nm = edittextName.getText().toString();
		                        String pw = edittextPassword.getText().toString();
		                        view.setHttpAuthUsernamePassword(host,
		                                realm, nm, pw);
		                        handler.proceed(nm, pw);
		                        dialog.dimiss();
		                    }
		                })
		                .setOnNegativeButtonClickListener(new View.OnClickListener() {

		                    public void onClick(View v) {
		                        handler.cancel();
		                        dialog.dimiss();
		                    }
		                })
		                .show();
		    }
	}

}
