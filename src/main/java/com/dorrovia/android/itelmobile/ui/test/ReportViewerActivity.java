/*
 * Downloads a PDF report from the URL in the intent and opens it in PDFPagerAct. onCreate checks
 * the URL, initialises Radaee and runs DisplayPdfTask. The task fetches the bytes using the stored
 * app token, wraps them in a PDFByteArrayStream and opens the shared document field from that
 * stream. On success, PDFPagerAct gets the document through its static pre_doc field, and this
 * activity finishes when the viewer returns. onDestroy releases the manager, the document and the
 * stream.
 */
package com.dorrovia.android.itelmobile.ui.test;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.dorrovia.android.itelmobile.ItelPreferences;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.ui.ItelActivity;
import com.dorrovia.android.itelmobile.utils.AsyncUtils;
import com.dorrovia.android.itelmobile.utils.IOUtils;
import com.dorrovia.android.itelmobile.utils.PDFPagerAct;
import com.dorrovia.android.itelmobile.widget.ProgressDialogFragment;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.util.RadaeePDFManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Activity for viewing a PDF report via the Radaee PdfViewer.
 */
public class ReportViewerActivity extends ItelActivity {
	
	private static final String NAMESPACE = ReportViewerActivity.class.getName();
	private static final String EXTRA_PDF_URL = NAMESPACE.concat(".PDF_URL");

	private PDFByteArrayStream pdfByteStream = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extra = getIntent().getExtras();
		// Starting the activity without extras or with an empty URL throws, so launch it through
		// start().
		if(extra ==null){
            throw new IllegalArgumentException("Extra can not be empty");
        }
        String pdfUrl = extra.getString(EXTRA_PDF_URL);
        if (TextUtils.isEmpty(pdfUrl)) {
        	throw new IllegalArgumentException("Pdf url can not be empty");
        }
        log.d("Pdf Url = "+pdfUrl);

		Global.Init(this);
		mPDFManager = new RadaeePDFManager();

		// load the report PDF in the background
		AsyncUtils.execute(new DisplayPdfTask(), new String[]{pdfUrl});
	}
	
	public static void start(Context context,String pdfUrl){
        Intent intent = new Intent(context, ReportViewerActivity.class);
        intent.putExtra(EXTRA_PDF_URL,pdfUrl);
        context.startActivity(intent);
    }

	public void remoteFinish() {
		finish();
	}

	@Override
	protected void onDestroy () {
		
		if(mPDFManager!=null){
			Global.RemoveTmp();
			mPDFManager.willCloseReader();
			mPDFManager = null;
		}
		// The document is closed before the byte stream it was opened from. Both fields are
		// nulled, so a repeated release finds nothing.
		if(document!=null){
			document.Close();
			document = null;
		}
		if(pdfByteStream!=null){
			pdfByteStream.close();
			pdfByteStream = null;
		}
		Global.RemoveTmp();
		super.onDestroy();
	}

	/**
	 * Whatever result the viewer returns, this activity finishes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		finish();
	}

	private class DisplayPdfTask extends AsyncTask<String, Void, Integer> {

		/**
		 * The Handler binds to the thread that constructs the task, which is the main thread in
		 * onCreate, so onReceiveResult runs there. Result code 3 finishes the activity; any other
		 * code is ignored.
		 */
		private final ResultReceiver errorResultReciever = new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				switch (resultCode)
				{
					case 3:
						finish();
						break;
					default:
						break;
				}
			}
		};

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute () {
			// let the user know we're loading the report if it takes a while
			showProgress(
					R.string.pdf_report_loading_title,
					R.string.pdf_report_loading_progress_message, true,
					new ProgressDialogFragment.ProgressDialogListener() {
						
						// Cancelling the progress dialog stops the task and closes the activity.
						// doInBackground checks isCancelled after the response code and again
						// before reading the body.
						@Override
						public void onProgressDialogCancelled() {
							DisplayPdfTask.this.cancel(true);
							finish();
						}
					});
		}

		@Override
		protected Integer doInBackground(String ... params) {

			InputStream inputSteam = null;
			HttpURLConnection urlConnection = null;
			try {
				URL pdfUrl = new URL(params[0]);
				urlConnection = (HttpURLConnection) pdfUrl.openConnection();
				// add the authentication header
				ItelPreferences prefs = new ItelPreferences(ReportViewerActivity.this);
				String appToken = prefs.getItelClientAppToken();

				urlConnection.setRequestProperty("App-Token", appToken);
				urlConnection.setRequestProperty("Content-Type", "application/pdf; charset=utf-8");
				// Connecting and reading are each limited to 10 seconds. SocketTimeoutException
				// must be caught before IOException because it is a subclass of it.
				urlConnection.setConnectTimeout(10000);//10 secs
				urlConnection.setReadTimeout(10000);//10 secs

				int responseCode = urlConnection.getResponseCode();
				// A non-200 status, or a cancel during the request, returns -101.
				if (responseCode != HttpURLConnection.HTTP_OK || isCancelled()) {
					log.d("Http status: "+responseCode);
					return -101;
				}

				inputSteam = urlConnection.getInputStream();
				if(inputSteam!=null && !isCancelled()){
					byte[] data = IOUtils.toByteArray(inputSteam);
					pdfByteStream = new PDFByteArrayStream(data);

					// The document reads through pdfByteStream, so the stream stays open until
					// onDestroy. OpenStream's code is returned unchanged.
					int errorCode = document.OpenStream(pdfByteStream, null); 
					log.d("Open document result Code = "+ errorCode);
					return errorCode;
				}
			} catch (MalformedURLException e) {
				log.e(e, "Error getting pdf.");
			} catch (SocketTimeoutException e) {
				log.e(e, "Connection timeout.");
			} catch (IOException e) {
				log.e(e, "Error loading pdf.");
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			// Reached after a caught exception, a null body stream or a cancel before reading.
			return -103;
		}

		@Override
		protected void onPostExecute (Integer errorCode) {

			hideProgress();

			// Negative codes come from doInBackground itself and zero means success. A positive
			// OpenStream code only hides the progress dialog.
			if (errorCode < 0) {
				hideProgress();
				
				// there was a problem fetching the PDF
				showAlertDialog(
					R.string.pdf_report_error_loading_title, 
					R.string.pdf_report_error_loading_message, 
						errorResultReciever);
				
			} else if (errorCode == 0) {
				// everything is good. start the report viewer
				final Intent intent = new Intent(ReportViewerActivity.this, PDFPagerAct.class);
				// The viewer takes the document from this static field rather than from an intent
				// extra.
				PDFPagerAct.pre_doc = document;

				startActivityForResult(intent, 1);
			}
		}
	}
	
	private Document document = new Document();
	private RadaeePDFManager mPDFManager = null;
}
