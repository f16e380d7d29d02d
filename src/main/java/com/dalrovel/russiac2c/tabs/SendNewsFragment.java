/*
 * A form for a news post with a title, text, one language and at most one photo or video, chosen
 * through PhotoFragment's picker. Sending checks both fields, posts to the service off the UI
 * thread and, on success, passes the returned News into a Facebook chain. In that chain, the host
 * LoginActivity checks the session, a new thread loads groups and picks the one whose userId
 * matches the current user, a me/accounts request finds that group's page token, and a feed POST
 * publishes the post. PostUploadListener records the Facebook id against the post, clears the
 * form, notifies OnSendNews and goes back. Every failure goes through error, which hides the
 * loading dialog on the UI thread.
 */
package com.dalrovel.russiac2c.tabs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.dalrovel.russiac2c.R;
import com.dalrovel.russiac2c.model.Group;
import com.dalrovel.russiac2c.utils.AppHelper;
import com.dalrovel.russiac2c.utils.BaseRequestListener;
import com.dalrovel.russiac2c.utils.KeyboardMgr;
import com.dalrovel.russiac2c.utils.Prefs;
import com.dalrovel.russiac2c.utils.ServiceProvider;
import com.dalrovel.russiac2c.utils.response.News;
import com.dalrovel.russiac2c.utils.response.SendNewsResponse;
import com.dalrovel.russiac2c.view.LangOneView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendNewsFragment extends PhotoFragment implements View.OnClickListener {

	private View root;
	private EditText txtMessage;
	private EditText txtTitle;
	/**
	 * Copied from the fields at send time; the background task and the Facebook text use these
	 * copies.
	 */
	private String message;
	private String title;
	private LangOneView langView;
	private View btnAddPhoto;
	private ImageView imageView;
	/**
	 * uploadFile, uploadVideo and videoImage describe the attachment. A photo with no video path
	 * clears the two video fields, and an uploaded video clears uploadFile.
	 */
	private String uploadFile = null;
	private String uploadVideo = null;
	private String videoImage = null;
	private View photoView;
	private OnSendNews onSendNews;
	/**
	 * The service's record of the sent post; its image becomes the Facebook link and its post_id
	 * is tied to the Facebook id.
	 */
	private News news;
	/**
	 * Written on the groups thread and read in the accounts callback; an empty string means no
	 * group matched the user.
	 */
	String facebookGroupId = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.send_post, null);

		txtMessage = (EditText) root.findViewById(R.id.message);
		txtTitle = (EditText) root.findViewById(R.id.title);
		txtTitle.setVisibility(View.VISIBLE);
		txtTitle.requestFocus();

		btnAddPhoto = root.findViewById(R.id.add_photo);
		photoView = root.findViewById(R.id.photo);
		imageView = (ImageView) root.findViewById(R.id.image);

		btnAddPhoto.setOnClickListener(this);
		btnAddPhoto.setVisibility(View.VISIBLE);
		root.findViewById(R.id.close).setOnClickListener(this);
		photoView.setOnClickListener(this);

		langView = (LangOneView) root.findViewById(R.id.langView);
		langView.setVisibility(View.VISIBLE);

		showBack();
		// Needed for the send action in the menu to appear.
		setHasOptionsMenu(true);
		setTitle(R.string.title_news);
		return root;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.send, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.action_send) {
			sendMessage();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onUploadPhoto(Bitmap b, String path, String videoPath) {
		uploadFile = path;
		// A cleared selection or a photo drops the video chosen before.
		if (videoPath == null) {
			uploadVideo = null;
			videoImage = null;
		}
		if (b != null) {
			txtMessage.postDelayed(new Runnable() {

				@Override
				public void run() {
					KeyboardMgr.showKeyboard(txtMessage);
				}
			}, 100);

			// center-crop the picture to a square thumbnail
			int minSize = Math.min(b.getWidth(), b.getHeight());
			// Worked example: an 800x600 bitmap gives minSize 600, x offset (800-600)/2 = 100 and
			// y offset 0, so the middle 600x600 square is kept.
			Bitmap smallBmp = Bitmap.createBitmap(b, (b.getWidth() - minSize) / 2, (b.getHeight() - minSize) / 2,
					minSize, minSize, new Matrix(), true);
			imageView.setImageBitmap(smallBmp);
			photoView.setVisibility(View.VISIBLE);
			photoView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.photo_show));
			btnAddPhoto.setVisibility(View.GONE);

		} else if (photoView.getVisibility() != View.GONE) {
			photoView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.photo_hide));
			photoView.setVisibility(View.GONE);
			btnAddPhoto.setVisibility(View.VISIBLE);
			
		}
	}
	
	@Override
	protected void onVideoUploaded(String videoId, String videoImageUrl) {
		super.onVideoUploaded(videoId, videoImageUrl);
		uploadVideo = videoId;
		videoImage = videoImageUrl;
		uploadFile = null;
		// A null id means no video, so the preview and photo are removed as well.
		if (videoId == null) {
			removePhoto();
		}
	}
	
	@Override
	protected void onCancel() {
		KeyboardMgr.showKeyboard(txtMessage);
		super.onCancel();
	}
	
	@Override
	public void onResume() {
		KeyboardMgr.showKeyboard(txtMessage);
		super.onResume();
	}

	@Override
	public void onPause() {
		KeyboardMgr.hideKeyboard(txtMessage);
		super.onPause();
	}

	private void sendMessage() {
		title = txtTitle.getText().toString();
		message = txtMessage.getText().toString();

		// Both fields must be non-empty; a title of only spaces still passes.
		if (message.equals("") || title.equals("")) {
			Toast.makeText(getActivity(), R.string.send_post_empty,
					Toast.LENGTH_LONG).show();
			return;
		}

		AppHelper.showLoadingDialog(getActivity());

		new AsyncTask<Void, Void, SendNewsResponse>() {

			@Override
			protected SendNewsResponse doInBackground(Void... params) {
				return ServiceProvider.getInstance().sendNews(
						langView.getLang(), title, message, uploadFile, uploadVideo, videoImage);
			}

			@Override
			protected void onPostExecute(SendNewsResponse response) {
				super.onPostExecute(response);
				// A null response is reported as a connection error.
				if (response == null) {
					showToast(R.string.toast_err_inet);
					AppHelper.hideLoadingDialog();
				} else {
					if (response.error != null) {
						Toast.makeText(getActivity(), response.error.message,
								Toast.LENGTH_SHORT).show();
						AppHelper.hideLoadingDialog();
					} else {
						news = response.response;
						sendToFacebook();
					}
				}
			}
		}.execute();
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.add_photo:
			// An empty title is replaced with a fixed default before it and the message text go to
			// the picker.
			String title = txtTitle.getText().toString();
			if (title.equals("")) {
				title = "Coast2Coast video";
			}
			openChoisePhoto(title, txtMessage.getText().toString());
			KeyboardMgr.hideKeyboard(txtMessage);
			break;
		// Tapping either the preview or its close button removes the attachment.
		case R.id.photo:
		case R.id.close:
			removePhoto();
			break;

		default:
			break;
		}
	}
	
	private void sendToFacebook() {
		((LoginActivity) getActivity()).checkFacebookSession(
				new Session.StatusCallback() {
					
					@Override
					public void call(final Session session, SessionState state, Exception exception) {
						if (exception != null) {
							error(exception);
						}
						else if (session != null && session.isOpened()) {
							
							// getGroups is a service call, so it runs on a new thread rather than
							// in the session callback.
							Thread t = new Thread(new Runnable() {
								
								@Override
								public void run() {
									List<Group> groups =  ServiceProvider.getInstance().getGroups();
									if (groups == null || groups.size() == 0) {
										error(null);
									} else {
										// The loop does not stop early, so if several groups match
										// the user, the last one wins.
										for (Group group : groups) {
											if (group.userId.equals(Prefs.getUserServiceID())) {
												facebookGroupId = group.groupId;
											}
										}
										// No matching group calls error(null), which hides the
										// dialog without a message.
										if (facebookGroupId.equals("")) {
											error(null);
										}
										else {
											// look up the page access token of the user's group
											Bundle params = new Bundle();
											params.putString("access_token", session.getAccessToken());
											Facebook facebook = new Facebook(getResources().getString(R.string.facebook_api_key));
											AsyncFacebookRunner facebookRunner = new AsyncFacebookRunner(facebook);
											facebookRunner.request("me/accounts",
													params, new BaseRequestListener() {

														@Override
														public void onComplete(String response,
																Object state) {
															
															try {
																String groupToken = "";
																JSONObject json = new JSONObject(response);
																JSONArray results = 
																				json.getJSONArray("data");
																// As with groups, the last account entry whose id
																// matches supplies the token.
																for (int i = 0; i < results.length(); i++) {
																	JSONObject obj = results
																			.getJSONObject(i);
																	if (obj.getString("id").equals(facebookGroupId)) {
																		groupToken = obj.getString("access_token");
																	}
																}
																if (groupToken.equals("")) {
																	error(null);
																}
																else {
																	// For title A, message B and video id x, the text is
																	// A, B and a watch link for x, joined by CRLF line
																	// breaks.
																	String text = title + "\r\n" + message;
																	if (uploadVideo != null) {
																		text += ("\r\nhttp://www.youtube.com/watch?v=" + uploadVideo);
																	}
																	Bundle postParams = new Bundle();
																	postParams.putString("access_token", groupToken);
																	postParams.putString("message", text);
																	postParams.putString("name", "Coast2Coast");
																	postParams.putString("caption", "Coast2Coast");
																	postParams.putString("link", news.image);
																	Facebook face = new Facebook(getResources().getString(R.string.facebook_api_key));
																	AsyncFacebookRunner facebookRunner = new AsyncFacebookRunner(face);
																	// Posts to the group's feed as the page, using the
																	// page token; the result goes to PostUploadListener.
																	facebookRunner.request(facebookGroupId + "/feed",
																			postParams, "POST", new PostUploadListener(), null);
																	
																}
															} catch (JSONException e) {
																error(e);
															}
														}
														
														@Override
														public void onFacebookError(FacebookError e, Object state) {
															error(e);
														}
													});
										}
									}
								}
							});
							t.start();
						} else {
							error(null);
						}
					}
				});
	}
	
	public class PostUploadListener extends BaseRequestListener {

		@Override
		public void onComplete(String response, Object state) {
			try {
				if (news != null) {
					// Keeps the characters from index 7 up to two before the end; a 20-character
					// response yields characters 7 to 17. A shorter response throws and goes to
					// error.
					ServiceProvider.getInstance().setPostIdFacebookId(news.post_id, response.substring(7, response.length() - 2));
				}
				// The form is reset only while the fragment is still attached; the Facebook id is
				// saved either way.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							AppHelper.hideLoadingDialog();
							txtMessage.setText("");
							removePhoto();
							showToast(R.string.add_news_success);
							if (onSendNews != null) {
								onSendNews.onSendNews();
							}
							// After a successful post, the screen closes.
							getActivity().onBackPressed();
						}
					});
				}
			}
			catch (Exception e) {
				error(e);
			}
		}
		
		@Override
		public void onFacebookError(FacebookError e, Object state) {
			error(e);
		}
	}

	/**
	 * Runs on the UI thread when attached. It always hides the loading dialog, and it shows a
	 * toast and the stack trace only when an exception is given.
	 */
	private void error(final Exception e) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					AppHelper.hideLoadingDialog();
					if (e != null) {
						showToast(e.getMessage());
						e.printStackTrace();
					}
				}
			});
		}
	}

	public OnSendNews getOnSendNews() {
		return onSendNews;
	}

	public void setOnSendNews(OnSendNews onSendNews) {
		this.onSendNews = onSendNews;
	}
	
	/**
	 * Called only after the Facebook post succeeds, not when only the service accepted the news.
	 */
	public interface OnSendNews {
		
		void onSendNews();
	}
}
