/*
 * List adapter that shows comments, each with its relative time, text, author name and avatar.
 * CommentsEndlessAdapter calls addData with each page it fetches, and clear empties the list.
 * getView reuses recycled row views and loads avatars lazily through the shared image loader.
 */
package com.dalrovel.russiac2c.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovel.russiac2c.R;
import com.dalrovel.russiac2c.utils.DateMgr;
import com.dalrovel.russiac2c.utils.LazyLoader;
import com.dalrovel.russiac2c.utils.response.Comment;

import java.util.ArrayList;
import java.util.List;

public class CommentNewsAdapter extends BaseAdapter {

    Context context;
    ArrayList<Comment> data;

    public CommentNewsAdapter(Context context) {
        this.context = context;
        data = new ArrayList<Comment>();
    }

    /**
     * Appends after the existing rows; the list only redraws once notifyDataSetChanged is called.
     */
    public void addData(List<Comment> data) {
        this.data.addAll(data);
    }

    public void clear() {
        data.clear();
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
    public View getView(int pos, View convertView, ViewGroup arg2) {
        Comment c = data.get(pos);
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.comment_item, null);
        }
        TextView timeCom = (TextView) convertView
                .findViewById(R.id.time_comment);
        TextView textCom = (TextView) convertView
                .findViewById(R.id.text_comment);

        // The date arrives as a numeric string and is parsed to an int for the relative formatter;
        // a missing date clears the text, so a recycled row does not keep an old time.
        if (c.date != null) {
            timeCom.setText(DateMgr
                    .getFacebookDate(Integer.parseInt(c.date)));
        } else {
            timeCom.setText("");
        }
        textCom.setText(c.message);
        if (c.user != null) {
            TextView name = (TextView) convertView.findViewById(R.id.user_name);
            name.setText(c.user.user_name);
            ImageView avatar = (ImageView) convertView
                    .findViewById(R.id.user_avatar);
            // Clearing the avatar first stops a recycled row from showing the previous picture
            // while the new one loads; the requested size comes from the view's layout params.
            avatar.setImageDrawable(null);
            LazyLoader
                    .getInstance()
                    .displayImage(
                            c.user.user_avatar,
                            avatar,
                            null,
                            new LazyLoader.Size(avatar.getLayoutParams().width,
                                    avatar.getLayoutParams().height));
        }
        return convertView;
    }

}
