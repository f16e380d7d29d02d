/*
 * List adapter for questions, each shown with its author, relative time and text, plus an optional
 * answer block below it. When an answer exists, its author, time and text are filled in. An image
 * or video preview is sized to the screen width and loaded lazily, and tapping a video preview
 * opens the video page by its id. Rows arrive through addData, and getView reuses row views, so
 * each bind sets the answer block's visibility again.
 */
package com.dalrovel.russiac2c.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovel.russiac2c.R;
import com.dalrovel.russiac2c.utils.AppHelper;
import com.dalrovel.russiac2c.utils.DateMgr;
import com.dalrovel.russiac2c.utils.LazyLoader;
import com.dalrovel.russiac2c.utils.response.Question;

import java.util.ArrayList;
import java.util.List;

public class QuestionAdapter extends BaseAdapter {

    private Context context;

    private ArrayList<Question> data;

    public QuestionAdapter(Context c) {
        context = c;
        data = new ArrayList<Question>();
    }

    /**
     * Null is ignored, so a failed fetch leaves the list as it is.
     */
    public void addData(List<Question> _data) {
        if (_data != null)
            data.addAll(_data);
    }

    /**
     * Returns the adapter's own list, so changes made through it change what is shown.
     */
    public ArrayList<Question> getData() {
        return data;
    }

    /**
     * Replaces the list with a new empty one, so a list obtained earlier from getData keeps its
     * old rows.
     */
    public void clear() {
        data = new ArrayList<Question>();
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int pos) {
        return data.get(pos);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup arg2) {

        if (view == null) {
            view = View.inflate(context, R.layout.question_item, null);
        }

        final Question item = data.get(pos);

        TextView timeCom = (TextView) view.findViewById(R.id.time_comment);
        TextView textCom = (TextView) view.findViewById(R.id.text_comment);

        // A date of 0 means no date and shows none.
        if (item.date != 0) {
            timeCom.setText(DateMgr
                    .getFacebookDate(item.date));
        } else {
            timeCom.setText("");
        }
        textCom.setText(item.text);
        if (item.user != null) {
            TextView name = (TextView) view.findViewById(R.id.user_name);
            name.setText(item.user.user_name);
            ImageView avatar = (ImageView) view
                    .findViewById(R.id.user_avatar);
            avatar.setImageDrawable(null);
            LazyLoader
                    .getInstance()
                    .displayImage(
                            item.user.user_avatar,
                            avatar,
                            null,
                            new LazyLoader.Size(avatar.getLayoutParams().width,
                                    avatar.getLayoutParams().height));
        }

        // Setting visibility on every bind hides the block in a recycled row when the new question
        // has no answer.
        view.findViewById(R.id.answer).setVisibility(item.answer != null ? View.VISIBLE : View.GONE);
        if (item.answer != null) {
            TextView answerTimeCom = (TextView) view.findViewById(R.id.answer_time_comment);
            TextView answerTextCom = (TextView) view.findViewById(R.id.answer_text_comment);

            if (item.answer.date != 0) {
                answerTimeCom.setText(DateMgr
                        .getFacebookDate(item.answer.date));
            } else {
                answerTimeCom.setText("");
            }
            answerTextCom.setText(item.answer.text);
            if (item.answer.user != null) {
                TextView answerName = (TextView) view.findViewById(R.id.answer_user_name);
                answerName.setText(item.answer.user.user_name);
                ImageView answerAvatar = (ImageView) view
                        .findViewById(R.id.answer_user_avatar);
                answerAvatar.setImageDrawable(null);
                LazyLoader
                        .getInstance()
                        .displayImage(
                                item.answer.user.user_avatar,
                                answerAvatar,
                                null,
                                new LazyLoader.Size(answerAvatar.getLayoutParams().width,
                                        answerAvatar.getLayoutParams().height));
            }

            View newsLayoutImage = view.findViewById(R.id.answerLayoutImage);
            final ImageView image = (ImageView) view.findViewById(R.id.answerItemImage);

            // Image and video answers share one preview; any other answer hides its container.
            if (item.answer.isImage() || item.answer.isVideo()) {
                image.setImageDrawable(null);
                newsLayoutImage.setVisibility(View.VISIBLE);
                image.setVisibility(View.VISIBLE);

                // The preview spans the screen width. A video gets a fixed height of
                // AppHelper.getPx(200), while an image keeps its aspect ratio: for example, width
                // 1080 with image_aspect 1.5 gives height 720.
                image.getLayoutParams().width = AppHelper.getScreenWidth(context);
                image.getLayoutParams().height = item.answer.isVideo() ?  AppHelper.getPx(200) : (int) (image.getLayoutParams().width / item.answer.image_aspect);
                // requestLayout is needed because the layout params were changed directly; the
                // same size is then passed to the loader.
                image.requestLayout();
                LazyLoader
                        .getInstance()
                        .displayImage(
                                item.answer.getImage(),
                                image,
                                null,
                                new LazyLoader.Size(image.getLayoutParams().width,
                                        image.getLayoutParams().height));
            } else {
                newsLayoutImage.setVisibility(View.GONE);
            }

            view.findViewById(R.id.videoImage).setVisibility(item.answer.isVideo() ? View.VISIBLE : View.GONE);

            // The listener is replaced on each bind, and set to null for answers that are not
            // videos, so a recycled image never opens an earlier row's video; the context is cast
            // to Activity to start the viewer.
            image.setOnClickListener(item.answer.isVideo() ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) context).startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.youtube.com/watch?v=" + item.answer.video)));
                }
            } : null);
        }

        return view;
    }
}
