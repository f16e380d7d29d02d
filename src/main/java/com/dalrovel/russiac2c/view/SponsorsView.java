/*
 * Shows the sponsors page and opens a sponsor's web page when its logo is tapped. The constructor
 * inflates the sponsors layout and registers this view as the click listener on each of the eleven
 * logo views. onClick maps the tapped view's id to a fixed web address and hands it to gotoSite,
 * which starts a view intent.
 */
package com.dalrovel.russiac2c.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalrovel.russiac2c.R;

public class SponsorsView extends RelativeLayout implements View.OnClickListener {

	public SponsorsView(Context context) {
		super(context);

		// Inflating with a null root and then calling addView attaches the layout as this view's
		// single child.
		View v = inflate(context, R.layout.sponsors, null);
		
		v.findViewById(R.id.sap).setOnClickListener(this);
		v.findViewById(R.id.wv).setOnClickListener(this);
		v.findViewById(R.id.alpe).setOnClickListener(this);
		v.findViewById(R.id.vittel).setOnClickListener(this);
		v.findViewById(R.id.shenker).setOnClickListener(this);
		v.findViewById(R.id.azimut).setOnClickListener(this);
		v.findViewById(R.id.krasnie_holmy).setOnClickListener(this);
		v.findViewById(R.id.alp_gruop).setOnClickListener(this);
		v.findViewById(R.id.pinarello).setOnClickListener(this);
		v.findViewById(R.id.rt).setOnClickListener(this);
		v.findViewById(R.id.dalrovel).setOnClickListener(this);
		
		addView(v);
	}

	@Override
	public void onClick(View v) {
		// Only the eleven ids registered above reach this switch. Any other id falls through
		// without action.
		switch (v.getId()) {
			case R.id.sap:
				gotoSite("http://www.sap.com");
				break;
			case R.id.wv:
				gotoSite("http://www.vw.com");
				break;
			case R.id.alpe:
				gotoSite("http://www.alpeconsulting.com/");
				break;
			case R.id.vittel:
				gotoSite("http://www.vittel.com/");
				break;
			case R.id.shenker:
				gotoSite("http://www.dbschenker.com/");
				break;
			case R.id.azimut:
				gotoSite("http://azimuthotels.com/");
				break;
			case R.id.krasnie_holmy:
				gotoSite("http://www.swissotel.com/hotels/moscow/");
				break;
			case R.id.alp_gruop:
				gotoSite("http://www.alp.ru/");
				break;
			case R.id.pinarello:
				gotoSite("http://www.pinarello.com/");
				break;
			case R.id.rt:
				gotoSite("http://rt.com/");
				break;
			case R.id.dalrovel:
				gotoSite("http://www.appstudio.example/");
				break;
		}
	}
	
	private void gotoSite(String site) {
		// ACTION_VIEW with an http Uri lets the system choose a browser. If no activity can handle
		// it, startActivity throws ActivityNotFoundException.
		Intent i = new Intent(Intent.ACTION_VIEW);
    	i.setData(Uri.parse(site));
		getContext().startActivity(i);
	}
	
}
