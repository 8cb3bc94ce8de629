/*
 * Drives the album screens end to end against the test site: the own and another member's album
 * lists, the new-album form, a photo grid, camera uploads, the photo pager with its comments, and
 * a photo the site refuses. Helpers find the fragment on top of the container and its views,
 * shifting positions past header rows: the form in the album list and the photo header in a
 * comment list. Each test reads or changes site.state to check what the app sent or to set up what
 * it will get back, and waits with waitFor or settle for background loads.
 */
package com.garvenia.ipadvanced.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.garvenia.ipadvanced.SiteTest;
import com.garvenia.ipadvanced.model.Album;
import com.garvenia.ipadvanced.model.Comment;
import com.garvenia.ipadvanced.model.Photo;
import com.garvenia.ipadvanced.ui.fragment.AlbumFragment;
import com.garvenia.ipadvanced.ui.fragment.AlbumsFragment;
import com.garvenia.ipadvanced.ui.fragment.FullScreenPhotoFragment;
import com.garvenia.ipadvanced.ui.fragment.PhotoFragment;
import com.garvenia.ipadvanced.ui.fragment.PhotoSwipeFragment;
import com.garvenia.ipadvanced.ui.fragment.ProfileFragment;
import com.lopei_soft.advancedip.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import standin.State;

public class AlbumsTest extends SiteTest {

	/**
	 * Unlike shownFragment this does not run pending transactions, so callers poll it inside
	 * waitFor or call idle first.
	 */
	private Fragment top() {
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/**
	 * Moves the main looper clock 300 ms ahead, so delayed work such as view animations has run
	 * before the next assertion.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	private ListView albumList() {
		return (ListView) top().getView().findViewById(R.id.list);
	}

	private GridView grid() {
		return (GridView) top().getView().findViewById(R.id.gridView);
	}

	/** the own albums, from the left menu */
	private ListView ownAlbums() {
		signIn();
		main.getMenu().getMenu().findViewById(R.id.photos).performClick();
		// The fragment is in place before its albums load, so both its type and its adapter are
		// waited for.
		waitFor(() -> top() instanceof AlbumsFragment && albumList().getAdapter() != null);
		return albumList();
	}

	/** taps the album row (row 0 is the new-album form) and waits for its grid */
	private GridView openAlbum(ListView albums, int row) {
		// Adapter position row + 1 skips the form row at position 0.
		albums.performItemClick(null, row + 1, 0);
		waitFor(() -> top() instanceof AlbumFragment && grid() != null && grid().getAdapter() != null);
		return grid();
	}

	/** opens an album as a profile photo tap does: the album at that photo */
	private void openAtPhoto(int aid, int pid, String uid) {
		AlbumFragment fragment = new AlbumFragment();
		fragment.setAlbumId("" + aid);
		Bundle arguments = new Bundle();
		arguments.putString("ALBUM_URL", "https://www.interpals.net/album.php?aid=" + aid);
		arguments.putString("USER_ID", uid);
		// The photo URL starts as the 50x50 thumbnail address and is turned into its full-size
		// form, the way a profile thumbnail would give it.
		arguments.putString("PHOTO_URL", new Photo(site.photoUrl(pid, "50x50")).getFullUrl());
		fragment.setArguments(arguments);
		main.replaceFragment(fragment);
		// The album fragment ends up as a PhotoSwipeFragment, so the wait is on that type and on a
		// loaded comment list.
		waitFor(() -> top() instanceof PhotoSwipeFragment && comments() != null);
	}

	private ViewPager pager() {
		return (ViewPager) top().getView().findViewById(R.id.pager);
	}

	/** the comment list of the photo page shown, once loaded (row 0 is the photo header) */
	private ListView comments() {
		ViewPager pager = pager();
		PhotoFragment page = (PhotoFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		ListView list = page.getView() == null ? null : (ListView) page.getView().findViewById(R.id.searchListView);
		// Returns null until the page view exists and its list has an adapter, so waitFor
		// conditions can poll this directly.
		return list == null || list.getAdapter() == null ? null : list;
	}

	private String description() {
		// Position 0 of the comment list is the photo header, which carries the description.
		return text(comments().getAdapter().getView(0, null, comments()), R.id.description);
	}

	private Comment comment(int i) {
		// Comment i sits at list position i + 1, after the header.
		return (Comment) comments().getItemAtPosition(i + 1);
	}

	private PopupWindow tapComment(int i) {
		comments().performItemClick(null, i + 1, 0);
		// The item click shows the comment menu, which the activity keeps in its popup field.
		return main.popup;
	}

	private String title() {
		return text(main.getWindow().getDecorView(), R.id.title);
	}

	private View add() {
		return main.findViewById(R.id.add);
	}

	@Test
	public void albumsListRowsAndOpenAnAlbum() {
		ListView albums = ownAlbums();
		assertEquals(main.getString(R.string.albums), title());
		assertEquals(View.VISIBLE, add().getVisibility());
		// Adapter position 2 is the second album, since position 0 is the form.
		View row = albums.getAdapter().getView(2, null, albums);
		assertEquals("Summer in Provence", text(row, R.id.name));
		assertEquals("3 photos\nEveryone\n2 new comments", text(row, R.id.text));
		assertEquals("Lavender fields and old towns", text(row, R.id.description));
		// Two thumbnails show in the photo strip although the album holds 3 photos, as its grid
		// shows below.
		assertEquals(2, ((LinearLayout) row.findViewById(R.id.photos)).getChildCount());
		ImageView thumb = (ImageView) row.findViewById(R.id.thumb);
		// settle also advances the clock, so the image loader's delayed delivery reaches the
		// thumbnail.
		settle(() -> thumb.getDrawable() != null);
		Album bare = (Album) albums.getAdapter().getItem(1);
		bare.photos.clear(); // a row without any image (the site shows a blank one for an empty album)
		bare.text = "|2 photos|"; // and bare separators at its ends
		// Rebinding the row that showed the other album checks that its old thumbnail is cleared
		// and the bare separators are dropped.
		albums.getAdapter().getView(1, row, albums); // the row recycled for it
		assertEquals("Profile photos", text(row, R.id.name));
		assertNull(thumb.getDrawable());
		assertEquals("2 photos", text(row, R.id.text).trim());

		// Row 1 taps position 2, the album checked above, so its grid has 3 photos.
		GridView grid = openAlbum(albums, 1);
		assertEquals("Summer in Provence", title());
		assertEquals(3, grid.getAdapter().getCount());

		// Another member's list opened through arguments: its 2 rows are a header row and one
		// album, and the add button is hidden.
		AlbumsFragment bobs = new AlbumsFragment();
		Bundle arguments = new Bundle();
		arguments.putString("USER_NAME", "bob");
		arguments.putString("USER_ID", "1000022");
		bobs.setArguments(arguments);
		main.replaceFragment(bobs);
		waitFor(() -> top() == bobs && albumList().getAdapter() != null);
		assertEquals(2, albumList().getCount());
		assertEquals("Lyon", text(albumList().getAdapter().getView(1, null, albumList()), R.id.name));
		assertEquals(View.GONE, add().getVisibility());
		assertEquals(2, openAlbum(albumList(), 0).getAdapter().getCount());
	}

	@Test
	public void createAnAlbumOpensIt() {
		ownAlbums();
		// The form lives in the header row's view, built once here and checked after each toggle.
		View form = albumList().getAdapter().getView(0, null, albumList()).findViewById(R.id.headerRoot);
		add().performClick();
		// idle lets the show and hide animations end before visibility is read.
		idle();
		assertEquals(View.VISIBLE, form.getVisibility());
		form.findViewById(R.id.cancel).performClick();
		idle();
		assertEquals(View.GONE, form.getVisibility());

		add().performClick();
		idle();
		((EditText) form.findViewById(R.id.albumName)).setText("Winter");
		((EditText) form.findViewById(R.id.description)).setText("Snow in the Alps");
		((Spinner) form.findViewById(R.id.visibleto)).setSelection(1);
		form.findViewById(R.id.create).performClick();
		waitFor(() -> top() instanceof AlbumFragment);
		idle();
		// The new album is looked up in site.state by name, so the assertions check what the app
		// posted.
		State.Album made = State.first(site.state.albums, a -> a.name.equals("Winter"));
		assertEquals("anna", made.owner);
		assertEquals("Snow in the Alps", made.description);
		assertEquals(1, made.viewAcl);
		assertEquals(1, made.commentAcl);
		assertEquals("Winter", title());
		// No toast means the creation went through without an error message.
		assertNull(lastToast());
		assertEquals(View.VISIBLE, add().getVisibility());
	}

	@Test
	public void albumGridCountsAndOpenAtAPhoto() {
		GridView grid = openAlbum(ownAlbums(), 1);
		assertEquals(View.VISIBLE, add().getVisibility());
		// Each cell shows its photo's comment count, and an empty text when the photo has none.
		assertEquals("2 comments", text(grid.getAdapter().getView(0, null, grid), R.id.newComments));
		assertEquals("1 comments", text(grid.getAdapter().getView(1, null, grid), R.id.newComments));
		assertEquals("", text(grid.getAdapter().getView(2, null, grid), R.id.newComments));

		openAtPhoto(83, 112, "1000022");
		// Photo 112 is the second photo of album 83, so the pager opens at page 1 rather than 0.
		assertEquals(1, pager().getCurrentItem());
		assertEquals("Fourvière", description());
		// The add button is hidden on another member's album.
		assertEquals(View.GONE, add().getVisibility());
	}

	@Test
	public void uploadAPhotoFromTheCamera() throws Exception {
		GridView grid = openAlbum(ownAlbums(), 1);
		add().performClick();
		// The add button opens a popup whose photo entry starts the camera for a result.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.photo).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		// the camera took a 40x30 picture where the app asked (Robolectric's MediaStore reads the size hint)
		ShadowBitmapFactory.provideWidthAndHeightHints((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 40, 30);
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent());

		ImageView preview = (ImageView) main.popup.getContentView().findViewById(R.id.imageView);
		// Rotating left turns the 40x30 preview on its side, so its width becomes 30.
		assertEquals(40, preview.getDrawable().getIntrinsicWidth());
		main.popup.getContentView().findViewById(R.id.rotateLeft).performClick();
		assertEquals(30, preview.getDrawable().getIntrinsicWidth());
		main.popup.getContentView().findViewById(R.id.ok).performClick();
		// The grid reloads after the upload, and album 82 on the site now holds 4 photos.
		waitFor(() -> grid().getAdapter().getCount() == 4);
		assertEquals(4, site.state.photosIn(82).size());
		assertFalse(main.popup.isShowing());

		// the picture folder cannot be made (its name links to storage that is gone): the camera
		// hands its picture back in the result
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyCameraApp");
		folder.delete(); // left empty by the first picture
		Files.createSymbolicLink(folder.toPath(), Paths.get("/nonexistent/storage"));
		add().performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.photo).performClick();
		started = shadowOf(main).getNextStartedActivityForResult();
		// With no folder to write to, the intent carries no output URI.
		assertNull(started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888)));
		// The preview now comes from the 20x10 bitmap in the result's data extra, so it is 20
		// wide.
		assertEquals(20, ((ImageView) main.popup.getContentView().findViewById(R.id.imageView)).getDrawable().getIntrinsicWidth());
		main.popup.getContentView().findViewById(R.id.ok).performClick();
		waitFor(() -> grid().getAdapter().getCount() == 5);
	}

	/** waits until the view shows the full-size photo the stand-in serves (green) */
	private void loaded(ImageView image) {
		settle(() -> image.getDrawable() != null);
		// Reads one pixel of the decoded bitmap, which must have the colour of the full-size image
		// the site serves.
		assertEquals(Color.rgb(60, 150, 80), ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(8, 8));
	}

	@Test
	public void photoPagesSwipeAndOpenFullScreen() {
		// Grid position 1 opens the album's second photo in the pager.
		openAlbum(ownAlbums(), 1).performItemClick(null, 1, 0);
		waitFor(() -> top() instanceof PhotoSwipeFragment && comments() != null);
		assertEquals("Old town of Gordes", description());
		loaded((ImageView) comments().getAdapter().getView(0, null, comments()).findViewById(R.id.imageView));
		assertEquals("Beautiful village.", comment(0).message);
		assertEquals("erik", comment(0).userName);
		pager().setCurrentItem(2);
		waitFor(() -> comments() != null);
		assertEquals("Sunset", description());
		// A count of 1 is the header alone, so this photo has no comments.
		assertEquals(1, comments().getCount());
		controller.pause().stop().restart().start().resume(); // away from the app and back
		int[] at = new int[2];
		pager().getLocationOnScreen(at);
		// The touch lands at the pager's centre on screen, so after the restart the sliding menu
		// sees a left drag over the pager.
		float x = at[0] + pager().getWidth() / 2f, y = at[1] + pager().getHeight() / 2f;
		main.getSlidingMenu().onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		assertFalse(main.getSlidingMenu().onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x - 200, y, 0))); // the swipe is the pager's

		// Tapping the photo header opens the full-size photo, and back must return to the page
		// that was shown, page 2.
		comments().getAdapter().getView(0, null, comments()).performClick();
		idle();
		assertTrue(top() instanceof FullScreenPhotoFragment);
		loaded((ImageView) top().getView().findViewById(R.id.imageView));
		main.onBackPressed();
		idle();
		assertEquals(2, pager().getCurrentItem());
	}

	@Test
	public void aPhotoTheSiteRefusesToastsAndGoesBack() {
		GridView grid = openAlbum(ownAlbums(), 1);
		// Photo 102, the first in the grid, is removed from the site after the grid has loaded, so
		// opening it gets a refusal.
		site.state.photos.removeIf(p -> p.id == 102);
		grid.performItemClick(null, 0, 0);
		waitFor(() -> "This photo is not available.".equals(lastToast()));
		idle();
		assertTrue(top() instanceof AlbumFragment);
		// The grid keeps the 3 photos it loaded before the removal.
		assertEquals(3, grid().getAdapter().getCount());
	}

	@Test
	public void commentsPostDeleteCopyAndProfile() {
		openAlbum(ownAlbums(), 1).performItemClick(null, 0, 0);
		waitFor(() -> top() instanceof PhotoSwipeFragment && comments() != null);
		PhotoFragment page = (PhotoFragment) pager().getAdapter().instantiateItem(pager(), 0);
		((EditText) page.getView().findViewById(R.id.commentText)).setText("Merci!");
		page.getView().findViewById(R.id.sendButton).performClick();
		// The photo had 2 comments plus the header, and the new one is added last, at comment
		// index 2.
		waitFor(() -> comments().getCount() == 4);
		assertEquals("Merci!", comment(2).message);
		assertEquals("anna", comment(2).userName);
		assertEquals(3, site.state.commentsOnPhoto(102).size());

		PopupWindow menu = tapComment(0);
		assertEquals(View.VISIBLE, menu.getContentView().findViewById(R.id.deleteLayout).getVisibility());
		// On an own photo the delete entry shows; deleting the first comment, 121, removes it from
		// the site and moves the next comment to index 0.
		menu.getContentView().findViewById(R.id.delete).performClick();
		waitFor(() -> comments().getCount() == 3);
		assertEquals("I want to go there too.", comment(0).message);
		assertNull(State.first(site.state.photoComments, c -> c.id == 121));

		tapComment(0).getContentView().findViewById(R.id.copy).performClick();
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copy puts the comment's message text on the clipboard.
		assertEquals("I want to go there too.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		tapComment(0).getContentView().findViewById(R.id.view_profile).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The profile opens for the comment's author.
		assertTrue(top() instanceof ProfileFragment);
		assertEquals("carol", top().getArguments().getString("USER_NAME"));
	}

	@Test
	public void onAnotherMembersPhotoOnlyOwnCommentsDeleteAndNoFormHidesTheBox() {
		signIn();
		// Comment access level 3 on album 84 leaves the photo page without a comment form, so the
		// comment box is hidden.
		site.state.album(84).commentAcl = 3;
		openAtPhoto(84, 113, "1000033");
		assertEquals(View.GONE, top().getView().findViewById(R.id.commentLayout).getVisibility());
		assertEquals("anna", comment(0).userName);
		// On another member's photo the delete entry shows for anna's own comment but not for
		// carol's.
		assertEquals(View.VISIBLE, tapComment(0).getContentView().findViewById(R.id.deleteLayout).getVisibility());
		assertEquals("carol", comment(1).userName);
		assertEquals(View.GONE, tapComment(1).getContentView().findViewById(R.id.deleteLayout).getVisibility());
	}
}
