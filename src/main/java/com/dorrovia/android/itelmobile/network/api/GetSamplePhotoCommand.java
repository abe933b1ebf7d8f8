/*
 * Downloads one sample photo by id through the file download base command, which receives the save
 * path and the encryption key. getRequestParams sends the id as photoId. onBeforeExecuteRequest
 * copies the id into the result Bundle, so the receiver can tell through getSamplePhotoId which
 * photo a result belongs to.
 */
package com.dorrovia.android.itelmobile.network.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorrovia.android.itelmobile.network.DownloadFileCommand;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class GetSamplePhotoCommand extends DownloadFileCommand {

  private static final String METHOD_PATH = "GetPhotoById";

  private static final String NAMESPACE =
      GetSamplePhotoCommand.class.getName();

  /**
   * Namespaced with the class name so the id does not collide with other keys in the same Bundle.
   */
  private static final String KEY_PHOTO_ID = NAMESPACE.concat(".PHOTO_ID");

  protected final String photoId;

  public GetSamplePhotoCommand(final String fileSavePath,
      final String encryptionKey, final String photoId) {
    super(fileSavePath, encryptionKey);
    this.photoId = photoId;
  }

  @Override
  protected RequestType getRequestType() {
    return RequestType.GET;
  }

  @Override
  protected String getRequestPath() {
    return METHOD_PATH;
  }

  @Override
  protected Map<String, String> getRequestParams() {
    Map<String, String> params;
    // Without an id, the superclass decides the parameters instead of an empty photoId being sent.
    if (photoId != null) {
      params = new HashMap<String, String>(1);
      params.put("photoId", photoId);
    } else {
      params = super.getRequestParams();
    }
    return params;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    // The superclass writes first and photoId last. createFromParcel reads three strings in
    // constructor order, so it relies on the superclass writing the save path and then the key as
    // strings.
    super.writeToParcel(dest, flags);
    dest.writeString(photoId);
  }

  public static final Parcelable.Creator<GetSamplePhotoCommand> CREATOR =
      new Parcelable.Creator<GetSamplePhotoCommand>() {
        @Override
        public GetSamplePhotoCommand[] newArray(int size) {
          return new GetSamplePhotoCommand[size];
        }

        @Override
        public GetSamplePhotoCommand createFromParcel(final Parcel source) {
          return new GetSamplePhotoCommand(source.readString(),
              source.readString(), source.readString());
        }
      };

  @Override
  protected void onBeforeExecuteRequest(Context context,
      HttpUriRequest httpRequest, Bundle resultData) {
    // The superclass prepares the request first; the id is then stored before the response is
    // handled rather than after it.
    super.onBeforeExecuteRequest(context, httpRequest, resultData);
    resultData.putString(KEY_PHOTO_ID, photoId);
  }

  @Override
  protected int handleSuccessfulHttpResponse(Context context,
      HttpResponse response, Bundle resultData) throws IOException {
    // Delegates unchanged to the download base class and returns its result as is.
    final int result =
        super.handleSuccessfulHttpResponse(context, response, resultData);
    return result;
  }

  public static final String getSamplePhotoId(Bundle resultData) {
    return resultData.getString(KEY_PHOTO_ID);
  }

}
