/*
 * Lets the user pick a gallery image or video, take a photo, or record a video, then hands the
 * result to the onUploadPhoto hook. Videos are also uploaded to YouTube, and the result is
 * reported through onVideoUploaded. openChoisePhoto shows the choice dialog, each choice starts an
 * activity with its own request code, and onActivityResult turns the returned file into a preview
 * bitmap. Camera photos and video thumbnails are scaled to at most 1024 pixels per side and
 * written as JPEG to a cache file named by uploadFile. The fields uploadFile and videoPath carry
 * the current selection from one of these calls to the next.
 */
package com.dalrovel.russiac2c.tabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.dalrovel.russiac2c.R;
import com.dalrovel.russiac2c.utils.youtube.YoutubeUploadRequest;
import com.dalrovel.russiac2c.utils.youtube.YoutubeUploader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class PhotoFragment extends BaseFragment {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell the
     * three sources apart.
     */
    public static final int CAMERA_PHOTO = 1;
    public static final int GALLERY_PHOTO = 2;
    public static final int CAMERA_VIDEO = 3;

    /**
     * File URI the camera app writes the captured photo to; onActivityResult reads the bitmap back
     * from it.
     */
    Uri mImageUri;
    /**
     * Path of the image file to upload. When it is non-null, the choice dialog offers a fourth,
     * remove option.
     */
    String uploadFile;
    /**
     * File URI given to the video recorder; for CAMERA_VIDEO results it replaces the intent's data
     * URI.
     */
    Uri videoUri;

    /**
     * Path of the chosen video, reset to null whenever a photo is chosen or removed.
     */
    private String videoPath = null;

    /**
     * Title and description sent with the next YouTube upload; they stay empty unless set through
     * the two-argument openChoisePhoto.
     */
    private String videoTitle = "";
    private String videoDescription = "";

    /**
     * Stores the video metadata later read by uploadYoutube, then shows the same dialog as the
     * no-argument form.
     */
    public void openChoisePhoto(String videoTitle, String videoDescription) {

        this.videoTitle = videoTitle;
        this.videoDescription = videoDescription;

        openChoisePhoto();
    }

    public void openChoisePhoto() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                getActivity());
        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle(R.string.choise_photo_title);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.select_dialog_singlechoice);
        // Item order must match the switch below: 0 gallery, 1 photo, 2 video, and 3 remove, which
        // is added only when a file is already chosen.
        arrayAdapter.add(getResources().getString(R.string.choise_photo_galery));
        arrayAdapter.add(getResources().getString(R.string.choise_photo));
        arrayAdapter.add(getResources().getString(R.string.choise_video));
        if (uploadFile != null)
            arrayAdapter.add(getResources().getString(R.string.choise_photo_remove));
        builderSingle.setNegativeButton(R.string.choise_photo_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builderSingle.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                clickChoiseGallery();
                                break;
                            case 1:
                                clickChoisePhoto();
                                break;
                            case 2:
                                clickChoiseVideo();
                                break;
                            case 3:
                                removePhoto();
                                break;
                        }
                    }
                });
        builderSingle.show();
    }
    private void clickChoisePhoto() {
        Intent capture = new Intent(
                android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture target is a file named temp in the external cache. uploadFile is reset to
        // null after the path is built and is set again only when the capture returns RESULT_OK.
        uploadFile = getActivity().getExternalCacheDir() + "/temp";
        File photo = new File(uploadFile);
        mImageUri = Uri.fromFile(photo);
        uploadFile = null;
        capture.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(capture, CAMERA_PHOTO);
    }

    private void clickChoiseVideo() {
        // The recording goes to video.mp4 at the root of external storage, and the same URI is
        // read back in onActivityResult.
        File filePath = new File(Environment.getExternalStorageDirectory(),"video.mp4");
        videoUri = Uri.fromFile(filePath)  ;
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
        startActivityForResult(intent, CAMERA_VIDEO);
    }

    private void clickChoiseGallery() {
        Intent myIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.getMediaScannerUri());
        // One type string covers both images and videos, so the picker may return either;
        // onActivityResult tells them apart by MIME type.
        myIntent.setType("image/* video/*");
        startActivityForResult(myIntent, GALLERY_PHOTO);

    }

    /**
     * Clears both selections and calls onUploadPhoto with nulls, so the hook learns that nothing
     * is attached.
     */
    public void removePhoto() {
        uploadFile = null;
        videoPath = null;
        onUploadPhoto(null, null, null);

    }

    protected void onCancel() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored entirely, including the call to super. Every
        // accepted result first points uploadFile at temp.jpg in the external cache, the file
        // convertUploadBitmap writes to.
        if (resultCode == Activity.RESULT_OK) {
            uploadFile = getActivity().getExternalCacheDir() + "/temp.jpg";
            switch (requestCode) {
                case CAMERA_PHOTO:
                    getActivity().getContentResolver().notifyChange(mImageUri, null);
                    ContentResolver cr = getActivity().getContentResolver();
                    Bitmap bitmap;
                    try {
                        bitmap = android.provider.MediaStore.Images.Media
                                .getBitmap(cr, mImageUri);

                        // Scales the photo and writes it as JPEG to uploadFile, so the hook gets
                        // both a preview and a file path.
                        bitmap = convertUploadBitmap(bitmap);
                        // A photo replaces a video chosen before it.
                        videoPath = null;

                        onUploadPhoto(bitmap, uploadFile, videoPath);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Failed to load",
                                Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    break;
                case CAMERA_VIDEO:
                case GALLERY_PHOTO:
                    // A gallery or video result without intent data returns early, without calling
                    // super.
                    if (data != null) {

                        Uri selectedImage = data.getData();
                        if (requestCode == CAMERA_VIDEO) {
                            selectedImage = videoUri;
                        }
                        // The encoded URI path and the default type are fallbacks, used only if
                        // the MediaStore query below throws; a successful query replaces both. For
                        // a recorded video the fallback type is video, so a failed query still
                        // takes the video branch.
                        String file = selectedImage.getEncodedPath();
                        String typeFile = "image";

                        if (requestCode == CAMERA_VIDEO) {
                            typeFile = "video";
                        }
                        Cursor cursor = null;
                        try {
                            String[] filePathColumn = { MediaStore.Images.Media.DATA,
                                    MediaStore.Images.Media.MIME_TYPE };

                            cursor = getActivity().getContentResolver().query(
                                    selectedImage, filePathColumn, null, null, null);
                            cursor.moveToFirst();
                            int columnIndex = cursor
                                    .getColumnIndex(filePathColumn[0]);
                            file = cursor.getString(columnIndex);
                            columnIndex = cursor.getColumnIndex(filePathColumn[1]);
                            typeFile = cursor.getString(columnIndex);

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (cursor != null) cursor.close();
                        }
                        // Decoding with inJustDecodeBounds reads only the width and height into
                        // bounds, without allocating pixels.
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;

                        BitmapFactory.decodeFile(file, bounds);

                        Bitmap b;
                        // A MIME type containing video takes this branch. A mini thumbnail is
                        // made, scaled and written to uploadFile, videoPath keeps the source file,
                        // and the YouTube upload starts with the selected URI.
                        if (typeFile.contains("video")) {
                            b = ThumbnailUtils.createVideoThumbnail(file,
                                    MediaStore.Video.Thumbnails.MINI_KIND);


                            b = convertUploadBitmap(b);
                            videoPath = file;
                            uploadYoutube(selectedImage);

                        } else {
                            // An image is uploaded from its own file, so uploadFile switches from
                            // the cache path to the picked path.
                            uploadFile = file;
                            videoPath = null;
                            BitmapFactory.Options o = new BitmapFactory.Options();
                            // If either side is over 1500 pixels, the image decodes at half size.
                            // A 3000 by 2000 image gives a 1500 by 1000 bitmap, while 1500 by 1000
                            // stays full size.
                            if (bounds.outWidth > 1500
                                    || bounds.outHeight > 1500) {
                                o.inSampleSize = 2;
                            }
                            b = BitmapFactory.decodeFile(file, o);
                        }
                        // For a video, b is the thumbnail and uploadFile the cache JPEG; for an
                        // image, uploadFile is the picked file and videoPath is null.
                        onUploadPhoto(b, uploadFile, videoPath);

                        break;
                    }
                    return;

            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void uploadYoutube(final Uri data) {
        // Progress reaches the dialog through publishProgress in the uploader callback, which
        // AsyncTask delivers to onProgressUpdate on the main thread.
        new AsyncTask<Void, Integer, String>() {
            private ProgressDialog dialog;


            @Override
            protected void onPreExecute() {
                dialog = new ProgressDialog(getActivity());
                dialog.setMessage("Uploading...");
                dialog.setIndeterminate(false);
                dialog.setProgressStyle(
                        ProgressDialog.STYLE_HORIZONTAL);
                dialog.setProgress(0);
                // The user cannot dismiss the dialog, so it stays until onPostExecute.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }

            @Override
            protected String doInBackground(Void... arg0) {
                YoutubeUploadRequest request = new YoutubeUploadRequest();
                request.setUri(data);
                request.setTitle(videoTitle);
                request.setDescription(videoDescription);
                String videoId = YoutubeUploader.upload(request, new YoutubeUploader.ProgressListner() {
                    @Override
                    public void onUploadProgressUpdate(int progress) {
                        publishProgress(progress);
                    }
                }, getActivity());

                return videoId;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                if (dialog != null) dialog.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (dialog != null) dialog.dismiss();
                // A non-null result is a video id, from which a thumbnail image address is built;
                // a null result shows an error toast instead.
                String s = null;
                if (result != null)
                    s = "http://i1.ytimg.com/vi/" + result + "/hqdefault.jpg";

                if (result == null)
                    Toast.makeText(getActivity(), R.string.video_upload_error, Toast.LENGTH_LONG).show();

                // The hook is called on success and failure alike, with both arguments null on
                // failure.
                onVideoUploaded(result, s);
            }
        }.execute();
    }

    /**
     * Empty hook receiving the preview bitmap, the image file path and the video path; all three
     * are null after removePhoto.
     */
    protected void onUploadPhoto(Bitmap b, String path, String videoPath) {

    }

    /**
     * Empty hook receiving the uploaded video id and its thumbnail address, or nulls when the
     * upload failed.
     */
    protected void onVideoUploaded(String videoId, String imgPath) {

    }

    /**
     * Scales b down so its larger side fits 1024 pixels, writes it as JPEG quality 90 to
     * uploadFile, and returns the scaled bitmap. For example, 2048 by 1536 gives factors 2 and
     * 1.5; the larger, 2, is used, so the result is 1024 by 768. An 800 by 600 image gives 0.78,
     * which is raised to 1, so its size is kept. On any exception it shows a toast and returns
     * whichever bitmap it had reached.
     */
    private Bitmap convertUploadBitmap(Bitmap b) {
        try {
            float densityX = (float) b.getWidth() / 1024;
            float densityY = (float) b.getHeight() / 1024;
            float density = Math.max(densityX, densityY);

            if (density < 1)
                density = 1;
            b = Bitmap.createScaledBitmap(b, (int) (b.getWidth() / density),
                    (int) (b.getHeight() / density), true);


            OutputStream os = new FileOutputStream(uploadFile);
            b.compress(Bitmap.CompressFormat.JPEG, 90, os);


            os.close();
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Failed to load", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        return b;
    }



}
