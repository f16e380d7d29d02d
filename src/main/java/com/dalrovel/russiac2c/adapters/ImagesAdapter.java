/*
 * Adapter that shows a fixed array of drawable resource ids as image rows, inflating one image
 * view per row or reusing a recycled one. Each row is tagged with its resource id as text, and
 * only the last row gets extra bottom padding. The inner task decodes a resource bitmap off the
 * main thread and sets it on the given image view when done.
 */
package com.dalrovel.russiac2c.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalrovel.russiac2c.R;
import com.dalrovel.russiac2c.utils.AppHelper;

public class ImagesAdapter extends BaseAdapter {

	private Context cont;
	protected int imgRes[];

	public ImagesAdapter(Context cont, int imgRes[]) {
		this.cont = cont;
		this.imgRes = imgRes;
	}

	@Override
	public int getCount() {
		return imgRes.length;
	}

	@Override
	public Object getItem(int position) {
		return imgRes[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(cont, R.layout.image, null);
		}
		
		((ImageView) convertView).setImageResource(imgRes[position]);
		convertView.setTag("" + imgRes[position]);
		// Every other row's padding is reset to zero because views are recycled; only the final
		// row gets AppHelper.getPx(20) at the bottom.
		convertView.setPadding(0, 0, 0,
				position == getCount() - 1 ? AppHelper.getPx(20) : 0);
		return convertView;
	}

	public class ImageAsyncTask extends AsyncTask<Integer, Void, Bitmap> {

		View view;

		public ImageAsyncTask(View view) {
			this.view = view;
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			return BitmapFactory.decodeResource(cont.getResources(),
					params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			((ImageView) view).setImageBitmap(result);
		}

	}
}
