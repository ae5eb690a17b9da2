/*
 * Shows the about screen: a WebView loads the agreement page from the server, and two TextViews
 * render fixed HTML snippets whose links can be tapped.
 */
package net.zenvevan.iCare;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.webkit.WebView;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {
  /**
   * HTML with one anchor; Html.fromHtml turns it into styled text with a link span, which the
   * movement method set in onCreate makes clickable.
   */
  public static String webAddressHtml =
      "[我好了]网址: <a href=\"http://www.care-portal.example\">http://www.care-portal.example</a>";
  public static String privacyHtml =
      "了解[我好了]<a href=\"http://care-portal.example/php/pages/common/privacy_policy.php\">《隐私协议》</a>";


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);
    WebView webView = (WebView) findViewById(R.id.agreement);
    webView.loadUrl("http://care-portal.example/php/pages/agreement/agree_d.php");
    TextView text = (TextView) findViewById(R.id.webAddress);
    text.setText(Html.fromHtml(webAddressHtml));
    // Without a movement method the link spans still render, but tapping them does nothing.
    text.setMovementMethod(LinkMovementMethod.getInstance());

    text = (TextView) findViewById(R.id.privacy);
    text.setText(Html.fromHtml(privacyHtml));
    text.setMovementMethod(LinkMovementMethod.getInstance());
  }
}
