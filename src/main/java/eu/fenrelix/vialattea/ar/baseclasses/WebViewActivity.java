/*
 * Base screen that shows a web page full screen in a WebView, with an overlay for loading and
 * errors. onCreate sets the layout and builds the scale detector; a subclass then calls
 * InitializeWebView with a URL, which finds the view, turns on JavaScript and cookies, attaches
 * both clients and starts loading. While a page loads or after it fails, MyWebViewClient hides the
 * WebView and shows the hourglass overlay from the same parent frame instead. Back walks the page
 * history. When pinch-to-zoom is enabled, a touch listener feeds the detector, and its callbacks
 * step the page zoom in or out.
 */
package eu.fenrelix.vialattea.ar.baseclasses;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.fenrelix.vialattea.ar.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Classe di base per ciascuna delle schermate che prevede la visualizzazione di una WebView
 * @see CustomActivity
 *
 */

public class WebViewActivity extends CustomActivity {

	public WebView webView;
	public MyWebViewClient m_client;
	/**
	 * Read only in InitializeWebView, so it must be set before that call.
	 */
	public boolean m_isPinchToZoomAllowed = false;
	
	private Handler mHandlerConnectionError = new Handler();
	/**
	 * Updated on each Back press: true when the WebView has no history left.
	 */
	public boolean m_isOnRootPage = true;
    
    // Intercetto l'errore di connessione
    private Runnable connectionError = new Runnable() { 
		// Removes any further queued posts of this runnable, so each posting runs isOnline() just
		// once.
		public void run() {
			isOnline();
    		mHandlerConnectionError.removeCallbacks(connectionError);
		}
    };
	
	/**
	 * Activity reference for the chrome client's dialogs, which need an activity context rather
	 * than the application one.
	 */
	final Context activityContext = this;
	
	  // Inizializza la webview
	  public void InitializeWebView(String _url)
	  {
		    m_client = new MyWebViewClient();
		    
		    // Must run after onCreate, which sets the layout holding webView1 and builds the
		    // detector that the touch listener uses.
		    webView = (WebView) findViewById(eu.fenrelix.vialattea.ar.R.id.webView1);
		    
		    // Gestione pinch to zoom
		    if(m_isPinchToZoomAllowed)
		    {
		    	webView.setOnTouchListener(onTouchListener);
		    }
		    
		    // JavaScript is on so pages can run scripts, including the confirm() calls that
		    // MyWebChromeClient answers.
		    webView.getSettings().setJavaScriptEnabled(true);
		    CookieManager cookieManager = CookieManager.getInstance();
		    cookieManager.setAcceptCookie(true);
		    
		    // The sync manager is created and started so that accepted cookies are written to
		    // storage in the background.
		    CookieSyncManager.createInstance(this);
		    CookieSyncManager.getInstance().startSync();

		    webView.getSettings().setBuiltInZoomControls(false);

		    // No new windows: the chrome client does not create them, so links aimed at a new
		    // window load in this view.
		    webView.getSettings().setSupportMultipleWindows(false);
	        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		    webView.setWebViewClient(m_client);
		    
		    webView.setWebChromeClient(new MyWebChromeClient());
		    webView.loadUrl(_url);
		    
		    
		    webView.invalidate();

	  }
	  	  
	  @Override
	  public void onResume()
	  {
		  super.onResume();

	  }
	  	  
	  @Override
	  public void BackButtonPressed()
	  {
		  super.BackButtonPressed();
    	  // canGoBack decides the outcome: with history, Back goes to the previous page; on the
    	  // first page only the superclass hook runs.
    	  m_isOnRootPage = !webView.canGoBack();
	      if(!m_isOnRootPage)
	      {
	    	  webView.goBack();
	      }
	  }
	  	  
	  // GESTIONE PINCH TO ZOOM
	  public float m_eventLastX = -1;
	  public float m_eventLastY = -1;
	  public ScaleGestureDetector mScaleDetector;
	  /**
	   * Distance in touch coordinates that a drag must exceed on either axis to count as movement.
	   */
	  public float MOVE_OFFSET = 10;	 
	  /**
	   * Starts at -1, below any real factor, so the very first zoom step is a zoom in; it is not
	   * reset between gestures.
	   */
	  public float m_lastScaleFactor = -1;
	  public int m_scaleLevel = 0;
	  public boolean m_isScaling = false;
	    
	  public View.OnTouchListener onTouchListener = new View.OnTouchListener()
	    {
		    public boolean onTouch(View v, MotionEvent event)
		    {
		    	// Every event goes to the detector first. Returning false at the end still lets
		    	// the WebView scroll and follow links.
		    	mScaleDetector.onTouchEvent(event);
		    	
				switch (event.getAction() & MotionEvent.ACTION_MASK) 
				{
				
				    // Primo tocco
					case MotionEvent.ACTION_DOWN:
						m_eventLastX = event.getX();
						m_eventLastY = event.getY();	
						m_isScaling = false;
						break;						
						
					// Al termine del tocco
					case MotionEvent.ACTION_UP:		        	        
						break;
						
					// Movimento 
					case MotionEvent.ACTION_MOVE:
						
						// Example: down at (100,100), then a move to (105,112). The y change of 12
						// is more than 10, so the reference point becomes (105,112) and
						// m_isScaling is set. Smaller jitter keeps the old point.
						if( Math.abs(event.getX() - m_eventLastX) > MOVE_OFFSET || 
							Math.abs(event.getY() - m_eventLastY) > MOVE_OFFSET )
						{
							m_eventLastX = event.getX();
							m_eventLastY = event.getY();
							m_isScaling = true;
						}
						
						break;
						
						
					// Triggero e gestisco l'azione di pinch
					default:
						mScaleDetector.onTouchEvent(event);
						
				}
				
		        return false;
		    }
	    };
	    
	    @Override
	    public void ButtonClickHandler(View view) {
	    	super.ButtonClickHandler(view);
	    }
	    
	    public class MyWebViewClient extends WebViewClient {
	        // Set by an error of the page being loaded, so that its finish keeps the error layout.
	        private boolean m_loadFailed = false;
	        
	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	            super.onPageStarted(view, url, favicon);
	            // Reset at each start so that an error on the previous page does not keep this
	            // page hidden.
	            m_loadFailed = false;
	            setLoadStartedLayout(view);
	        }
	        
	        @Override
	        public void onPageFinished(WebView view, String url) {
	            super.onPageFinished(view, url);
	            if (!m_loadFailed) {
	            	setLoadCompleteLayout(view);
	            }
	        }
	        
	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	            super.onReceivedError(view, errorCode, description, failingUrl);
	            m_loadFailed = true;
	            setOnErrorLayout(view);
	           
	        }
	        
	        
	        // Consento il deep linking di ulteriori pagine web
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        
	        	// False lets the WebView load the link itself, inside this view, instead of
	        	// handing it to another app.
	        	return false;
	        }
	        
	        
	        @Override
	        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
	                // False leaves key events to the WebView.
	                return false;
	        }
	        
	        
	        /**
	         * Expects the WebView's parent to be a FrameLayout holding linearLayoutHourGlass, with
	         * the hourglass image, the error image and the text; the casts fail otherwise. Hides
	         * the page and shows the hourglass with the loading text.
	         */
	        public void setLoadStartedLayout(WebView view)
	        {                
	        	view.setVisibility(View.INVISIBLE);
	            FrameLayout frame = (FrameLayout) view.getParent();
	            LinearLayout linearHourGlass = (LinearLayout) frame.findViewById(R.id.linearLayoutHourGlass);
	            linearHourGlass.findViewById(R.id.imageViewHourglass).setVisibility(View.VISIBLE);
	            linearHourGlass.findViewById(R.id.imageViewNetworkError).setVisibility(View.INVISIBLE);
	            TextView textHourGlass = (TextView) linearHourGlass.findViewById(R.id.textViewHourglass);
	            textHourGlass.setText(getString(R.string.label_loading));
	            linearHourGlass.setVisibility(View.VISIBLE);
	        }
	        
	        /**
	         * Shows the page and hides the whole overlay, leaving the inner image states for the
	         * next load or error to set.
	         */
	        public void setLoadCompleteLayout(WebView view)
	        {
	        	view.setVisibility(View.VISIBLE);
	            FrameLayout frame = (FrameLayout) view.getParent();
	            View linearHourGlass = frame.findViewById(R.id.linearLayoutHourGlass);
	            linearHourGlass.setVisibility(View.INVISIBLE);
	        }
	        
	        /**
	         * Same overlay as loading, but with the error image and the network-error text, and
	         * the page stays hidden.
	         */
	        public void setOnErrorLayout(WebView view)
	        {
	        	view.setVisibility(View.INVISIBLE);
	            FrameLayout frame = (FrameLayout) view.getParent();
	            LinearLayout linearHourGlass = (LinearLayout) frame.findViewById(R.id.linearLayoutHourGlass);
	            linearHourGlass.findViewById(R.id.imageViewHourglass).setVisibility(View.INVISIBLE);
	            linearHourGlass.findViewById(R.id.imageViewNetworkError).setVisibility(View.VISIBLE);
	            TextView textHourGlass = (TextView) linearHourGlass.findViewById(R.id.textViewHourglass);
	            textHourGlass.setText(getString(R.string.label_networkerror));
	            linearHourGlass.setVisibility(View.VISIBLE);
	        }
	        
	    }

	    /**
	     * Reads the stream as UTF-8, line by line, ending every line with \n, so "a\r\nb" becomes
	     * "a\nb\n". A read error is printed and the text read so far is returned; the stream is
	     * closed in every case.
	     */
	    private String convertStreamToString(InputStream is) throws UnsupportedEncodingException {
	         BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
	         StringBuilder sb = new StringBuilder();
	         String line = null;
	         try {
	             while ((line = reader.readLine()) != null) {
	                 sb.append(line + "\n");
	             }
	         } catch (IOException e) {
	             e.printStackTrace();
	         } finally {
	             try {
	                 is.close();
	             } catch (IOException e) {
	                 e.printStackTrace();
	             }
	         }
	         return sb.toString();
	     }
	    
	    final class MyWebChromeClient extends WebChromeClient {
	    	  @Override
	    	  public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)  {
	    	    // Shows the page's confirm() text in a dialog titled with the app name. OK
	    	    // confirms; Cancel, Back or a tap outside the dialog cancels.
	    	    new AlertDialog.Builder(activityContext)
	    	        .setTitle(getString(R.string.app_name))
	    	        .setMessage(message)
	    	        .setPositiveButton(android.R.string.ok,
	    	            new DialogInterface.OnClickListener() {
	    	               public void onClick(DialogInterface dialog, int which) {
	    	                 result.confirm();
	    	               }
	    	            })
	    	       .setNegativeButton(android.R.string.cancel,
	    	            new DialogInterface.OnClickListener() {
	    		            public void onClick (DialogInterface dialog, int which) {
	    		            result.cancel();
	    		          }
	    	            })
	    	       .setOnCancelListener(
	    	            new DialogInterface.OnCancelListener() {
	    		            public void onCancel(DialogInterface dialog) {
	    		            result.cancel();
	    		          }
	    	            })
	    	       .create().show();
	    	  // True tells the WebView that confirm() or cancel() will be called on the result; Back
	    	  // or a tap outside the dialog cancels it.
	    	  return true;
    	  }
   	}
	    
	    @Override
	    public void onCreate(Bundle savedInstanceState) 
	    {
			// requestWindowFeature comes after super.onCreate here but still before
			// setContentView, which the feature request requires.
			super.onCreate(savedInstanceState);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(eu.fenrelix.vialattea.ar.R.layout.webview_landscape);	        
	        	// Created here, so the detector exists before InitializeWebView installs the touch
	        	// listener that uses it.
	        	mScaleDetector = new ScaleGestureDetector(getApplicationContext(), new ScaleGestureDetector.OnScaleGestureListener() {
					
					@Override
					public void onScaleEnd(ScaleGestureDetector detector) {
						m_scaleLevel = 0;
						
					}
					
					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						// Both begin and end reset the counter, so each gesture starts counting
						// from zero.
						m_scaleLevel = 0;
						return true;
					}
					
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// Solo se il fattore di scala è cambiato
			        	if(detector.getScaleFactor() != m_lastScaleFactor)
			        	{
				        	// Each call with a new factor counts one, and only every third call
				        	// (3, 6, 9…) zooms. Example: factors 1.02, 1.04, 1.07. The third call
				        	// compares 1.07 with the stored -1, zooms in and stores 1.07. If the
				        	// sixth call then brings 0.97, it zooms out and stores 0.97.
				        	m_scaleLevel++;

				        	if(m_scaleLevel % 3 == 0)
				        	{

					        	if(detector.getScaleFactor() > m_lastScaleFactor)
					        	{
					        		m_lastScaleFactor = detector.getScaleFactor();
							        webView.zoomIn();

					        	}
					        	else
					        	{
					        		m_lastScaleFactor = detector.getScaleFactor();
							        webView.zoomOut();
					        	}	

				        	}
			        	}
			        	
			            // False keeps the detector adding up movement from the gesture's start, so
			            // the factor is measured against that start rather than the previous call.
			            return false;
					}
				});
	    }
	  
}
