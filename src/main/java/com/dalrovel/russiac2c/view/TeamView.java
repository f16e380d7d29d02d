/*
 * Builds a fixed team page from resource ids: inflates the team layout, adds one team_person row
 * for each head organizer in declared order, then sorts the other organizers by surname and adds
 * their rows. The inflated tree is finally added as this view's only child. Each Organizer is an
 * inner instance, so it resolves its name string through the enclosing view's context.
 */
package com.dalrovel.russiac2c.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrovel.russiac2c.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TeamView extends RelativeLayout {
	/**
	 * Holds resource ids, not text; names are looked up on each call, so sorting reads the string
	 * resources again for every comparison.
	 */
	public class Organizer implements Comparable {
		public int avatar;
		public int name;
		public int info;
		public Organizer(int avatar, int name, int info) {
			this.avatar = avatar;
			this.name = name;
			this.info = info;
		}
		public String getName() {
			return getContext().getString(name);
		}
		/**
		 * The surname is the last space-separated word of the name, so a name of three words
		 * yields its third word and a single word is returned as it is. A name made only of spaces
		 * splits to an empty array and is returned unchanged.
		 */
		public String getSurname() {
			String surname = getContext().getString(name);
			String []s = surname.split(" ");
			if (s.length > 0)
				surname = s[s.length - 1];
			return surname;
		}
		@Override
		public int compareTo(Object another) {
			// Uses the raw Comparable type, so comparing with anything other than an Organizer
			// throws ClassCastException.
			Organizer other = (Organizer)another;
			return getSurname().compareToIgnoreCase(other.getSurname());
		}
	}
	/**
	 * These three rows are shown in array order and are never sorted.
	 */
	Organizer[] headOrganizers = {
			new Organizer(R.drawable.command1, R.string.organizer_name1, R.string.organizer_info1),
			new Organizer(R.drawable.command2, R.string.organizer_name2, R.string.organizer_info2),
			new Organizer(R.drawable.command9, R.string.organizer_name9, R.string.organizer_info9)	
	};
	
	/**
	 * Arrays.asList gives a fixed-size list backed by this array; Collections.sort can still
	 * reorder it in place because sorting does not change its size.
	 */
	List<Organizer> organizers = Arrays.asList(new Organizer[]{
			new Organizer(R.drawable.command13, R.string.organizer_name13, R.string.organizer_info13), 
			new Organizer(R.drawable.command21, R.string.organizer_name25, R.string.organizer_info25),
			new Organizer(R.drawable.command12, R.string.organizer_name12, R.string.organizer_info12),
			new Organizer(R.drawable.command23, R.string.organizer_name21, R.string.organizer_info21),
			new Organizer(R.drawable.command7, R.string.organizer_name7, R.string.organizer_info7),
			new Organizer(R.drawable.command18, R.string.organizer_name23, R.string.organizer_info23),
			new Organizer(R.drawable.command14, R.string.organizer_name14, R.string.organizer_info14),
			new Organizer(R.drawable.command26, R.string.organizer_name26, R.string.organizer_info26),
			new Organizer(R.drawable.command5, R.string.organizer_name5, R.string.organizer_info5),
			new Organizer(R.drawable.command3, R.string.organizer_name3, R.string.organizer_info3),
			new Organizer(R.drawable.command24, R.string.organizer_name22, R.string.organizer_info22),
			new Organizer(R.drawable.command8, R.string.organizer_name8, R.string.organizer_info8),
			new Organizer(R.drawable.command6, R.string.organizer_name6, R.string.organizer_info6),
			new Organizer(R.drawable.command4, R.string.organizer_name4, R.string.organizer_info4),
			new Organizer(R.drawable.command19, R.string.organizer_name20, R.string.organizer_info20),
			new Organizer(R.drawable.command20, R.string.organizer_name18, R.string.organizer_info18),
			new Organizer(R.drawable.command25, R.string.organizer_name19, R.string.organizer_info19),
			new Organizer(R.drawable.command22, R.string.organizer_name24, R.string.organizer_info24),
			new Organizer(R.drawable.command11, R.string.organizer_name10, R.string.organizer_info10),
			new Organizer(R.drawable.command16, R.string.organizer_name17, R.string.organizer_info17),
			new Organizer(R.drawable.command17, R.string.organizer_name16, R.string.organizer_info16)
	});

	public TeamView(Context context) {
		super(context);
		// Inflating with no parent means the root's XML layout parameters are not applied; the
		// tree is attached later by addView at the end of the constructor.
		View view = inflate(context, R.layout.team, null);
		ViewGroup headTeamView = (ViewGroup) view.findViewById(R.id.headTeam);
		for (Organizer org: headOrganizers) {
			View teamPerson = inflate(context, R.layout.team_person, null);
			((ImageView)teamPerson.findViewById(R.id.avatar)).setImageResource(org.avatar);
			((TextView)teamPerson.findViewById(R.id.name)).setText(org.name);
			((TextView)teamPerson.findViewById(R.id.info)).setText(org.info);
			headTeamView.addView(teamPerson);
		}
		ViewGroup teamView = (ViewGroup) view.findViewById(R.id.team);
		// Sorting must come before the loop because rows are appended in list order, and the order
		// is by surname, ignoring case.
		Collections.sort(organizers);
		for (Organizer org: organizers) {
			View teamPerson = inflate(context, R.layout.team_person, null);
			((ImageView)teamPerson.findViewById(R.id.avatar)).setImageResource(org.avatar);
			((TextView)teamPerson.findViewById(R.id.name)).setText(org.name);
			((TextView)teamPerson.findViewById(R.id.info)).setText(org.info);
			teamView.addView(teamPerson);
		}
		addView(view);
	}
	
}
