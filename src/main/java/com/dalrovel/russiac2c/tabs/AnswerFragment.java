/*
 * Builds the answer form on the shared send_post layout, with the question passed in through the
 * arguments as JSON and shown read-only. The photo button opens PhotoFragment's chooser. Its
 * onUploadPhoto and onVideoUploaded callbacks fill in either picture or video with videoImage,
 * never both. The send item posts through addAnswer off the main thread, and on success it
 * notifies OnSendAnswer and goes back.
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

import com.dalrovel.russiac2c.R;
import com.dalrovel.russiac2c.utils.AppHelper;
import com.dalrovel.russiac2c.utils.KeyboardMgr;
import com.dalrovel.russiac2c.utils.Prefs;
import com.dalrovel.russiac2c.utils.ServiceProvider;
import com.dalrovel.russiac2c.utils.response.BaseResponse;
import com.dalrovel.russiac2c.utils.response.Question;
import com.dalrovel.russiac2c.view.LangOneView;
import com.google.gson.Gson;

/**
 * Form for the answer to one question: the question's text above the message, one language and
 * an optional photo or video.
 */
public class AnswerFragment extends PhotoFragment implements View.OnClickListener {

	/**
	 * Argument key of the question, kept as JSON.
	 */
	private static final String QUESTION = "question";

	/**
	 * Rebuilt from the arguments in every onCreateView, so it survives recreation through the
	 * Bundle.
	 */
	private Question question;
	private EditText txtMessage;
	private LangOneView langView;
	private View btnAddPhoto;
	private View photoView;
	private ImageView imageView;
	/**
	 * Path of the chosen picture; null when none is chosen or after a video replaces it.
	 */
	private String picture = null;
	/**
	 * Id and preview URL of the uploaded video, always set and cleared together.
	 */
	private String video = null;
	private String videoImage = null;
	private OnSendAnswer onSendAnswer;

	/**
	 * Use this instead of the constructor: the question goes through Gson into the arguments, so
	 * the system can rebuild the fragment from them.
	 */
	public static AnswerFragment create(Question question) {
		AnswerFragment f = new AnswerFragment();
		Bundle args = new Bundle();
		args.putString(QUESTION, new Gson().toJson(question));
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Requires arguments set by create; without them getArguments returns null.
		question = new Gson().fromJson(getArguments().getString(QUESTION), Question.class);
		View root = inflater.inflate(R.layout.send_post, null);

		// the title field shows the whole question, read-only
		EditText txtQuestion = (EditText) root.findViewById(R.id.title);
		txtQuestion.setSingleLine(false);
		txtQuestion.setText(question.text);
		txtQuestion.setEnabled(false);
		txtQuestion.setVisibility(View.VISIBLE);

		txtMessage = (EditText) root.findViewById(R.id.message);
		txtMessage.requestFocus();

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
		// Without this call, onCreateOptionsMenu is never invoked and the send item does not
		// appear.
		setHasOptionsMenu(true);
		setTitle(R.string.title_questions);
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
			sendAnswer();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Same preview handling as the news form: a square thumbnail of the picture, or the add
	 * button again when the selection was cleared.
	 */
	@Override
	protected void onUploadPhoto(Bitmap b, String path, String videoPath) {
		// The path is taken as given, null included, so a cleared selection also clears picture.
		picture = path;
		// A cleared selection or a photo drops the video chosen before.
		if (videoPath == null) {
			video = null;
			videoImage = null;
		}
		if (b != null) {
			txtMessage.postDelayed(new Runnable() {

				@Override
				public void run() {
					KeyboardMgr.showKeyboard(txtMessage);
				}
			}, 100);

			// Crops the centre square. Example: a 400x300 bitmap gives minSize 300 and a crop
			// starting at x=50, y=0.
			int minSize = Math.min(b.getWidth(), b.getHeight());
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

	/**
	 * A video replaces the picture; a failed upload clears the preview.
	 */
	@Override
	protected void onVideoUploaded(String videoId, String videoImageUrl) {
		super.onVideoUploaded(videoId, videoImageUrl);
		video = videoId;
		videoImage = videoImageUrl;
		// The picture is cleared even when the upload failed, so the answer is then sent with no
		// media.
		picture = null;
		if (videoId == null) {
			removePhoto();
		}
	}

	@Override
	public void onResume() {
		// The keyboard follows the fragment's visibility: shown on resume and hidden on pause,
		// before another screen takes over.
		KeyboardMgr.showKeyboard(txtMessage);
		super.onResume();
	}

	@Override
	public void onPause() {
		KeyboardMgr.hideKeyboard(txtMessage);
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_photo:
			openChoisePhoto(question.text, txtMessage.getText().toString());
			KeyboardMgr.hideKeyboard(txtMessage);
			break;
		case R.id.photo:
		// Tapping the preview and tapping its close button both clear the selection.
		case R.id.close:
			removePhoto();
			break;
		default:
			break;
		}
	}

	private void sendAnswer() {
		final String text = txtMessage.getText().toString();
		// Only an exactly empty message is refused; whitespace alone is sent.
		if (text.equals("")) {
			showToast(R.string.send_text_empty);
			return;
		}

		// The text and language are read now, on the main thread. picture, video and videoImage
		// are read later, inside doInBackground.
		final String lang = langView.getLang();
		AppHelper.showLoadingDialog(getActivity());
		new AsyncTask<Void, Void, BaseResponse>() {

			@Override
			protected BaseResponse doInBackground(Void... params) {
				return ServiceProvider.getInstance().addAnswer(Prefs.getUID(), question.id, text,
						lang, picture, video, videoImage);
			}

			@Override
			protected void onPostExecute(BaseResponse response) {
				super.onPostExecute(response);
				AppHelper.hideLoadingDialog();
				// A null response means no reply at all and is shown as the network error. A reply
				// that carries an error shows the server's message, and the form stays open.
				if (response == null) {
					showToast(R.string.toast_err_inet);
				} else if (response.error != null) {
					showToast(response.error.message);
				} else {
					showToast(R.string.add_answer_success);
					if (onSendAnswer != null) {
						onSendAnswer.onSendAnswer();
					}
					// Leaves through MainActivity's Back, which pops this form off the tab's
					// stack.
					getActivity().onBackPressed();
				}
			}
		}.execute();
	}

	/**
	 * Optional; when no listener is set, a successful send only shows the toast and goes back.
	 */
	public void setOnSendAnswer(OnSendAnswer onSendAnswer) {
		this.onSendAnswer = onSendAnswer;
	}

	/**
	 * Called once the server has taken the answer.
	 */
	public interface OnSendAnswer {

		void onSendAnswer();
	}
}
