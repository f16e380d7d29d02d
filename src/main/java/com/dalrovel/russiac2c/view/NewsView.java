/*
 * Builds or refills one news row and lets the reader like or unlike the post. getNewsView inflates
 * the row only when no view is passed in, then fills the date, title, text, image or video preview
 * and the like and comment counters from the News item. A tap on the like button goes through the
 * hosting MainActivity's login check, sends the like to the app's server on a background task, and
 * then changes the item's like state and count in place so later rebinds show them. When the user
 * signed in through Facebook and the item has a Facebook id, the same like or unlike is also
 * posted to the Graph API on a separate thread.
 */
package com.dalrovel.russiac2c.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.dalrovel.russiac2c.R;
import com.dalrovel.russiac2c.tabs.LoginActivity;
import com.dalrovel.russiac2c.tabs.MainActivity;
import com.dalrovel.russiac2c.utils.AppHelper;
import com.dalrovel.russiac2c.utils.DateMgr;
import com.dalrovel.russiac2c.utils.LazyLoader;
import com.dalrovel.russiac2c.utils.Prefs;
import com.dalrovel.russiac2c.utils.ServiceProvider;
import com.dalrovel.russiac2c.utils.response.LikeResponse;
import com.dalrovel.russiac2c.utils.response.News;

public class NewsView extends FrameLayout {

	/**
	 * The row built by getNewsView becomes this layout's only child; a non-null v is reused rather
	 * than inflated.
	 */
	public NewsView(final Context context, final News item, View v) {
		super(context);

		addView(getNewsView(context, item, v));
	}
	
	public static View getNewsView(final Context context, final News item, View v) {
		// A recycled row passed in as v keeps its child views, and every field below is
		// overwritten for the new item.
		if (v == null) {
            v = View.inflate(context, R.layout.news_body, null);
        }
        

        // List-style params give a full-width row whose height follows its content, so it can be
        // placed directly in an adapter-backed list.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
        		AbsListView.LayoutParams.MATCH_PARENT, 
        		AbsListView.LayoutParams.WRAP_CONTENT);
        
        v.setLayoutParams(lp);
		
		// With a null item the view is returned with only its layout params changed.
		if (item != null) {
			TextView textTime = (TextView) v.findViewById(R.id.newsItemDate);
			textTime.setText(DateMgr.getFacebookDate(item.date));
			
			TextView title = (TextView) v.findViewById(R.id.newsItemTitle);
			title.setText(item.getTitle());
			// An empty title hides the view so it leaves no blank gap; the same rule applies to
			// the text below.
			title.setVisibility(item.getTitle().equals("") ? View.GONE : View.VISIBLE);
			
			TextView text = (TextView) v.findViewById(R.id.newsItemText);
			text.setText(item.getText());
			
			
			text.setVisibility(item.getText().equals("") ? View.GONE : View.VISIBLE);
			
			View newsLayoutImage = v.findViewById(R.id.newsLayoutImage);
			ImageView image = (ImageView) v.findViewById(R.id.newsItemImage);
			if (item.isImage() || item.isVideo()) {
				// Clearing the drawable first keeps a recycled row from showing the previous
				// item's picture while the loader fetches the new one.
				image.setImageDrawable(null);
				newsLayoutImage.setVisibility(View.VISIBLE);
				image.setVisibility(View.VISIBLE);
				// The preview spans the screen width. Video previews get a fixed height, and
				// images keep their aspect ratio: a width of 1080 with image_aspect 1.5 gives a
				// height of 720.
				image.getLayoutParams().width = AppHelper.getScreenWidth(context);
				image.getLayoutParams().height = item.isVideo() ? 
						AppHelper.getPx(200) :  
						(int)(image.getLayoutParams().width / item.image_aspect);
				
				image.requestLayout();
				
				// The loader is given the same size that was set on the view.
				LazyLoader.getInstance().displayImage(item.getImage(), image, null, 
						new LazyLoader.Size(image.getLayoutParams().width, 
						image.getLayoutParams().height));
					
			} else {
				newsLayoutImage.setVisibility(View.GONE);
			}
			
			// The video overlay icon is shown only for video items.
			v.findViewById(R.id.videoImage).setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);
			
			setCommentsBtn(context, v, item);
			
			final TextView newsLikeButton = (TextView) v.findViewById(R.id.newsLikeButton);
			setLikeBtn(context, item, newsLikeButton);
			// The listener captures this item and button, so a recycled row rebinds it with each
			// call.
			newsLikeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					likePost(context, item, newsLikeButton);
					
				}
			});
			
		}
		
		
		return v;
	}

	private static void setLikeBtn(Context context, News item, TextView newsLikeButton) {
		// The label is formatted with the current count, and the icon is the active one only when
		// like equals 1.
		newsLikeButton.setText(context.getString(R.string.like_button, item.likes_count));
		newsLikeButton.setCompoundDrawablesWithIntrinsicBounds(item.like == 1 ? R.drawable.like_icon_active : R.drawable.like_icon, 0, 0, 0);
	}

	public static void setCommentsBtn(Context context, View v, News item) {
		TextView newsCommentButton = (TextView) v.findViewById(R.id.newsCommentButton);
		newsCommentButton.setText(context.getString(R.string.comment_button, item.comment_count));
	}
	
	/**
	 * The context is cast to MainActivity, so the row must be hosted by one. The server request
	 * runs only after checkLogin reports a logged-in user.
	 */
	private static void likePost(final Context context, final News item, final TextView newsLikeButton) {
		((MainActivity)context).checkLogin(new LoginActivity.OnLoginListener() {
			@Override
			public void onLogin(int uid) {
				AppHelper.showLoadingDialog(context);
				new AsyncTask<Void, Void, LikeResponse>() {
					@Override
					protected LikeResponse doInBackground(Void... arg0) {
						// This runs off the main thread and uses the uid stored in Prefs rather
						// than the uid handed to onLogin.
						return ServiceProvider.getInstance().likePost(Prefs.getUID(), item.post_id);
					}
					@Override
					protected void onPostExecute(LikeResponse result) {
						super.onPostExecute(result);
						// The dialog is hidden before the result is examined. A null result does
						// nothing else, and a server error is shown as a short toast.
						AppHelper.hideLoadingDialog();
						if (result!=null) {
							if (result.error != null) {
								Toast.makeText(context, result.error.message, Toast.LENGTH_SHORT).show();
							} else {
								// The server's returned like state, not the previous local state,
								// decides the direction of the Facebook call and of the count
								// change.
								sendLikeFacebook(context, item, result.response.like == 1);
									
								// For example, 5 likes and a returned like of 1 give 6 likes with
								// the active icon; any other value gives 4 and the plain icon.
								if (result.response.like == 1) {
									item.likes_count ++;
									item.like = 1;
								} else {
									item.likes_count --;
									item.like = 0;
								}
								
								setLikeBtn(context, item, newsLikeButton);
							}
						}
					}
				}.execute();
			}
		});
	}

	private static void sendLikeFacebook(final Context context, final News item, 
			final boolean likeUnlike) {
		final String postId = item.facebook_id;
		// Items with a null or empty Facebook id skip the Graph call entirely.
		if (postId != null && !postId.equals("")) {
			if (Prefs.getUserService().equals(ServiceProvider.SERVICE_FACEBOOK)) {
				((LoginActivity)context).checkFacebookSession(new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState arg1, Exception arg2) {
						if (session.isOpened()) {
							
							// A like is a plain POST to postId/likes. An unlike adds the method
							// parameter "delete" to that same POST.
							String method = likeUnlike ? null : "delete";
							final Bundle params = new Bundle();
						    params.putString("method", method);
						    
							final String graphPath = postId + "/likes";
							// executeBatchAndWait blocks until the request finishes, so it runs on
							// its own thread. The response is only logged.
							Thread t = new Thread(new Runnable() {
								
								public void run() {
									Request likeRequest = new Request(Session.getActiveSession(), 
							                graphPath, 
							                params, 
							                HttpMethod.POST, 
							                new Request.Callback() {
							                    public void onCompleted(Response response) {
							                    	Log.i("LIKE_POST", response.toString());
							                    }
							        });
							 
							    Request.executeBatchAndWait(likeRequest);
								}
							});
							t.start();
						}
					}
				});
			}
		}
	}
	
}
