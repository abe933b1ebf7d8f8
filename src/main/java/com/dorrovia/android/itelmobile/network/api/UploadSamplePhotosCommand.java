/*
 * Uploads every pending photo of one sample test, sending one multipart POST per photo, and stores
 * on each photo the id the server returns. doExecuteRequest drives the loop, and uploadSamplePhoto
 * sends one photo and interprets its response. buildRequestEntity reads the image file, decrypting
 * it first with the user's key when the photo is flagged as encrypted. The sample id is put into
 * the result bundle before any upload, so getSampleId works whatever the outcome. Only when every
 * photo succeeds is the sample test reloaded, its photo lists refreshed and the test saved.
 */
package com.dorrovia.android.itelmobile.network.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.model.SamplePhoto;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.network.NetworkCommand;
import com.dorrovia.android.itelmobile.utils.EncryptionUtils;
import com.dorrovia.android.itelmobile.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadSamplePhotosCommand extends NetworkCommand {

	private static final String MULTIPART_FORM_BOUNDARY = "Boundary+0xAbCdEfGbOuNdArY";
    private static final String NAMESPACE = UploadSamplePhotosCommand.class.getName();

	private static final String METHOD_PATH = "UploadPhoto";
	private static final String SAMPLE_ID = NAMESPACE + ".SAMPLE_ID";

	/**
	 * The sample id is the only state: it is written to the parcel and keys both the photo query
	 * and the final sample test reload.
	 */
	private final long sampleId;

	public UploadSamplePhotosCommand(long sampleId) {
		this.sampleId = sampleId;
	}

	public static final Parcelable.Creator<UploadSamplePhotosCommand> CREATOR = new Parcelable.Creator<UploadSamplePhotosCommand>() {

		@Override
		public UploadSamplePhotosCommand[] newArray(int size) {
			return new UploadSamplePhotosCommand[size];
		}

		@Override
		public UploadSamplePhotosCommand createFromParcel(Parcel source) {
			return new UploadSamplePhotosCommand(source.readLong());
		}

	};

	@Override
	protected RequestType getRequestType() {
		return RequestType.POST;
	}

	@Override
	protected String getRequestPath(){
		return METHOD_PATH;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(sampleId);
	}

	@Override
	protected void onBeforeExecuteRequest(Context context, @SuppressWarnings("rawtypes") HttpUriRequest httpRequest, Bundle resultData) {
		// The request argument is ignored, which is why doExecuteRequest can pass null.
		resultData.putLong(SAMPLE_ID, sampleId);
	}

	@Override
	protected int doExecuteRequest(Context context, Bundle resultData) throws ClientProtocolException, IOException {
		log.d("Uploading photos for sample test: " + sampleId);
		onBeforeExecuteRequest(context, null, resultData);
		List<SamplePhoto> samplePhotos = SamplePhoto.photosToUpload(context, sampleId);
		// The code stays 18 only if every status is a success. An expired token stops the loop at
		// once with 21 and stores that status, even after an earlier failure. Any other failure
		// sets 20 but lets the remaining photos upload: for example, statuses 200, 500, 200 end
		// with 20, and the first and third photos keep their new ids.
		int resultCode = 18;
		for (SamplePhoto samplePhoto : samplePhotos) {
			int photoStatusCode = uploadSamplePhoto(context, samplePhoto);
			if (isTokenExpired(photoStatusCode)) {
				resultData.putInt(KEY_STATUS_CODE, photoStatusCode);
				resultCode = 21;
				break;
			} else if (!isSuccessStatusCode(photoStatusCode)) {
				resultCode = 20;
			}
		}
		// An empty photo list also reaches this branch, so the sample test is refreshed even when
		// nothing was pending.
		if (resultCode == 18) {
			log.d("Uploading photos finished successfuly. Updating sample test data");
			SampleTest sampleTest = SampleTest.load(context, sampleId);
			sampleTest.updateSamplePhotosListsForInputItemsWithAttachedPhotos();
			sampleTest.save();
		}
		return resultCode;
	}

	private int uploadSamplePhoto(final Context context, final SamplePhoto samplePhoto) throws ClientProtocolException, IOException {
		log.d("Start photo upload: " + samplePhoto.getImagePath());
		String targetUrl = getTargetUrl(context);
		HttpPost httpRequest = new HttpPost(targetUrl);
		addHeaders(httpRequest, context);
		// Multipart data looks like this: "multipart/form-data; boundary=AaB03x"
		httpRequest.addHeader("Content-Type", "multipart/form-data; boundary=" + MULTIPART_FORM_BOUNDARY);
		// The app token header is added only when the config holds a token.
		if (config.getAppToken() != null) {
			addAppTokenHeader(httpRequest, config.getAppToken());
		}

		HttpEntity entity = buildRequestEntity(context, samplePhoto);
		// An image that cannot be read is reported as 400 without sending anything.
		if (entity == null){
			return HttpStatus.SC_BAD_REQUEST;
		}
		httpRequest.setEntity(entity);

		log.d("Entity content length: " +entity.getContentLength());
		log.d("Content-Length: "+String.valueOf(httpRequest.getFirstHeader("Content-Length")));

		HttpResponse response = getClient(context).execute(httpRequest);
		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();

		log.d("Responce status code: "+statusCode);

		// Only a success status has its body read. Other statuses are returned unchanged for
		// doExecuteRequest to classify.
		if (isSuccessStatusCode(statusCode)) {
			String jsonResponse = getResponseString(response);
			log.d("Photo uploaded. Parsing response: " + jsonResponse);
			try {
				JSONObject rootJson = new JSONObject(jsonResponse);
				samplePhoto.setPhotoId(rootJson.getString("UploadPhotoResult"));
				// An empty photo id throws IllegalStateException, which is not caught here. A
				// malformed body is logged and reported as a failed upload.
				if (TextUtils.isEmpty(samplePhoto.getPhotoId())) {
					throw new IllegalStateException("Photo id should be set at this point");
				} else {
					samplePhoto.save();
				}
			} catch (JSONException e) {
				log.e(e, "Failed to parse response");
				// A success status whose body has no string UploadPhotoResult is rewritten to 502,
				// and the photo is not saved.
				statusCode = HttpStatus.SC_BAD_GATEWAY;
			}
		} else {
			log.d("Photo upload failed with status: "+statusCode);
		}

		return statusCode;
	}

	@SuppressWarnings("resource")
	private static HttpEntity buildRequestEntity(Context context, SamplePhoto samplePhoto) {
		// The entity stays null when reading or decrypting the file throws, and uploadSamplePhoto
		// turns that into a 400.
		HttpEntity entity = null;

		MultipartEntityBuilder requestEntityBuilder = MultipartEntityBuilder.create();
        requestEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        requestEntityBuilder.setCharset(Charset.forName("UTF-8"));

		try {
			byte[] imageBuff;
			// Encrypted photos are decrypted with the user's key, and the stream is closed even if
			// reading fails.
			if (samplePhoto.isEncrypted()){
				InputStream is = EncryptionUtils.decryptedStream(getPhotoEncryptionKey(context), new File(samplePhoto.getImagePath()));
				try {
					imageBuff = IOUtils.toByteArray(is);
				} finally {
					is.close();
				}
			} else {
				// Either way the whole image is loaded into one byte array, so memory use grows
				// with the image size.
				imageBuff = IOUtils.toByteArray(new File(samplePhoto.getImagePath()));
			}
			log.d("Image binary data size: " + imageBuff.length);

			// std structure: "Content-Type":"multipart/form-data; boundary=AaB03x"
			// std example: "Content-Type: multipart/form-data; boundary=AaB03x"
			// "--AaB03x"
			// + CR\LF
			// + param headers (more details for each param)
			// + 2xCR\LF + param value
			// + CR\LF
			// + "--AaB03x"
			// + "--" - to close file\data sequence
			entity = requestEntityBuilder
				.addBinaryBody("photo", imageBuff, ContentType.APPLICATION_OCTET_STREAM, "photo.jpg")
				.setBoundary(MULTIPART_FORM_BOUNDARY)
				.build();
		} catch (IOException e) {
			log.e(e, "Failed to create request entity");
		}
		return entity;
	}

	/**
	 * The key is read from the current user profile through static accessors of the application
	 * class.
	 */
	private static String getPhotoEncryptionKey(Context context){
		ItelApplication.from(context);
		return ItelApplication.getUserProfile().getUserSdekKey();
	}

	/**
	 * Returns -1 when the bundle carries no sample id.
	 */
	public static final long getSampleId(Bundle resultBundle){
		return resultBundle.getLong(SAMPLE_ID, -1L);
	}

}
