/*
 * Shows a web page in a WebView under a custom action-bar title, taking both from the intent
 * extras "url" and "tittle". A progress bar is hidden once a page finishes loading. With no
 * extras, only the layout is shown.
 */
package lk.hire1.passenger;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CompanyDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_details);
        ActionBar actBar = getSupportActionBar();
        if (actBar != null) {
            // Zero elevation removes the action bar's shadow so it sits flush with the content.
            actBar.setElevation(0);
            actBar.setHomeButtonEnabled(true);
        }
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            final ProgressBar progressBar=(ProgressBar) findViewById(R.id.progressBar);
            WebView mWebview = (WebView) findViewById(R.id.webView);
            // The page loads from the "url" extra.
            mWebview.loadUrl(bundle.getString("url"));
            // Setting any WebViewClient keeps navigation inside this WebView instead of handing
            // links to a browser.
            mWebview.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    // This runs on every finished page, but the bar is never shown again, so later
                    // navigations have no progress indicator.
                    progressBar.setVisibility(View.GONE);
                }
            });
            if(actBar!=null){
                // The title is set only when an action bar exists and extras were given.
                setTittle(bundle.getString("tittle"), actBar);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Blanks and hides the built-in title, then shows the inflated view holding the text instead.
     */
    private void setTittle(String txt, ActionBar actionBar) {
        actionBar.setTitle("");
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(getCustomActionBar(txt));
    }

    private View getCustomActionBar(String tittle) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; setCustomView attaches it to the action bar afterwards.
        View customView = inflater.inflate(R.layout.custome_action_bar_raw, null, false);

        TextView tittleText = (TextView) customView.findViewById(R.id.custom_actbar_txt);
        tittleText.setText(tittle);
        return customView;
    }
}
