/*
 * Shows and edits the photos attached to one input item of a sample test inside a form section: a
 * main image, a strip list of every photo for that input key, and buttons to take, browse, remove
 * or add an optional photo. buildLayoutItemView must run first, since it creates the views, loads
 * the photo list from the sample test and picks the selected photo that every later UI update
 * reads. User actions go out as layout item events. The host hands images back through
 * setSamplePhotoImageFromCamera or setSamplePhotoImageFromGallery, which copy them off the main
 * thread with the nested copy tasks. When a copy succeeds, the photo record is pointed at the
 * saved file and saved, and the UI is refreshed.
 */
package com.dorrovia.android.itelmobile.metadata.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.metadata.layout.section.PhotoSectionLayoutItem;
import com.dorrovia.android.itelmobile.model.SamplePhoto;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.questions.Question;
import com.dorrovia.android.itelmobile.util.log.ItelLogger;
import com.dorrovia.android.itelmobile.utils.AsyncUtils;
import com.dorrovia.android.itelmobile.utils.BitmapUtils;
import com.dorrovia.android.itelmobile.utils.FileUtils;
import com.dorrovia.android.itelmobile.utils.UIUtils;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class PhotoSectionLayoutItemView extends SectionLayoutItemView {

    private static final String NAMESPACE = PhotoSectionLayoutItemView.class.getName();
    /**
     * Bundle key under which the selected photo's position in samplePhotos is saved and restored.
     */
    private static final String KEY_SELECTED_PHOTO_INDEX = NAMESPACE.concat(".SELECTED_PHOTO_INDEX");

    private ImageView mainImageView;
    private TextView photoMissingTextView;
    private ListView imageStripListView;
    private ImageStripAdapter imageStripAdapter;

    private Button newPhotoButton;
    private Button browseButton;
    private Button removePhotoButton;
    private Button optionalPhotoButton;

    /**
     * Photos for this section's input key, handed by reference to imageStripAdapter.
     * addNewSamplePhoto puts primary photos at index 0 and appends optional ones. Null until
     * buildLayoutItemView loads it.
     */
    private List<SamplePhoto> samplePhotos;
    /**
     * Photo currently shown in the main image and highlighted in the strip. It is changed through
     * setSelectedSamplePhoto so the UI stays in step, except in the two setSamplePhotoImage
     * methods, which assign it directly and refresh only after the copy.
     */
    private SamplePhoto selectedSamplePhoto;

    private final AdapterView.OnItemClickListener imageStripItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {

            // With questions only the primary sample photo can be selected
            if (hasQuestions()) {
                // getPrimarySamplePhoto can return null, which then clears the selection.
                setSelectedSamplePhoto(getPrimarySamplePhoto());
            } else {
                // The position matches samplePhotos because the adapter reads the same list.
                setSelectedSamplePhoto(samplePhotos.get(index));
            }
        }
    };

    /**
     * Tapping the main image previews a downloaded photo by its image path. Otherwise it asks the
     * host for a new camera photo for the selected slot, which may be null.
     */
    private final View.OnClickListener viewPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (selectedSamplePhoto != null && selectedSamplePhoto.isDownloaded()) {
                if (eventListener != null) {
                    eventListener.onLayoutItemEvent(PhotoSectionLayoutItemView.this, EVENT_PHOTO_SECTION_PREVIEW_PHOTO, getSelectedSamplePhoto().getImagePath());
                }
            } else {
                if (eventListener != null) {
                    eventListener.onLayoutItemEvent(PhotoSectionLayoutItemView.this, EVENT_NEW_PHOTO_FROM_CAMERA, getSelectedSamplePhoto());
                }
            }
        }
    };

    private final View.OnClickListener newPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (eventListener != null) {
                // The selected photo, possibly null, tells the host which slot the camera result
                // belongs to.
                eventListener.onLayoutItemEvent(PhotoSectionLayoutItemView.this, EVENT_NEW_PHOTO_FROM_CAMERA, getSelectedSamplePhoto());
            }
        }
    };

    private final View.OnClickListener browseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (eventListener != null) {
                // The host is expected to pass the chosen image back through
                // setSamplePhotoImageFromGallery.
                eventListener.onLayoutItemEvent(PhotoSectionLayoutItemView.this, EVENT_GET_PHOTO_FROM_GALLERY, getSelectedSamplePhoto());
            }
        }
    };

    private final View.OnClickListener optionalPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The new slot becomes primary only if no non-deleted primary exists; otherwise it is
            // appended as optional.
            SamplePhoto photo = addNewSamplePhoto();
            // Handing the adapter the same list again triggers notifyDataSetChanged so the new row
            // appears before it is selected and scrolled to.
            imageStripAdapter.setSamplePhotos(samplePhotos);
            setSelectedSamplePhoto(photo);
            imageStripListView.smoothScrollToPosition(samplePhotos.indexOf(photo));
            imageStripListView.setSelection(samplePhotos.indexOf(photo));
            // The item count changed, so strip scrolling is rechecked.
            checkScrolling();
        }
    };

    private final View.OnClickListener removePhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            removeSelectedSamplePhoto();
            checkScrolling();
        }
    };

    public PhotoSectionLayoutItemView(Context context) {
        super(context);
    }

    public PhotoSectionLayoutItem getPhotoSectionLayoutItem() {
        return (PhotoSectionLayoutItem) layoutItem;
    }

    @Override
    protected boolean shouldPerformInstanceStateSaveRestore() {
        return true;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();

        log.d("PhotoSection: onSaveInstanceState");

        // Only the selected photo's position is stored; it is -1 when nothing is selected.
        Bundle state = new Bundle(1);
        state.putInt(KEY_SELECTED_PHOTO_INDEX, getSelectedSamplePhotoIndex());
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            int photoIndex = bundle.getInt(KEY_SELECTED_PHOTO_INDEX, -1);
            if (photoIndex != -1) {
                // samplePhotos must already be loaded by buildLayoutItemView, because the saved
                // position is looked up in it.
                SamplePhoto photo = samplePhotos.get(photoIndex);
                setSelectedSamplePhoto(photo);
            }
        }

        super.onRestoreInstanceState(null);

        log.d("PhotoSection: onRestoreInstanceState");
    }

    @Override
    protected void setupReadonlyMode(boolean readonly) {
        super.setupReadonlyMode(readonly);

        // Button enablement depends on isReadonly, so the UI is recomputed after the mode changes.
        updateUIForSelectedPhoto();
    }

    @Override
    public boolean requireEditingForValidationIssue(InputValidationIssue issue) {
        Question question = null;
        if (issue != null && issue.getClass().getName().contains("Question")) {
            question = (Question) issue;
        }

        return (question == null || question.answerType().equals("All") || question.answerType().equals("InputItem")) ? true : false;
    }

    @Override
    public View buildLayoutItemView() {

        log.d("PhotoSection: buildLayoutItemView");

        View root = buildSectionView();
        sectionContent = (ViewGroup) root.findViewById(R.id.section_item_content);
        // The photo layout is placed inside the section's content area, which gets a rounded
        // background.
        sectionContent.setBackgroundResource(R.drawable.rounded_rect_bg);

        View photoSectionLayoutView = LayoutInflater.from(getContext()).inflate(R.layout.photo_section, null);

        mainImageView = (ImageView) photoSectionLayoutView.findViewById(R.id.photo_section_main_image_view);
        mainImageView.setOnClickListener(viewPhotoClickListener);

        photoMissingTextView = (TextView) photoSectionLayoutView.findViewById(R.id.photo_section_photo_missing_text_view);

        imageStripListView = (ListView) photoSectionLayoutView.findViewById(R.id.photo_section_image_strip_list_view);

        newPhotoButton = (Button) photoSectionLayoutView.findViewById(R.id.photo_section_new_photo_button);
        newPhotoButton.setOnClickListener(newPhotoClickListener);

        browseButton = (Button) photoSectionLayoutView.findViewById(R.id.photo_section_browse_photos_button);
        browseButton.setOnClickListener(browseClickListener);

        removePhotoButton = (Button) photoSectionLayoutView.findViewById(R.id.photo_section_remove_photo_button);
        removePhotoButton.setOnClickListener(removePhotoClickListener);

        optionalPhotoButton = (Button) photoSectionLayoutView.findViewById(R.id.photo_section_optional_photo_button);
        optionalPhotoButton.setOnClickListener(optionalPhotoClickListener);

        PhotoSectionLayoutItem layoutItem = getPhotoSectionLayoutItem();
        // The photo list comes from the sample test, keyed by this item's input key, and must be
        // loaded before the adapter and selection are set up.
        samplePhotos = layoutItem.getSampleTest().getSamplePhotosForInputItemWithKey(layoutItem.getInputKey());

        imageStripAdapter = new ImageStripAdapter(getContext(), samplePhotos);
        imageStripListView.setAdapter(imageStripAdapter);
        imageStripListView.setOnItemClickListener(imageStripItemClickListener);

        // On a first build the selection is null, so the first list entry is chosen.
        SamplePhoto photo = getSelectedSamplePhoto();
        if (photo == null) {
            photo = getSamplePhotoSelectedByDefault();
        }
        if (photo != null) {
            setSelectedSamplePhoto(photo);
        } else {
            // With an empty list nothing gets selected, so the UI is refreshed directly to show
            // titles, missing text and buttons for the empty state.
            updateUIForSelectedPhoto();
        }

        sectionContent.addView(photoSectionLayoutView);

        // Runs after the adapter is filled so the item count it checks is current.
        checkScrolling();

        return root;
    }

    @Override
    protected void setupValidationIssue(InputValidationIssue issue) {
        boolean isValidationFailure = issue != null && issue.isValidationFailureReason();
        // A failing validation issue swaps the main image to the error background; any other
        // issue, or none, restores the normal one.
        mainImageView.setBackgroundResource(isValidationFailure ? R.drawable.photo_section_main_photo_error_bg : R.drawable.photo_section_main_photo_bg);
    }

    private boolean hasQuestions() {
        PhotoSectionLayoutItem layoutItem = getPhotoSectionLayoutItem();
        return layoutItem.getSampleTest().hasQuestions(layoutItem.getInputKey(), false);
    }

    /**
     * True when any photo is optional (not primary) and not deleted; a null list gives false.
     */
    private boolean hasOptionalSamplePhotos() {
        if (samplePhotos != null) {
            for (SamplePhoto photo : samplePhotos) {
                if (!photo.isPrimary() && !photo.isDeleted()) {
                    return true;
                }
            }
        }
        return false;
    }

    private int getSelectedSamplePhotoIndex() {
        // Returns -1 when the list is null or does not hold the selection, for example when
        // nothing is selected.
        return samplePhotos != null ? samplePhotos.indexOf(selectedSamplePhoto) : -1;
    }

    public SamplePhoto getSelectedSamplePhoto() {
        return selectedSamplePhoto;
    }

    public void setSamplePhotoImageFromGallery(Uri imageUri) {
        SamplePhoto photo = getSelectedSamplePhoto();
        if (photo == null) {
            // Without a selection, a null or empty list means the first photo is being added. A
            // non-empty list with no selection is treated as an error state.
            if (samplePhotos != null && samplePhotos.size() > 0) {
                throw new IllegalStateException("There is no selected sample photo");
            }
            // The new photo is primary because the list holds no primary yet.
            this.selectedSamplePhoto = addNewSamplePhoto();
            imageStripAdapter.setSamplePhotos(samplePhotos);
            photo = getSelectedSamplePhoto();
        }

        // The anonymous task reads the photo later, so it captures a final copy of the local
        // variable.
        final SamplePhoto samplePhoto = photo; // final variable needed for async task

        // The copy runs in the background, is downsampled to the section's photo resolution (1920
        // when that is not positive) and is encrypted when a key is set. onPostExecute runs back
        // on the main thread.
        AsyncUtils.execute(new CopyBitmapFromGalleryTask(getContext(), imageUri, new File(photo.getImageDownloadPath()), getPhotoEncryptionKey(), getPhotoSectionLayoutItem().getPhotoResolution()) {
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    onBitmapCopyFinished(samplePhoto, bitmap);
                } else {
                    log.e("Failed to copy bitmap from gallery");
                    Toast.makeText(getContext(), "Failed to open selected image. Try to select another one.", Toast.LENGTH_LONG).show();
                }
            }
        }, new Void[0]);
    }

    /**
     * Same flow as the gallery path, but it reads a file path and deletes that source file after a
     * successful copy.
     */
    public void setSamplePhotoImageFromCamera(String imagePath) {
        SamplePhoto photo = getSelectedSamplePhoto();
        if (photo == null) {
            if (samplePhotos != null && samplePhotos.size() > 0) {
                throw new IllegalStateException("There is no selected sample photo");
            }
            this.selectedSamplePhoto = addNewSamplePhoto();
            imageStripAdapter.setSamplePhotos(samplePhotos);
            photo = getSelectedSamplePhoto();
        }

        final SamplePhoto samplePhotoRef = photo; // final variable needed for async task

        AsyncUtils.execute(new CopyBitmapFromFileTask(getContext(), new File(imagePath), new File(samplePhotoRef.getImageDownloadPath()), getPhotoEncryptionKey(), true, getPhotoSectionLayoutItem().getPhotoResolution()) {
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    onBitmapCopyFinished(samplePhotoRef, bitmap);
                } else {
                    log.e("Failed to copy bitmap from camera");
                    Toast.makeText(getContext(), "Failed to get image from camera. Try to take another one.", Toast.LENGTH_LONG).show();
                }
            }
        }, new Void[0]);
    }

    /**
     * Called on the main thread once a copy succeeds. It updates the photo record, refreshes the
     * UI, frees the bitmap and notifies the host.
     */
    private void onBitmapCopyFinished(SamplePhoto gallerySamplePhoto, Bitmap bitmap) {
        if (bitmap == null)
            throw new IllegalArgumentException("Bitmap can not be null");

        // The image path now points at the saved copy. The encrypted flag follows whether a key
        // was used, matching what CopyBitmapTask wrote.
        gallerySamplePhoto.setImagePath(gallerySamplePhoto.getImageDownloadPath());
        gallerySamplePhoto.setEncrypted(getPhotoEncryptionKey() != null);
        gallerySamplePhoto.saveAsync();

        updateUIForSelectedPhoto();

        // The decoded bitmap only signals success and is not displayed here, so it is recycled
        // after the UI update.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }

        if (eventListener != null) {
            eventListener.onLayoutItemEvent(this, EVENT_PHOTO_SECTION_ADD_PHOTO, gallerySamplePhoto);
        }
    }

    public String getPhotoEncryptionKey() {
        // A null key means photos are stored and loaded without encryption; the same value is used
        // for saving and for loadImage.
        return getPhotoSectionLayoutItem().shouldUsePhotoEncryption() ? ItelApplication.getUserProfile().getUserSdekKey() : null;
    }

    private SamplePhoto getSamplePhotoSelectedByDefault() {
        if (samplePhotos != null && !samplePhotos.isEmpty()) {
            // Primary photos are inserted at index 0, so the default is normally the primary one.
            return samplePhotos.get(0);
        }
        return null;
    }

    private void setSelectedSamplePhoto(SamplePhoto samplePhoto) {
        // Compares by identity, so re-selecting the same photo does not refresh the UI.
        if (selectedSamplePhoto != samplePhoto) {
            selectedSamplePhoto = samplePhoto;
            updateUIForSelectedPhoto();
        }
    }

    private void removeSelectedSamplePhoto() {
        if (selectedSamplePhoto != null) {
            PhotoSectionLayoutItem layoutItem = getPhotoSectionLayoutItem();
            layoutItem.getSampleTest().removeSamplePhoto(layoutItem.getInputKey(), selectedSamplePhoto);
            // The photo is removed from both the sample test and the local list, which the adapter
            // shares.
            samplePhotos.remove(selectedSamplePhoto);
        }

        // With questions the section always keeps a primary photo: a fresh primary slot is
        // inserted at index 0 and selected. Otherwise the first remaining photo, or null for an
        // empty list, is selected.
        if (hasQuestions()) {
            addNewSamplePhoto(true);
            setSelectedSamplePhoto(getPrimarySamplePhoto());
        } else {
            setSelectedSamplePhoto(getSamplePhotoSelectedByDefault());
        }

        if (eventListener != null) {
            // No payload is sent; the host only learns that a removal happened.
            eventListener.onLayoutItemEvent(this, EVENT_PHOTO_SECTION_REMOVE_PHOTO, null);
        }
    }

    /**
     * Relies on the views created in buildLayoutItemView.
     */
    private void updateUIForSelectedPhoto() {
        // The adapter keeps its own copy of the selection for highlighting and refreshes its rows.
        imageStripAdapter.setSelectedSamplePhoto(selectedSamplePhoto);

        sectionTitleView.setText(makeSectionHeaderTitle());

        photoMissingTextView.setText(makePhotoMissingText());

        if (selectedSamplePhoto != null) {
            if (selectedSamplePhoto.hasImage()) {
                ItelApplication.getSamplePhotoController().loadImage(selectedSamplePhoto, mainImageView, getPhotoEncryptionKey());
                // A photo with an image clears the missing text that was set just above.
                photoMissingTextView.setText("");
            } else {
                mainImageView.setImageDrawable(null);
            }
        } else {
            mainImageView.setImageDrawable(null);
        }

        // New and Browse are enabled only for an empty slot, Remove only when the slot has an
        // image, and the optional button only when there are no questions and the current slot is
        // filled. Read-only mode disables all four.
        newPhotoButton.setEnabled(!isReadonly() && (selectedSamplePhoto == null || !selectedSamplePhoto.hasImage()));
        browseButton.setEnabled(!isReadonly() && (selectedSamplePhoto == null || !selectedSamplePhoto.hasImage()));
        removePhotoButton.setEnabled(!isReadonly() && selectedSamplePhoto != null && selectedSamplePhoto.hasImage());
        optionalPhotoButton.setEnabled(!isReadonly() && shouldEnableOptionalPhotosButton());
    }

    private String makePhotoMissingText() {
        // Optional photos put "Optional" into the format; primary photos and an empty selection
        // use the section title.
        if (selectedSamplePhoto != null && !selectedSamplePhoto.isPrimary()) {
            return String.format(getResources().getString(R.string.PhotoSectionLayoutItemView_PHOTO_MISSING_TEXT_FORMAT), "Optional");
        } else {
            return String.format(getResources().getString(R.string.PhotoSectionLayoutItemView_PHOTO_MISSING_TEXT_FORMAT), getPhotoSectionLayoutItem().getSectionTitle());
        }
    }

    private String makeSectionHeaderTitle() {
        // Example: three photos with the second selected give current 2 and count 3; with no
        // photos both are 1.
        int index = getSelectedSamplePhotoIndex();
        int count = (samplePhotos == null || samplePhotos.isEmpty()) ? 1 : samplePhotos.size();
        int current = index != -1 ? index + 1 : 1;
        // The label is "Optional" for a non-primary photo; otherwise it is the section title, with
        // " (Required)" added when a required rule exists.
        String sectionTitle = selectedSamplePhoto != null && !selectedSamplePhoto.isPrimary() ? "Optional" : getPhotoSectionLayoutItem().hasRequiredValidationRule() ? String.format("%s (Required)", getPhotoSectionLayoutItem().getSectionTitle()) : String.format("%s", getPhotoSectionLayoutItem().getSectionTitle());

        // Locale.US keeps the numbers in Western digits whatever the device locale.
        return String.format(Locale.US, getResources().getString(R.string.PhotoSectionLayoutItemView_PHOTO_SECTION_TITLE_FORMAT), current, count, sectionTitle);
    }

    private boolean shouldDisplayImageStrip() {
        return hasOptionalSamplePhotos();
    }

    private boolean shouldSavePhotosToCameraRoll() {
        return ItelApplication.getUserProfile().getUser().shouldSavePicturesToCameraRoll();
    }

    private boolean shouldEnableOptionalPhotosButton() {
        return !hasQuestions() && selectedSamplePhoto != null && selectedSamplePhoto.hasImage();
    }

    /**
     * Returns the first non-deleted primary photo in list order, or null when there is none or no
     * list.
     */
    private SamplePhoto getPrimarySamplePhoto() {
        if (samplePhotos != null) {
            for (SamplePhoto photo : samplePhotos) {
                if (photo.isPrimary() && !photo.isDeleted()) {
                    return photo;
                }
            }
        }

        return null;
    }

    private SamplePhoto addNewSamplePhoto() {
        // The new photo becomes primary only when no non-deleted primary is present.
        return addNewSamplePhoto(getPrimarySamplePhoto() == null);
    }

    /**
     * Creates the record in the sample test, sets its primary flag and saves it asynchronously,
     * then mirrors it into samplePhotos, creating the list if needed.
     */
    private SamplePhoto addNewSamplePhoto(boolean primary) {
        SampleTest sampleTest = getPhotoSectionLayoutItem().getSampleTest();
        SamplePhoto photo = sampleTest.addSamplePhotoForInputItemWithKey(getPhotoSectionLayoutItem().getInputKey());
        photo.setPrimary(primary);
        photo.saveAsync();

        if (samplePhotos == null) {
            samplePhotos = new LinkedList<>();
        }
        if (primary) {
            // Putting primary photos at the front lets getSamplePhotoSelectedByDefault find them
            // first.
            samplePhotos.add(0, photo);
        } else {
            samplePhotos.add(photo);
        }

        return photo;
    }

    private void checkScrolling() {
        // The strip scrolls on its own only when it holds two or more items.
        boolean scrolling = imageStripAdapter.getCount() > 1 ? true : false;
        UIUtils.setInnerViewScrolling(imageStripListView, scrolling);
    }

    /**
     * Feeds the strip list one thumbnail per photo and highlights the selected one.
     */
    class ImageStripAdapter extends BaseAdapter {

        private final Context context;
        /**
         * Same list object as the outer samplePhotos unless it is replaced through
         * setSamplePhotos. getItem and getView read it directly, relying on getCount being zero
         * when it is null.
         */
        private List<SamplePhoto> samplePhotos;
        private SamplePhoto selectedSamplePhoto;
        private final LayoutInflater inflater;

        public ImageStripAdapter(Context context) {
            this(context, null);
        }

        public ImageStripAdapter(Context context, List<SamplePhoto> samplePhotos) {
            this.context = context;
            this.samplePhotos = samplePhotos;
            inflater = LayoutInflater.from(context);
        }

        public void setSamplePhotos(List<SamplePhoto> samplePhotos) {
            this.samplePhotos = samplePhotos;
            notifyDataSetChanged();
        }

        public void setSelectedSamplePhoto(SamplePhoto selectedSamplePhoto) {
            this.selectedSamplePhoto = selectedSamplePhoto;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return samplePhotos != null ? samplePhotos.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return samplePhotos.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Rows are inflated once and then reused. The holder caches the image view so recycled
            // rows skip findViewById.
            if (view == null) {
                view = inflater.inflate(R.layout.photo_section_strip_item, null);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.sampleImageView = (ImageView) view.findViewById(R.id.photo_section_strip_item_image_view);
                view.setTag(viewHolder);
            }

            SamplePhoto samplePhoto = samplePhotos.get(i);

            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // An identity match marks the selected thumbnail.
            if (samplePhoto == selectedSamplePhoto) {
                viewHolder.sampleImageView.setBackgroundResource(R.drawable.photo_section_image_strip_selected_bg);
            } else {
                viewHolder.sampleImageView.setBackgroundResource(R.drawable.photo_section_main_photo_bg);
            }

            if (samplePhoto.hasImage()) {
                ItelApplication.getSamplePhotoController().loadImage(samplePhoto, viewHolder.sampleImageView, getPhotoEncryptionKey());
            } else {
                // A reused row still shows its previous image, so rows without an image clear it.
                viewHolder.sampleImageView.setImageDrawable(null);
            }

            return view;
        }

        class ViewHolder {
            ImageView sampleImageView;
        }
    }

    /**
     * Decodes a source image on a background thread, downsamples it to the size limit, and saves
     * it as JPEG to destFile, encrypted when encryptionKey is non-null. Returns the decoded bitmap
     * on success, or null when decoding yields nothing or a file error is caught; callers use null
     * as the failure signal.
     */
    static abstract class CopyBitmapTask extends AsyncTask<Void, Void, Bitmap> {

        protected static final ItelLogger log = ItelLogger.getLogger();

        protected final Context context;
        protected final File destFile;
        protected final String encryptionKey;

        protected CopyBitmapTask(Context context, File destFile, String encryptionKey) {
            this.destFile = destFile;
            this.context = context;
            this.encryptionKey = encryptionKey;
        }

        /**
         * Called twice: first with inJustDecodeBounds set to read only the size, then to decode
         * the pixels.
         */
        protected abstract Bitmap decodeSourceBitmap(BitmapFactory.Options options);

        private static final int DEFAULT_MAX_PHOTO_DIMENSION = 1920;

        protected int getMaxSizeDimensionParameter() {
            return DEFAULT_MAX_PHOTO_DIMENSION;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {

            Bitmap originalBitmap = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // In the bounds-only pass BitmapFactory fills outWidth and outHeight without
                // allocating pixels.
                options.inJustDecodeBounds = true;
                decodeSourceBitmap(options);

                int maxDimension = Math.max(options.outWidth, options.outHeight);

                options.inJustDecodeBounds = false;
                if (maxDimension > getMaxSizeDimensionParameter()) {
                    // Integer division: a 4032x3024 photo with limit 1920 gives 4032/1920 = 2, so
                    // it decodes at about 2016x1512. BitmapFactory rounds inSampleSize down to a
                    // power of two, so 5760/1920 = 3 decodes as 2. Images at or under the limit
                    // keep the default of 1.
                    options.inSampleSize = maxDimension / getMaxSizeDimensionParameter();
                }

                originalBitmap = decodeSourceBitmap(options);

                // A null decode skips saving and is returned as a failure.
                if (originalBitmap != null) {
                    BitmapUtils.compressAndSaveBitmap(originalBitmap, Bitmap.CompressFormat.JPEG, destFile.getAbsolutePath(), encryptionKey);
                }
            } catch (FileNotFoundException e) {
                log.e(e, "Failed to copy bitmap");
                originalBitmap = null;
            } catch (IOException e) {
                log.e(e, "Failed to copy bitmap");
                originalBitmap = null;
            }

            return originalBitmap;
        }
    }

    /**
     * Reads the source from a file path and can delete that file once the copy succeeds.
     */
    static class CopyBitmapFromFileTask extends CopyBitmapTask {

        private final File sourceFile;
        private final boolean deleteSource;
        private final int maxSizeDimension;

        public CopyBitmapFromFileTask(Context context, File sourceFile, File destFile, String encryptionKey, boolean deleteSource, int maxSizeDimension) {
            super(context, destFile, encryptionKey);
            this.sourceFile = sourceFile;
            this.deleteSource = deleteSource;
            this.maxSizeDimension = maxSizeDimension;
        }

        @Override
        protected int getMaxSizeDimensionParameter() {
            // A non-positive limit falls back to the default of 1920.
            return maxSizeDimension > 0 ? maxSizeDimension : super.getMaxSizeDimensionParameter();
        }

        @Override
        protected Bitmap decodeSourceBitmap(BitmapFactory.Options options) {
            return BitmapUtils.bitmapFromFile(context, sourceFile, options);
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {

            Bitmap originalBitmap = super.doInBackground(voids);

            // The source is deleted only after a successful copy. A failed delete is logged, but
            // the copy still counts as a success.
            if (originalBitmap != null && deleteSource) {
                boolean deleted = FileUtils.deleteFile(sourceFile);
                if (!deleted) {
                    log.e("Failed to delete source file");
                }
            }

            return originalBitmap;
        }
    }

    /**
     * Reads the source through a content URI by way of BitmapUtils.bitmapWithUri and never deletes
     * it.
     */
    static class CopyBitmapFromGalleryTask extends CopyBitmapTask {

        private final Uri sourceFileUri;
        private final int maxSizeDimension;

        public CopyBitmapFromGalleryTask(Context context, Uri sourceFileUri, File destFile, String encryptionKey, int maxSizeDimension) {
            super(context, destFile, encryptionKey);
            this.sourceFileUri = sourceFileUri;
            this.maxSizeDimension = maxSizeDimension;
        }

        @Override
        protected int getMaxSizeDimensionParameter() {
            // A non-positive limit falls back to the default of 1920.
            return maxSizeDimension > 0 ? maxSizeDimension : super.getMaxSizeDimensionParameter();
        }

        @Override
        protected Bitmap decodeSourceBitmap(BitmapFactory.Options options) {
            return BitmapUtils.bitmapWithUri(context, sourceFileUri, options);
        }
    }
}
