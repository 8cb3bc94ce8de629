/*
 * Displays one album's photos in a grid and lets its owner add photos to it. The album either
 * arrives ready through setAlbum, as after AlbumsFragment creates a new one, or is fetched from
 * the ALBUM_URL argument and parsed in loadAlbum. loadAlbum also sets the right menu so the owner
 * gets the add button. That button's toggle opens a gallery-or-camera menu, and the result comes
 * back through onActivityResult. There it is decoded to a bitmap, can be turned in showPopup, and
 * is then written to a JPEG and uploaded against albumId; a finished upload calls loadAlbum again
 * so the grid shows the new photo.
 */
package com.garvenia.ipadvanced.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garvenia.ipadvanced.controller.parsers.AlbumsParser;
import com.garvenia.ipadvanced.controller.parsers.HeaderToggle;
import com.garvenia.ipadvanced.model.Album;
import com.garvenia.ipadvanced.model.Photo;
import com.garvenia.ipadvanced.ui.activity.MainActivity;
import com.garvenia.ipadvanced.ui.adapter.AlbumAdapter;
import com.lopei_soft.advancedip.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Shows the list of photos in an album.
 */
public class AlbumFragment extends BaseFragment implements HeaderToggle {

	/**
	 * Parsed album shown in the grid; it is null until loadAlbum's response arrives unless
	 * setAlbum supplied it first, and onActivityCreated uses that null check to decide whether to
	 * fetch.
	 */
	private Album album;
	private GridView gridView;
	private String userId;
	/**
	 * Album id sent as the "aid" field of each upload; setAlbumId can fill it before
	 * onActivityCreated, which otherwise cuts it out of ALBUM_URL.
	 */
	private String albumId;
	/**
	 * Root view kept across view re-creation so returning to this fragment reuses the grid and its
	 * adapter instead of inflating again.
	 */
	View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// A kept view may still be attached to its earlier container, and a child that already has
		// a parent cannot be added again, so it is detached before being returned.
		if (view != null) {

			try {

				if (view.getParent() != null) {

					removeFromParent(view);
				}

				return view;

			} catch (Exception e) {

			}

		}

		view = inflater.inflate(R.layout.fragment_album, container, false);

		gridView = (GridView) view.findViewById(R.id.gridView);

		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		userId = getArguments().getString("USER_ID");
		String url = getArguments().getString("ALBUM_URL");

		// Takes the text after "aid=", stopping at "&uid=" when present: a URL ending
		// "aid=123&uid=45" gives "123", and one ending "aid=123" also gives "123".
		if (TextUtils.isEmpty(albumId)) {

			if (url.contains("&uid=")) {

				albumId = url.substring(url.indexOf("aid=") + 4, url.indexOf("&uid="));

			} else {

				albumId = url.substring(url.indexOf("aid=") + 4);
			}

		}

		// A preset album from setAlbum skips the network request, so only the menu state is set
		// here.
		if (album == null) {

			loadAlbum();

		} else {

			if (album.userName == null) {
				Toast.makeText(activity, getString(R.string.error_loading_data), Toast.LENGTH_LONG).show();
			} else {

				// An album owned by someone else hides the right menu; a matching or empty owner
				// name shows the ALBUM menu, whose add button leads to toggle.
				if (!MainActivity.userName.equals(album.userName) && !TextUtils.isEmpty(album.userName)) {

					activity.setRightMenuState(MainActivity.RightMenuState.NONE);
				} else {

					activity.setRightMenuState(MainActivity.RightMenuState.ALBUM);
				}

			}

		}

	}

	/**
	 * Set album id.
	 * 
	 * @param albumId
	 */
	public void setAlbumId(String albumId) {

		this.albumId = albumId;
	}

	/**
	 * Loads the album html.
	 */
	private void loadAlbum() {

		// The grid and title stay empty until the response reaches this callback.
		activity.getHTML(getArguments().getString("ALBUM_URL"), null, new MainActivity.OnHTMLRetrivedListener() {

			@Override
			public void onReceived(String html, String url) {

				album = AlbumsParser.parseAlbum(html, activity);
				gridView.setAdapter(new AlbumAdapter(activity, 0, album.photos));
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						showPhoto(position);
					}
				});

				if (!TextUtils.isEmpty(album.name)) {

					activity.setTitle(album.name);
				}

				// When a PHOTO_URL argument is given, the first photo whose full URL matches it
				// opens at once, so a link to one photo lands on that photo inside its album; no
				// match leaves just the grid.
				String photoUrl = getArguments().getString("PHOTO_URL");

				if (!TextUtils.isEmpty(photoUrl)) {

					for (int i = 0; i < album.photos.size(); i++) {

						Photo p = album.photos.get(i);

						if (p.getFullUrl().equals(photoUrl)) {

							showPhoto(i);

							break;
						}

					}

				}

				// A null owner name is treated as a failed parse and only a toast is shown, though
				// the grid is still filled from whatever photos were parsed.
				if (album.userName == null) {

					Toast.makeText(activity, getString(R.string.error_loading_data), Toast.LENGTH_LONG).show();
				} else {

					if (album.userName.equals(MainActivity.userName)) {

						activity.setRightMenuState(MainActivity.RightMenuState.ALBUM);
					}

					try {
						if (!TextUtils.isEmpty(album.userName) && !(MainActivity.userName.equals(album.userName))) {

							activity.setRightMenuState(MainActivity.RightMenuState.NONE);
						} else {

							activity.setRightMenuState(MainActivity.RightMenuState.ALBUM);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}

			// Show photo in pager.
			private void showPhoto(int position) {

				// The swipe pager gets the whole album and the tapped index, so it can page to
				// neighbouring photos from there.
				PhotoSwipeFragment fragment = new PhotoSwipeFragment();
				Bundle arguments = new Bundle();
				arguments.putString("USER_ID", userId);
				fragment.setArguments(arguments);
				fragment.setAlbum(album);
				fragment.setStartPosition(position);
				activity.replaceFragment(fragment);
			}

		});

	}

	/**
	 * Sets an album object explicitly.
	 * 
	 * @param album
	 */
	public void setAlbum(Album album) {

		this.album = album;
	}

	@Override
	public void toggle() {

		// Each choice in this popup dismisses it and starts an activity whose request code (1 for
		// gallery, 2 for camera) onActivityResult uses to tell the results apart.
		final PopupWindow menuPopup = new PopupWindow(activity);

		View view = LayoutInflater.from(activity).inflate(R.layout.popup_image_source, null);

		TextView select = (TextView) view.findViewById(R.id.select);
		TextView photo = (TextView) view.findViewById(R.id.photo);

		// Select image from gallery.
		select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				startActivityForResult(
						Intent.createChooser(photoPickerIntent, activity.getString(R.string.select_picture)), 1);
				menuPopup.dismiss();

			}
		});

		// Take picture from camera.
		photo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent pictureActionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				// The camera is told to write its image to this file, and the field keeps the URI
				// so onActivityResult can read it back; it is null when the directory cannot be
				// created.
				fileUri = getOutputMediaFileUri();
				pictureActionIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

				startActivityForResult(pictureActionIntent, 2);
				menuPopup.dismiss();

			}
		});

		menuPopup.setContentView(view);
		menuPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		menuPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		menuPopup.setFocusable(true);
		// Anchored under the add button found in the activity's layout.
		menuPopup.showAsDropDown(activity.findViewById(R.id.add));
	}

	private Bitmap bitmap;
	private Uri fileUri = null;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {

			// Cleared so a bitmap from an earlier pick is never shown again if this decode fails.
			bitmap = null;

			// These options, sampling at one eighth, are used only by the last camera fallback
			// below.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 8;

			if (requestCode == 1) {
				if (data != null) {
					Uri selectedImage = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					// The picked content URI is resolved to a file path through the DATA column so
					// the file can be decoded twice, once for bounds and once for pixels.
					Cursor cursor = activity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String filePath = cursor.getString(columnIndex);
					cursor.close();

					BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();

					/*
					 * Set 'inJustDecodeBounds' to true to prevent memory allocation.
					 */
					bitmapFactoryOptions.inJustDecodeBounds = true;

					// Only outWidth and outHeight are filled by this call; no bitmap is returned.
					BitmapFactory.decodeFile(filePath, bitmapFactoryOptions);

					// Target size of the decoded image.
					final int maxWidth = 1200;
					final int maxHeight = 1200;

					// Calculate inSampleSize.
					int inSampleSize = calculateInSampleSize(bitmapFactoryOptions, maxWidth, maxHeight);

					// Decode bitmap with inSampleSize.
					bitmapFactoryOptions.inSampleSize = inSampleSize;

					// With bounds known, this second decode reads pixels at the computed sample
					// size; a 4000 by 3000 photo gets size 2 and decodes to 2000 by 1500.
					bitmapFactoryOptions.inJustDecodeBounds = false;

					bitmap = BitmapFactory.decodeFile(filePath, bitmapFactoryOptions);

				}

			} else if (requestCode == 2) {

				// First choice is the file the camera was told to write.
				if (fileUri != null) {

					try {
						bitmap = android.provider.MediaStore.Images.Media.getBitmap(activity.getContentResolver(), fileUri);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// If that file gave no bitmap, the returned intent is tried: its "data" extra
				// holds a bitmap, and an intent with no extras is decoded from its data URI's path
				// at one eighth size.
				if (bitmap == null && data != null) {

					if (data.hasExtra("data")) {

						bitmap = (Bitmap) data.getExtras().get("data");

					} else if (data.getExtras() == null) {

						// Fall back to the path of the returned uri.
						bitmap = BitmapFactory.decodeFile(data.getData().getPath(), options);
					}
				}

			}

			// The rotate-and-confirm popup opens only when some source gave a bitmap; a cancelled
			// pick or failed decode shows nothing.
			if (bitmap != null)
				showPopup();

		}

	}

	/**
	 * Calculates the sample size, a power of 2, for decoding an image of the given bounds.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		// Images within both limits keep a sample size of 1.
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight || (halfWidth / inSampleSize) > reqWidth) {
				// For a 5000 by 5000 image and 1200 limits the halves are 2500: 2500/1 and 2500/2
				// exceed 1200, 2500/4 = 625 does not, so 4 is returned and the image decodes to
				// 1250 by 1250.
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Show the popup.
	 */
	private void showPopup() {

		// The empty BitmapDrawable background goes with setOutsideTouchable, since on older
		// Android a popup without a background does not react to outside touches.
		final PopupWindow popupWindow = new PopupWindow(activity.getLayoutInflater().inflate(R.layout.popup_photo_rotate, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);

		final ImageView imageView = (ImageView) popupWindow.getContentView().findViewById(R.id.imageView);

		View rotateLeft = popupWindow.getContentView().findViewById(R.id.rotateLeft);
		View rotateRight = popupWindow.getContentView().findViewById(R.id.rotateRight);
		View ok = popupWindow.getContentView().findViewById(R.id.ok);

		imageView.setImageBitmap(bitmap);

		rotateLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// rotateBitmap recycles the old bitmap, so the field and the view are switched to
				// the new one at once.
				bitmap = rotateBitmap(bitmap, -90);
				imageView.setImageBitmap(bitmap);

				// The already rotated image starts turned back by 90 degrees and spins to 0, so it
				// appears to turn from the old orientation over 300 ms.
				Animation animation = new RotateAnimation(90, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				animation.setDuration(300);
				imageView.startAnimation(animation);

			}
		});

		rotateRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				bitmap = rotateBitmap(bitmap, 90);
				imageView.setImageBitmap(bitmap);

				Animation animation = new RotateAnimation(-90, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				animation.setDuration(300);
				imageView.startAnimation(animation);

			}
		});

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The same file name in app-private storage is overwritten for each upload.
				File outFile = new File(activity.getFilesDir(), "tmp.jpg");

				FileOutputStream out = null;

				try {
					out = new FileOutputStream(outFile);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

					// The popup is dismissed only if writing the file and starting the upload
					// raise no exception; otherwise it stays open.
					uploadPhoto(outFile);

					popupWindow.dismiss();

				} catch (Exception e) {

					e.printStackTrace();

				} finally {
					try {

						if (out != null) {
							out.close();
						}

					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
		});

		popupWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);

		// The activity keeps one open popup; any earlier one is dismissed and replaced by this
		// one.
		if (activity.popup != null) {

			activity.popup.dismiss();
		}

		activity.popup = popupWindow;
	}

	/**
	 * Rotate the selected bitmap.
	 * 
	 * @param source
	 * @param angle
	 *            Angle to rotate matrix.
	 * @return
	 */
	public static Bitmap rotateBitmap(Bitmap source, float angle) {

		Matrix matrix = new Matrix();
		matrix.postRotate(angle);

		Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		// The source is recycled here, so callers must drop their reference to it and use the
		// returned bitmap.
		source.recycle();
		return rotatedBitmap;
	}

	/**
	 * Upload the selected picture.
	 * 
	 * @param file
	 * @throws UnsupportedEncodingException
	 */
	private void uploadPhoto(File file) throws UnsupportedEncodingException {

		// Multipart form sent like a browser upload, with one file slot named slot0 and the album
		// id in "aid", so albumId must be set by now.
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		entity.addPart("todo", new StringBody("upload"));
		entity.addPart("file_slots", new StringBody("1"));
		entity.addPart("MAX_FILE_SIZE", new StringBody("10485760"));
		entity.addPart("aid", new StringBody(albumId));

		FileBody fileBody = new FileBody(file);
		entity.addPart("slot0", fileBody);

		activity.uploadFile("http://uploads.interpals.net/albums.php", entity, new MainActivity.OnHTMLRetrivedListener() {

			@Override
			public void onReceived(String html, String url) {

				// Refetches and reparses the album after the upload response so the new photo
				// appears in the grid.
				loadAlbum();
			}
		});

	}

	/**
	 * Create a file Uri for saving an image
	 */
	private static Uri getOutputMediaFileUri() {
		File file = getOutputMediaFile();
		// A null here leaves the camera intent without an output location.
		return file == null ? null : Uri.fromFile(file);
	}

	/**
	 * Create a File for saving an image
	 */
	private static File getOutputMediaFile() {
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.

		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyCameraApp");
		// This location works best if you want the created images to be shared
		// between applications and persist after your app has been uninstalled.

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("MyCameraApp", "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// The name is IMG_ followed by the date and time to the second; the file itself is not
		// created here.
		return new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
	}

}
