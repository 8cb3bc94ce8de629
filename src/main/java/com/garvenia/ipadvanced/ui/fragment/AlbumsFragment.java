/*
 * Lists a user's albums, fetched by user id, and offers a form in the list header for creating a
 * new album. setupHeader builds that form, which is added above the albums once the list page is
 * parsed. toggle, called by Cancel and through HeaderToggle, expands or collapses it and tracks
 * the state in isHeaderVisible. Tapping an album opens AlbumFragment on its URL; creating one
 * posts the form, reads the new id from the response and opens AlbumFragment with a locally built
 * Album so it needs no fetch. The add menu is set only when the listed user is the signed-in one.
 */
package com.garvenia.ipadvanced.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.garvenia.ipadvanced.controller.parsers.AlbumsParser;
import com.garvenia.ipadvanced.controller.parsers.HeaderToggle;
import com.garvenia.ipadvanced.model.Album;
import com.garvenia.ipadvanced.model.Photo;
import com.garvenia.ipadvanced.ui.Utils;
import com.garvenia.ipadvanced.ui.activity.MainActivity;
import com.garvenia.ipadvanced.ui.adapter.AlbumsAdapder;
import com.lopei_soft.advancedip.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;

/**
 * Shows the list of albums of the selected user.
 */
public class AlbumsFragment extends BaseFragment implements HeaderToggle {

	private String userName;
	private ListView list;
	private View header;
	private String userId;
	private View view;
	/**
	 * Starts false, so the first toggle expands the header.
	 */
	private boolean isHeaderVisible = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		userName = getArguments().getString("USER_NAME");
		userId = getArguments().getString("USER_ID");

		activity.setPageTitle(R.string.albums);

		// If there are no items already, make request.
		if ((list != null) && (list.getAdapter() == null)) {

			setupHeader();

			activity.getHTML("http://www.interpals.net/albums.php?uid=" + userId, null, new MainActivity.OnHTMLRetrivedListener() {

				@Override
				public void onReceived(String html, String url) {

					final List<Album> albums = AlbumsParser.parseAlbums(html, activity);

					// The header goes in before the adapter, since older ListView versions reject
					// addHeaderView after setAdapter; it also takes position 0, hence position - 1
					// below.
					list.addHeaderView(header);
					list.setAdapter(new AlbumsAdapder(activity, albums));
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

							// Position 0 is the header, so it opens no album.
							if (position > 0) {

								AlbumFragment fragment = new AlbumFragment();
								Bundle arguments = new Bundle();
								arguments.putString("ALBUM_URL", albums.get(position - 1).url);
								arguments.putString("USER_ID", userId);
								fragment.setArguments(arguments);

								activity.replaceFragment(fragment);
								activity.setTitle(albums.get(position - 1).name);

							}
						}
					});

				}
			});
		}

		// If it's my album show add button.
		if (userName.equals(MainActivity.userName)) {

			activity.setRightMenuState(MainActivity.RightMenuState.ALBUM);
		}

	}

	/**
	 * Sets up header which is used to create new albums.
	 */
	private void setupHeader() {

		header = LayoutInflater.from(activity).inflate(R.layout.header_add_album, null);

		final EditText name = (EditText) header.findViewById(R.id.albumName);
		final EditText description = (EditText) header.findViewById(R.id.description);
		final EditText location = (EditText) header.findViewById(R.id.location);

		final Spinner visibleTo = (Spinner) header.findViewById(R.id.visibleto);
		final Spinner commentsby = (Spinner) header.findViewById(R.id.commentsBy);

		Button create = (Button) header.findViewById(R.id.create);
		Button cancel = (Button) header.findViewById(R.id.cancel);

		// Create the new album.
		create.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Create parameters to be sent with the create album request.
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("todo", "new"));
				params.add(new BasicNameValuePair("alb_title", name.getText().toString()));
				params.add(new BasicNameValuePair("alb_desc", description.getText().toString()));
				params.add(new BasicNameValuePair("alb_loc", location.getText().toString()));

				// Visibility and comment access levels from the spinners.
				params.add(new BasicNameValuePair("view_acl", visibleTo.getSelectedItemPosition() + ""));
				// view_acl is sent as the spinner position and comment_acl as the position plus
				// one, so the first comment choice sends 1.
				params.add(new BasicNameValuePair("comment_acl", (commentsby.getSelectedItemPosition() + 1) + ""));

				// Make the request.
				activity.getHTML("http://www.interpals.net/albums.php", params, new MainActivity.OnHTMLRetrivedListener() {
					@Override
					public void onReceived(String html, String url) {

						try {

							// The new album's id is read from the first element whose name is
							// "aid"; if there is none, get(0) throws and the catch shows the error
							// toast.
							String albumId = Jsoup.parse(html).getElementsByAttributeValue("name", "aid").get(0).attr("value");

							// Change the title and open the album, so the user can add photos.
							AlbumFragment fragment = new AlbumFragment();
							Bundle arguments = new Bundle();
							arguments.putString("ALBUM_URL", "http://www.interpals.net/album.php?aid=" + albumId);
							arguments.putString("USER_ID", userId);
							// Built from the form so AlbumFragment finds an album already set and
							// skips loading, and setAlbumId spares it from parsing the URL; the
							// owner name lets it show the add menu.
							Album album = new Album();
							album.description = description.getText().toString();
							album.name = name.getText().toString();
							album.photos = new ArrayList<Photo>();
							album.text = location.getText().toString();
							album.url = "http://www.interpals.net/album.php?aid=" + albumId;
							album.userName = userName;
							fragment.setArguments(arguments);
							fragment.setAlbum(album);
							fragment.setAlbumId(albumId);

							activity.replaceFragment(fragment);
							activity.setTitle(name.getText().toString());

						} catch (Exception e) {

							Toast.makeText(activity, R.string.error_loading_data, Toast.LENGTH_LONG).show();
						}

					}
				});

			}
		});

		// Cancel and hide header.
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				toggle();
			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Same reuse as AlbumFragment: a kept view is detached from its old parent and returned as
		// is.
		if (view != null) {

			try {

				if (view.getParent() != null) {

					removeFromParent(view);
				}

				return view;

			} catch (Exception e) {

			}

		}

		view = inflater.inflate(R.layout.fragment_albums, null);

		list = (ListView) view.findViewById(R.id.list);

		return view;
	}

	@Override
	public void toggle() {

		if (!isHeaderVisible) {

			Utils.expand(header.findViewById(R.id.headerRoot));

		} else {

			Utils.collapse(header.findViewById(R.id.headerRoot));
		}

		// Flipped after each call, so the calls alternate between expand and collapse.
		isHeaderVisible = !isHeaderVisible;
	}

}
