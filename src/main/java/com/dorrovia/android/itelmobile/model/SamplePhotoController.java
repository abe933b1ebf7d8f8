/*
 * Loads sample photo images into ImageViews, either from local storage through an in-memory cache
 * or by starting a download command and delivering the result when it finishes. loadImage is the
 * entry point: for a downloaded photo it decodes the file (decrypting it when a key is given) in a
 * background task. Otherwise it registers the view in downloadingSamplePhotos under the photo id
 * and starts a GetSamplePhotoCommand only if that id has no entry yet. The shared result listener
 * receives each command's outcome. On success, sendPhotoToReceivers records the photo's path,
 * decodes the file and hands the drawable to each view that is still alive, while a failure code
 * drops the pending entry.
 */
package com.dorrovia.android.itelmobile.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dorrovia.android.itelmobile.ItelPreferences;
import com.dorrovia.android.itelmobile.network.ItelResultReceiver;
import com.dorrovia.android.itelmobile.network.NetworkCommand;
import com.dorrovia.android.itelmobile.network.NetworkCommandConfig;
import com.dorrovia.android.itelmobile.network.api.GetSamplePhotoCommand;
import com.dorrovia.android.itelmobile.util.log.ItelLogger;
import com.dorrovia.android.itelmobile.utils.AsyncUtils;
import com.dorrovia.android.itelmobile.utils.BitmapUtils;
import com.dorrovia.android.itelmobile.utils.EncryptionUtils;
import com.dorrovia.android.itelmobile.utils.FileUtils;
import com.dorrovia.android.itelmobile.utils.cache.ImageCache;
import com.dorrovia.android.itelmobile.utils.cache.RecyclingBitmapDrawable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SamplePhotoController {

	private static final ItelLogger log = ItelLogger.getLogger();
	/**
	 * Id that the result receiver reports for GetSamplePhotoCommand results; each listener case
	 * compares tagId against it, so results from other command types do not touch the pending map.
	 */
	private static final int TAG_GET_SAMPLE_PHOTO = getTagId(GetSamplePhotoCommand.class);

	private final Context context;
	private final File samplePhotosDirectory;
	private final ImageCache memImageCache = new ImageCache();
	/**
	 * Pending downloads keyed by photo id. An entry exists from the first loadImage call for a
	 * photo that is not downloaded until that command's result is handled, and its presence is
	 * what keeps a second download of the same id from starting.
	 */
	private final Map<String, SamplePhotoReceivers> downloadingSamplePhotos = new HashMap<String, SamplePhotoReceivers>();

	
	/**
	 * Created lazily by getResultReceiver and then reused for every command this controller
	 * starts, so all results reach the same listener.
	 */
	private ItelResultReceiver resultReceiver = null;
	private final ItelResultReceiver.ResultListener resultListener = new ItelResultReceiver.ResultListener() {

		@Override
		public void onReceiveResult(int resultCode, int tagId, Bundle resultData) {
			// Each failure code below (21, 268435455, 19, 20) only logs and, for sample photo
			// results, removes that id's pending entry. Views waiting on it keep whatever image
			// they had, and a later loadImage starts a fresh download; only code 18 delivers the
			// photo.
			switch (resultCode) {
			case 21:
				if (tagId == TAG_GET_SAMPLE_PHOTO) {
					log.e("Failed to load sample image. Token expired. ");
					
					final String photoId = GetSamplePhotoCommand.getSamplePhotoId(resultData);
					clearReceivers(photoId);
				}
				break;

			case 268435455:
				// The throwable is read and logged before the tag check, so failures of any
				// command type are logged.
				final Throwable throwable = NetworkCommand.getThrowable(resultData);
				log.e(throwable, "Failed to execute network command");
				if (tagId == TAG_GET_SAMPLE_PHOTO) {
					final String photoId = GetSamplePhotoCommand.getSamplePhotoId(resultData);
					clearReceivers(photoId);
				}
				break;				

			case 19:
				final int statusCode = NetworkCommand.getStatusCode(resultData);
				log.e("Failed to execute network command. Server returned "
						+ "status code: " + statusCode);

				if (tagId == TAG_GET_SAMPLE_PHOTO) {
					final String photoId = GetSamplePhotoCommand.getSamplePhotoId(resultData);
					clearReceivers(photoId);
				}
				
				
				break;

			case 20:
				log.e("Failed to handle service response");

				if (tagId == TAG_GET_SAMPLE_PHOTO) {
					final String photoId = GetSamplePhotoCommand.getSamplePhotoId(resultData);
					clearReceivers(photoId);
				}
				
				break;
				
			case 18:

			    if (tagId == TAG_GET_SAMPLE_PHOTO) {
				    log.d("SamplePhotoController: GetSamplePhotoFinished");
					final String photoId = GetSamplePhotoCommand.getSamplePhotoId(resultData);
					// The key returned with the result, not the one given to loadImage, decides
					// whether sendPhotoToReceivers decrypts the file; an empty or null key means
					// the file is decoded directly.
					final String photoEncryptionKey = GetSamplePhotoCommand.getFileEncryptionKey(resultData);

					sendPhotoToReceivers(photoId, photoEncryptionKey);
				}
								
				break;
			}
		}


	};

	
	/**
	 * The storage directory is resolved once here from the context.
	 */
	public SamplePhotoController(Context context) {
		this.context = context;
		this.samplePhotosDirectory = getSamplePhotosDirectory(context);
	}
	
	
	/**
	 * Reuses the existing entry for the photo id, so several views can wait on one download; the
	 * SamplePhoto kept is the one from the first registration for that id, and later calls do not
	 * replace it.
	 */
	private void addSamplePhotoReceiver(SamplePhoto samplePhoto, ImageView receiver) {
		log.d("SamplePhotoController: adding photo receiver for photo:" + samplePhoto.getPhotoId());
		SamplePhotoReceivers receivers = downloadingSamplePhotos.get(samplePhoto.getPhotoId());
		if (receivers == null) {
			receivers = new SamplePhotoReceivers(samplePhoto);
			downloadingSamplePhotos.put(samplePhoto.getPhotoId(), receivers);
		}
		
		receivers.addReceiver(receiver);
	}
	
	/**
	 * Removing the entry both drops the views waiting on it and marks the id as no longer
	 * downloading, which isDownloadingSamplePhoto relies on.
	 */
	private void clearReceivers(String photoId) {
		log.d("SamplePhotoController: clearing receivers for " + photoId);
		downloadingSamplePhotos.remove(photoId);		
	}
	
	/**
	 * Called on a successful download: updates the photo record, then decodes the downloaded file
	 * once and sets it on every registered view still alive. If no entry exists for the id, for
	 * example because it was already cleared, nothing happens.
	 */
	private void sendPhotoToReceivers(final String photoId, final String encryptionKey) {
		log.d("SamplePhotoController: Sending photo to receivers: " + photoId);
		final SamplePhotoReceivers samplePhotoReceivers = downloadingSamplePhotos.get(photoId);
		
		if (samplePhotoReceivers != null) {
			final SamplePhoto samplePhoto = samplePhotoReceivers.getSamplePhoto();
			
			// The photo now points at the file the command wrote to and is flagged encrypted when
			// a key came back; saveAsync is called with these updated fields.
			samplePhoto.setImagePath(samplePhoto.getImageDownloadPath());
			samplePhoto.setEncrypted(!TextUtils.isEmpty(encryptionKey));
			samplePhoto.saveAsync();
			
			
			
			final SamplePhotoReceivers receivers = downloadingSamplePhotos.get(samplePhoto.getPhotoId());
			// When every view registered for the photo has been garbage collected, decoding is
			// skipped and the entry is removed at once.
			if (receivers != null && receivers.hasValidReceivers()) {
				log.d("SamplePhotoController: There are at most " + receivers.getCount() + " receivers for photo: " + photoId);
				AsyncUtils. execute(new AsyncTask<String, Void, Bitmap>() {

					@Override
					protected Bitmap doInBackground(String... params) {
						Bitmap bitmap = null;
						
						if (TextUtils.isEmpty(encryptionKey)) {
							bitmap = BitmapUtils.bitmapFromFile(context, samplePhoto.getImagePath(), null);
						} else {
							try {
								final InputStream decrypted = EncryptionUtils.decryptedStream(encryptionKey, new File(samplePhoto.getImagePath()));
								try {
									bitmap = BitmapFactory.decodeStream(decrypted);
								} finally {
									decrypted.close();
								}
							} catch (IOException e) {
								log.e(e, "Failed to read and decrypt bitmap");
							}
						}

						return bitmap;
					}

					@Override
					protected void onPostExecute(Bitmap result) {
						// The drawable is cached under the download path, the same key loadImage
						// looks up, so the next load of this photo skips decoding.
						BitmapDrawable bitmapDrawable = new RecyclingBitmapDrawable(context.getResources(), result);
						memImageCache.addBitmapToMemCache(samplePhoto.getImageDownloadPath(), bitmapDrawable);


						// Views collected since registration return null and are skipped; the
						// entry is cleared only after all live views are set.
						for (int i = 0; i < receivers.getCount(); i++) {
							final ImageView receiver = receivers.getReceiverAtIndex(i);
							if (receiver != null) {
								receiver.setImageDrawable(bitmapDrawable);
							}
						}
						
						clearReceivers(photoId);
					}

				}, samplePhoto.getImagePath());
			} else {
				log.d("SamplePhotoController: There are no valid receivers for photo: " + photoId);
				clearReceivers(photoId);
			}
		} else {
			log.d("SamplePhotoController: There are no receivers for photo: " + photoId);
		}
		
	}
	
	/**
	 * Detaches a view from every pending download, so a recycled view that now shows another photo
	 * is not overwritten when an earlier download completes.
	 */
	private void removeFromReceivers (ImageView imageView) {
		log.d("SamplePhotoController: removing image view from receivers: " + imageView.hashCode());

		final Collection<SamplePhotoReceivers> sampleReceivers = downloadingSamplePhotos.values();
		for (SamplePhotoReceivers samplePhotoReceivers : sampleReceivers) {
			samplePhotoReceivers.removeReceiver(imageView);
		}
	}
	
	private boolean isDownloadingSamplePhoto(SamplePhoto samplePhoto) {
		return downloadingSamplePhotos.keySet().contains(samplePhoto.getPhotoId());
	}
	
	
	/**
	 * In both branches the view is first removed from other pending downloads, so only its most
	 * recent request can set its image. encryptionKey decrypts a local file, and otherwise it is
	 * passed on to the download command.
	 */
	public void loadImage(final SamplePhoto samplePhoto, final ImageView imageView, final String encryptionKey) {
		log.d("SamplePhotoController: loading image: " + samplePhoto.getPhotoId() + " for image view: " + imageView.hashCode() +"of size: (" + imageView.getWidth() + "; " + imageView.getHeight() + ")");
		
		if (samplePhoto.isDownloaded()) {
			log.d("SamplePhotoController: image " + samplePhoto.getPhotoId() + " is downloaded. Reading from local storage");
			removeFromReceivers(imageView);
			// A cache hit sets the drawable synchronously. A miss decodes the file at getImagePath
			// in the background and caches the result under getImageDownloadPath.
			BitmapDrawable bitmapDrawable = memImageCache.getBitmapFromMemCache(samplePhoto.getImageDownloadPath());
			if (bitmapDrawable != null) {
				imageView.setImageDrawable(bitmapDrawable);
			} else {
				
				AsyncUtils. execute(new AsyncTask<String, Void, Bitmap>() {

					@Override
					protected Bitmap doInBackground(String... params) {

						Bitmap bitmap = null;
						if (TextUtils.isEmpty(encryptionKey)) {
							bitmap = BitmapUtils.bitmapFromFile(context, samplePhoto.getImagePath(), null);
						} else {
							try {
								final InputStream decrypted = EncryptionUtils.decryptedStream(encryptionKey, new File(samplePhoto.getImagePath()));
								try {
									bitmap = BitmapFactory.decodeStream(decrypted);
								} finally {
									decrypted.close();
								}
							} catch (IOException e) {
								log.e(e, "Failed to read and decrypt bitmap");
							}
						}

						return bitmap;
					}

					@Override
					protected void onPostExecute(Bitmap result) {
						BitmapDrawable bitmapDrawable = new RecyclingBitmapDrawable(context.getResources(), result);
						memImageCache.addBitmapToMemCache(samplePhoto.getImageDownloadPath(), bitmapDrawable);


						imageView.setImageDrawable(bitmapDrawable);
					}

				}, samplePhoto.getImagePath());
			}
		} else {
			// A download cannot be keyed without a photo id, so the request is rejected before any
			// state changes.
			if (samplePhoto.getPhotoId() == null) {
				throw new IllegalArgumentException("Getting sample photo with photoId not set");
			}
			
			removeFromReceivers(imageView);
			
			// Only the first request for an id starts the command; later requests just join the
			// waiting list. For example, two views asking for the same id give one download and
			// two receivers.
			if (!isDownloadingSamplePhoto(samplePhoto)) {
				log.d("SamplePhotoController: image " + samplePhoto.getPhotoId() + " is not downloaded. Starting download command.");
				addSamplePhotoReceiver(samplePhoto, imageView);
				startCommand(new GetSamplePhotoCommand(samplePhoto.getImageDownloadPath(), encryptionKey, samplePhoto.getPhotoId()));
			} else {
				addSamplePhotoReceiver(samplePhoto, imageView);
				log.d("SamplePhotoController: image " + samplePhoto.getPhotoId() + " downloading is already in progress. Wait for it to finish.");
			}
						
		}
		
	}
	
	
	public void cancelLoad(final SamplePhoto sampePhoto) {
		
	}

	
	/**
	 * Uses Context.getDir with MODE_PRIVATE, which creates the directory if it is absent.
	 */
	public static File getSamplePhotosDirectory(Context context) {
		final File samplePhotos = context.getDir(SAMPLE_PHOTOS_DIRECTORY, Context.MODE_PRIVATE);
		return samplePhotos;
	}

	/**
	 * Deletes the whole sample photos directory and returns FileUtils.deleteDirectory's result;
	 * the async variant below does the same without returning a result.
	 */
	public static boolean clearSamplePhotos(Context context) {
		final File photosDir = getSamplePhotosDirectory(context);

		log.d("Deleting sample photos directory: " + photosDir.getAbsolutePath());
		return FileUtils.deleteDirectory(photosDir);
	}
	
	public static void clearSamplePhotosAsync(Context context) {
		final File photosDir = getSamplePhotosDirectory(context);

		log.d("Deleting sample photos directory: " + photosDir.getAbsolutePath());
		FileUtils.deleteDirectoryAsync(photosDir);		
	}
    
    
    private final <T extends NetworkCommand> void startCommand(T command) {
		command.start(context, getNetworkCommandConfig());
	}
	
    /**
     * Builds a new config for every command with the app token currently in preferences, so a
     * changed token is used from the next command on.
     */
    private NetworkCommandConfig getNetworkCommandConfig() {
		final ItelPreferences prefs = new ItelPreferences(context);
		final String appToken = prefs.getItelClientAppToken();

		NetworkCommandConfig config = new NetworkCommandConfig(getResultReceiver(), false);
		config.setAppToken(appToken);
		
		return config;
	}    
    
    private ItelResultReceiver getResultReceiver() {
    	if(resultReceiver == null) {
    		resultReceiver = new ItelResultReceiver();
    		resultReceiver.setResultListener(resultListener, true);
    	}
    	return resultReceiver;
    	
    }	
    
	/**
	 * Tag ids are derived from the command's fully qualified class name, so the listener can match
	 * results against the id computed when the class loads.
	 */
	protected static final int getTagId(Class<?> tag) {
		return getTagId(tag.getName());
	}
	
	protected static final int getTagId(String tag) {
		return ItelResultReceiver.getIdForTag(tag);
	}
	
	
	private static final String SAMPLE_PHOTOS_DIRECTORY = "samplePhotos";

	
	/**
	 * Holds the views waiting on one photo download through weak references, so a pending download
	 * does not keep a view alive. Entries whose view has been collected stay in the list and yield
	 * null.
	 */
	private static class SamplePhotoReceivers {
		private final List<WeakReference<ImageView>> receivers = new LinkedList<WeakReference<ImageView>>();
		private final SamplePhoto samplePhoto;
		
		public SamplePhotoReceivers(SamplePhoto samplePhoto) {
			this.samplePhoto = samplePhoto;
		}
		
        public void addReceiver(ImageView imageView) {
        	// Make sure that this imageView is not already in the list
        	removeReceiver(imageView);
        	
			receivers.add(new WeakReference<ImageView>(imageView));
		}
        
        public void removeReceiver(ImageView imageView) {
        	for (int i = 0; i < receivers.size(); i++) {
				final WeakReference<ImageView> receiver = receivers.get(i);
				if (imageView == receiver.get()) {
					receivers.remove(i);
				}
			}
        }
        
        public int getCount() {
        	return receivers.size();
        }
        
        /**
         * Returns true as soon as one reference still points to a view; an empty list gives false.
         */
        public boolean hasValidReceivers() {
        	boolean result = false;
        	
        	for (int i = 0; i < receivers.size(); i++) {
				final WeakReference<ImageView> receiverRef = receivers.get(i);
				
				if (receiverRef.get() != null) {
					result = true;
					break;
				}
			}
        	
        	return result;
        }
        
        /**
         * Returns null when the view has been collected, which callers check for.
         */
        public ImageView getReceiverAtIndex(int index) {
			final WeakReference<ImageView> receiverRef = receivers.get(index);
        	return receiverRef.get();
        }
        
        public SamplePhoto getSamplePhoto() {
        	return samplePhoto;
        }
	}
    
}
