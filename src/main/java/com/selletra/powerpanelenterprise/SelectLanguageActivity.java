/*
 * Shows a toolbar with a back arrow above a vertical list of two language labels: English, and a
 * second label written as Unicode escapes. LanguageAdapter renders the list.
 */
package com.selletra.powerpanelenterprise;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.monitor.DividerItemDecoration;
import app.monitor.LanguageAdapter;
import app.monitor.LocaleHelper;

import com.selletra.powerpanelenterpriseapp.R;

import java.util.ArrayList;
import java.util.List;

public class SelectLanguageActivity extends AppCompatActivity {
    public RecyclerView languageView;
    public List<String> languages;
    @Override public void onCreate(Bundle savedInstanceState) {
        LocaleHelper.applyLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_language);

        // Rebuilt on every onCreate and handed to LanguageAdapter together with the activity.
        languages = new ArrayList<String>();
        languages.add("English");
        languages.add("\u7e41\u9ad4\u4e2d\u6587");
        Toolbar toolbar =  findViewById(R.id.my_toolbar);
        toolbar.setTitle(R.string.language);
        // AppCompatActivity.setSupportActionBar forwards to this same delegate call, so it has the
        // same effect.
        getDelegate().setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);
        languageView =  findViewById(R.id.selectLanguageView);
        DividerItemDecoration dec = new DividerItemDecoration(this);
        dec.setLeftInset(12.0f);
        languageView.addItemDecoration(dec);
        languageView.setBackgroundResource(R.drawable.shape_corner_white_bg_10);
        LanguageAdapter mAdapter = new LanguageAdapter(languages,this);
        languageView.setAdapter(mAdapter);
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        languageView.setLayoutManager(llm);
    }

    /**
     * Makes the toolbar's back arrow act like the system back button.
     */
    public View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SelectLanguageActivity.this.onBackPressed();
        }
    };
}
