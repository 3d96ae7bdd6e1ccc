package app.monitor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanelenterpriseapp.R;

import app.util.AppUtils;

import java.util.List;

/**
 * Displays supported languages and the currently selected language.
 */
public class LanguageAdapter extends RecyclerView.Adapter {
    public List<String> languages;
    public Context context;

    /**
     * Inflates one language row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are not attached to the parent here; RecyclerView attaches them itself.
        View rowView = AppUtils.inflateView(parent, R.layout.language_adapter, parent, false);
        LanguageViewHolder vh = new LanguageViewHolder(rowView);
        return vh;
    }

    /**
     * Binds a language item to its row and marks the selected language.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        LanguageViewHolder holder = (LanguageViewHolder) viewHolder;
        String language = languages.get(position);
        RelativeLayout layout = holder.layout;
        TextView name = holder.nameText;
        ImageView check = holder.checkImage;
        name.setText(language);

            // A null current language is treated as empty, so no row matches it.
            String currentLanguage = (LocaleHelper.language != null ? LocaleHelper.language : "");
            // The check mark is hidden on other rows, since a recycled row may still show it.
            if (language.equals(currentLanguage)) {
                check.setVisibility(View.VISIBLE);
            } else {
                check.setVisibility(View.GONE);
            }


        // Each bind attaches a new listener that captures this row's language.
        layout.setOnClickListener(new LanguageClickListener(this, language));
    }

    /** Returns the number of languages. */
    @Override
    public int getItemCount() {
        return languages.size();
    }

    /**
     * Creates an adapter for supported languages.
     */
    public LanguageAdapter(List<String> languages, Context context) {
        this.languages = languages;
        this.context = context;
    }

    /**
     * Holds one language row.
     */
    public static class LanguageViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public RelativeLayout layout;
        public ImageView checkImage;

        public LanguageViewHolder(View v) {
            super(v);

            // These ids have to exist in the language_adapter layout, or the fields are null.
            nameText = (TextView) v.findViewById(R.id.languageName);
            layout = (RelativeLayout) v.findViewById(R.id.languageLayout);
            checkImage = (ImageView) v.findViewById(R.id.languageCheckImage);
        }
    }
}
