/*
 * Shows the same three language labels as a multi-select filter backed by Prefs. init loads the
 * saved list of codes. Each tap adds or removes the tapped label's code, restyles every label from
 * the list through setLangs, saves the list with Prefs.setLangNews and passes it to the listener
 * if one is set. Any number of labels, including none, can end up selected.
 */
package com.dalrovel.russiac2c.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrovel.russiac2c.R;
import com.dalrovel.russiac2c.utils.Prefs;

import java.util.List;

public class LangView extends RelativeLayout implements View.OnClickListener {
    TextView ru, en, de;
    /**
     * The selected codes as returned by Prefs.getLangNews; add and remove change this list in
     * place, so it has to be a modifiable list.
     */
    List<String> langs;

    private OnChangeLang onChangeLang;

    public LangView(Context cont, OnChangeLang onChangeLang) {
        super(cont);
        setOnChangeLang(onChangeLang);
        init();
    }

    /**
     * Used when inflating from XML; the listener stays null until setOnChangeLang is called.
     */
    public LangView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        View view = View.inflate(getContext(), R.layout.choose_language, null);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        ru = (TextView) view.findViewById(R.id.textRu);
        ru.setOnClickListener(this);
        de = (TextView) view.findViewById(R.id.textDe);
        de.setOnClickListener(this);
        en = (TextView) view.findViewById(R.id.textEn);
        en.setOnClickListener(this);
        langs = Prefs.getLangNews();
        setLangs();
        addView(view);
    }

    private void setLangs() {
        ru.setTextColor(getContext().getResources().getColor(R.color.lang_text));
        en.setTextColor(getContext().getResources().getColor(R.color.lang_text));
        de.setTextColor(getContext().getResources().getColor(R.color.lang_text));
        ru.setSelected(false);
        en.setSelected(false);
        de.setSelected(false);
        // Codes other than ru, en and de are skipped; a duplicate code only highlights the same
        // label again.
        for (String l : langs) {
            if (l.equals("ru")) {
                ru.setTextColor(getContext().getResources().getColor(R.color.choose_lang_text));
                ru.setSelected(true);
            } else if (l.equals("en")) {
                en.setTextColor(getContext().getResources().getColor(R.color.choose_lang_text));
                en.setSelected(true);
            } else if (l.equals("de")) {
                de.setTextColor(getContext().getResources().getColor(R.color.choose_lang_text));
                de.setSelected(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The label's current selected state decides between adding and removing, which works
        // because setLangs derives that state from the list. remove drops only the first
        // occurrence, so a code listed twice keeps its label selected after one tap.
        switch (v.getId()) {
            case R.id.textRu:
                if (ru.isSelected()) langs.remove("ru");
                else langs.add("ru");
                break;
            case R.id.textDe:
                if (de.isSelected()) langs.remove("de");
                else langs.add("de");
                break;
            case R.id.textEn:
                if (en.isSelected()) langs.remove("en");
                else langs.add("en");
                break;
        }
        // setLangs recomputes the selection of all labels from the updated list.
        v.setSelected(!v.isSelected());
        setLangs();
        // The list is saved before the listener runs, so a listener that reads Prefs already finds
        // the new list.
        Prefs.setLangNews(langs);
        if (getOnChangeLang() != null) getOnChangeLang().onChange(langs);
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller show up in later
     * taps and saves.
     */
    public List<String> getLangs() {
        return langs;
    }

    public OnChangeLang getOnChangeLang() {
        return onChangeLang;
    }

    public void setOnChangeLang(OnChangeLang onChangeLang) {
        this.onChangeLang = onChangeLang;
    }

    public interface OnChangeLang {
        void onChange(List<String> langs);
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }
}
