/*
 * Shows three language labels and keeps one of them chosen. init sets the choice from the device
 * locale, inflates the choose_language layout and wires each label to onClick. onClick updates
 * langSel, restyles the labels through setLangs and reports the new code to the OnChangeLang
 * listener if one is set. getLang returns the current choice.
 */
package com.dalrovel.russiac2c.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrovel.russiac2c.R;

import java.util.Locale;

public class LangOneView extends RelativeLayout implements View.OnClickListener {
    TextView ru, en, de;
    /**
     * Two-letter code of the chosen language; after init it is always ru, en or de.
     */
    String langSel = "en";

    private OnChangeLang onChangeLang;

    /**
     * Used when inflating from XML; no listener is set here, so changes go unreported until
     * setOnChangeLang is called.
     */
    public LangOneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LangOneView(Context cont, OnChangeLang onChangeLang) {
        super(cont);
        setOnChangeLang(onChangeLang);
        init();
    }

    public void init() {
        // Any locale other than ru, de or en falls back to en, so setLangs always finds a label to
        // highlight. For example, a French device locale gives en.
        langSel = Locale.getDefault().getLanguage();
        if (!langSel.equals("ru") && !langSel.equals("de") && !langSel.equals("en")) {
            langSel = "en";
        }
        View view = View.inflate(getContext(), R.layout.choose_language, null);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        ru = (TextView) view.findViewById(R.id.textRu);
        ru.setOnClickListener(this);
        de = (TextView) view.findViewById(R.id.textDe);
        de.setOnClickListener(this);
        en = (TextView) view.findViewById(R.id.textEn);
        en.setOnClickListener(this);
        // Runs only after all three labels are looked up, because setLangs touches each of them.
        setLangs();
        addView(view);
    }

    /**
     * First resets all three labels to the plain color and unselected, then highlights only the
     * one matching langSel; without the reset, an earlier choice would stay lit.
     */
    private void setLangs() {
        ru.setTextColor(getContext().getResources().getColor(R.color.lang_text));
        en.setTextColor(getContext().getResources().getColor(R.color.lang_text));
        de.setTextColor(getContext().getResources().getColor(R.color.lang_text));
        ru.setSelected(false);
        en.setSelected(false);
        de.setSelected(false);
        if (langSel.equals("ru")) {
            ru.setTextColor(getContext().getResources().getColor(R.color.choose_lang_text));
            ru.setSelected(true);
        } else if (langSel.equals("en")) {
            en.setTextColor(getContext().getResources().getColor(R.color.choose_lang_text));
            en.setSelected(true);
        } else if (langSel.equals("de")) {
            de.setTextColor(getContext().getResources().getColor(R.color.choose_lang_text));
            de.setSelected(true);
        }
    }


    @Override
    public void onClick(View v) {
        // A tap on the already chosen label does nothing, so the listener fires only on a real
        // change.
        if (!v.isSelected()) {
            switch (v.getId()) {
                case R.id.textRu:
                    langSel = "ru";
                    break;
                case R.id.textDe:
                    langSel = "de";
                    break;
                case R.id.textEn:
                    langSel = "en";
                    break;
            }
            // setLangs then recomputes the selected state of every label from langSel alone.
            v.setSelected(!v.isSelected());
            setLangs();
            if (getOnChangeLang() != null) getOnChangeLang().onChange(langSel);
        }
    }

    public String getLang() {
        return langSel;
    }

    public OnChangeLang getOnChangeLang() {
        return onChangeLang;
    }

    public void setOnChangeLang(OnChangeLang onChangeLang) {
        this.onChangeLang = onChangeLang;
    }

    public interface OnChangeLang {
        void onChange(String lang);
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }
}
