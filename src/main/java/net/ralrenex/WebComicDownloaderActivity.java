/*
 * Lets the user browse in an embedded WebView and, on a menu action, collects every img URL on the
 * current page and hands them to a background download task. The save action starts a worker
 * thread that waits for the page to finish loading, copies its cookie and signals a Handler on the
 * UI thread. The Handler injects JavaScript that reports the page title, location parts and image
 * list through prompt(), tagged with a fresh random token. The chrome client intercepts only that
 * prompt, and the nested interface asks for a save name before starting the task. The task's
 * callbacks either finish the activity with the saved path or show an error.
 */
package net.ralrenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;

import net.ralrenex.task.WebComicDownloadAsyncTask;
import net.ralrenex.task.WebComickDownloadAsyncTaskCallback;
import net.ralrenex.util.Path;

@SuppressLint("HandlerLeak")
public class WebComicDownloaderActivity extends SherlockFragmentActivity
                                        implements Runnable , WebComickDownloadAsyncTaskCallback,
                                                   TextView.OnEditorActionListener{

    class WebComicDownloaderWebChromeClient extends WebChromeClient{
        /**
         * Shows the progress wrapper while a page loads and hides it once progress reaches 100;
         * for example, 40 keeps it visible.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress){
            final View pBarWrapper = findViewById(R.id.webFrameLayout);
            final ProgressBar pBar = (ProgressBar)findViewById(R.id.progressBar);
            pBar.setProgress(newProgress);
            if(newProgress==100){
                pBarWrapper.setVisibility(View.GONE);
            }else{
                pBarWrapper.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, JsPromptResult result){
            final String token = getComicToken;
            // Only a prompt whose message equals the pending token is taken; prompts raised by the
            // page itself get the default handling.
            if(token==null || !token.equals(message)){
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
            // The token is single use and is cleared before the data is handled, so a repeated
            // prompt with the same message falls through to the default handling.
            getComicToken = null;
            // Returning true means no dialog is shown, so the script's prompt call has to be
            // answered here.
            result.confirm();
            try{
                // The injected script builds the array in the order title, protocol, host, path
                // name, then the image sources joined with '|'; this matches the parameters of
                // getImages.
                final JSONArray args = new JSONArray(defaultValue);
                getComicInterface.getImages(args.getString(0),
                                            args.getString(1),
                                            args.getString(2),
                                            args.getString(3),
                                            args.getString(4));
            }catch(JSONException e){
                // Malformed data means no name dialog follows, so the wait dialog is closed here
                // instead.
                if(waitDialog!=null){
                    waitDialog.dismiss();
                }
                waitDialog = null;
            }
            return true;
        }
    }

    class WebComicDownloaderWebViewClient extends WebViewClient{
        /**
         * Volatile because the load callbacks write it on the UI thread while run() polls it from
         * the worker thread.
         */
        private volatile boolean isLoaded=false;
        private EditText textView;
        private String cookie;
        private Activity mActivity;

        public WebComicDownloaderWebViewClient( Activity activity ,
                                                EditText textView){
            this.mActivity = activity;
            this.textView  = textView;
        }

        public boolean isLoaded(){
            return this.isLoaded;
        }

        public String getCookie(){
            return this.cookie;
        }

        @Override
        public void onPageStarted(WebView view,String url,Bitmap favicon){
            super.onPageStarted(view,  url, favicon);
            // Keeps the address bar in step with every navigation, including ones started by links
            // inside the page.
            textView.setText(url);
            // Reset on each new load, so a save request made mid-load waits for this page to
            // finish.
            isLoaded = false;
        }

        @Override
        public void onPageFinished(WebView view,String url){
            super.onPageFinished(view,  url);
            mActivity.setTitle(view.getTitle());
            // Cookie for the finished URL; run() copies it to the activity, and from there it is
            // passed to the download task.
            cookie = CookieManager.getInstance().getCookie(url);
            isLoaded = true;
        }
    }

    /**
     * Receives the scraped page data, asks for a save name and starts the download task with the
     * size limits fixed at construction.
     */
    final class GetComicJavaScriptInterface {

        private Activity activity;
        private WebComickDownloadAsyncTaskCallback callback;
        private int comicPageWidth;
        private int comicPageHeight;
        private int comicPageDataSize;

        GetComicJavaScriptInterface( Activity activity ,
                                     WebComickDownloadAsyncTaskCallback callback ,
                                     int comicPageWidth ,
                                     int comicPageHeight,
                                     int comicPageDataSize){
            this.activity = activity;
            this.callback = callback;
            this.comicPageWidth = comicPageWidth;
            this.comicPageHeight = comicPageHeight;
            this.comicPageDataSize = comicPageDataSize;
        }

        /**
         * Closes the wait dialog and shows a name dialog prefilled with the given title. A
         * rejected or already used name shows a toast and calls this method again with the typed
         * name, so the dialog reappears until an acceptable name is chosen or the user cancels.
         */
        public void getImages(String title,
                              String protocol,
                              String host,
                              String path,
                              String images_string){
            final GetComicJavaScriptInterface jsInterface = this;
            final String f_protocol=protocol;
            final String f_host=host;
            final String f_path=path;
            final String f_images_string=images_string;
            final EditText editView = new EditText(WebComicDownloaderActivity.this);
            // The cookie comes from the activity field that run() filled, not from the WebView
            // client directly.
            final String cookie = ((WebComicDownloaderActivity)activity).getCookie();

            if(waitDialog!=null){
                waitDialog.dismiss();
            }
            waitDialog = null;

            editView.setText(title);
            new AlertDialog.Builder(WebComicDownloaderActivity.this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle("保存名")
            .setView(editView)
            .setPositiveButton("ダウンロード",
                               new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Newlines become spaces so a multi-line title yields one line; for example,
                    // a, newline, b becomes "a b".
                    String inputTitle = editView.getText().toString().replaceAll("\n", " ");
                    // reject names containing any character not allowed in file names
                    if(!inputTitle.matches("(?s).*[\\\\/:*?<>|\"].*") &&
                           inputTitle.indexOf(" ")!=1       &&
                           (!inputTitle.equals("."))        &&
                           (!inputTitle.equals(".."))){
                        // Files and directories both count, so an existing entry with that name
                        // sends the user back to the dialog instead of starting a download.
                        final File testFile = new File(Path.getWebComicSavePath(inputTitle));
                        if(testFile.isFile() || testFile.isDirectory()){
                            Toast.makeText(WebComicDownloaderActivity.this,
                                           "既に同じ名前のファイルがあります",
                                           Toast.LENGTH_LONG).show();
                            jsInterface.getImages(inputTitle,
                                                  f_protocol,
                                                  f_host,
                                                  f_path,
                                                  f_images_string);
                        }else{
                            jsInterface.downloadImages(inputTitle,
                                                       f_protocol,
                                                       f_host,
                                                       f_path,
                                                       f_images_string,
                                                       cookie);
                        }

                    }else{
                        Toast.makeText(WebComicDownloaderActivity.this,
                                       "使用できない文字列が含まれています", Toast.LENGTH_LONG).show();
                        jsInterface.getImages(inputTitle,
                                              f_protocol,
                                              f_host,
                                              f_path,
                                              f_images_string);
                    }
                }
            }).setNegativeButton("キャンセル",
                                 new DialogInterface.OnClickListener(){
                // Cancel only closes the dialog; nothing is downloaded, and the wait dialog is
                // already gone.
                public void onClick(DialogInterface dialog, int whichButton) {}
            }).show();
        }

        /**
         * Starts a new asynchronous task per call; the callback given here is the activity, which
         * implements onCompleteDownload and onFailedDownload.
         */
        public void downloadImages(String title,
                          String protocol,
                          String host,
                          String path,
                          String images_string,
                          String cookie){
            WebComicDownloadAsyncTask
                webComicDownloadAsyncTask = new WebComicDownloadAsyncTask(this.activity,
                                                                          this.callback,
                                                                          cookie,
                                                                          comicPageWidth,
                                                                          comicPageHeight,
                                                                          comicPageDataSize);
            // Arguments keep the order the script produced, with the user's chosen name in place
            // of the page title.
            webComicDownloadAsyncTask.execute(title,
                                              protocol,
                                              host,
                                              path,
                                              images_string);

        }
    }

    /**
     * Static, so it is shared by every instance of this activity; it is set in _getComic and
     * closed by getImages or by a parse failure in onJsPrompt.
     */
    private static ProgressDialog waitDialog;

    private final static int MENU_ID_GET_COMIC = 2;

    private final static int MENU_ID_CLOSE = 3;

    private EditText textView;

    private WebView  webView;

    /**
     * Written by the worker thread in run() just before it signals the handler, then read by
     * getImages.
     */
    private String cookie;

    /**
     * A new worker is created for each save request.
     */
    private Thread thread;

    private WebComicDownloaderWebViewClient webViewClient;

    private GetComicJavaScriptInterface getComicInterface;

    /**
     * Token expected as the prompt() message; it is null when no injected script is pending.
     */
    private String getComicToken;

    /**
     * Created while the activity is constructed on the main thread, so its messages run there;
     * this lets the worker thread hand off the WebView call.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A fresh token per request means a prompt carrying an older token no longer matches.
            getComicToken = newGetComicToken();
            // The script reads the resolved src of every img element, plus the document title and
            // the protocol, host and path of the page. It passes them as a JSON array through
            // prompt, with the token as the message.
            webView.loadUrl(
            "javascript:"                                                              +
            "var d=document;"                                                          +
            "var l=window.location;"                                                   +
            "var imgs=d.getElementsByTagName('img');"                                  +
            "var s=[];"                                                                +
            "for(var i=0;i<imgs.length;i++){s.push(imgs[i].src);}"                     +
            "prompt('" + getComicToken + "', JSON.stringify([d.title, l.protocol, l.host, l.pathname, s.join('|')]));"
            );
        }
    };

    /**
     * Turns 16 random bytes into 32 lowercase hex digits, two per byte; %x formats a Byte as
     * unsigned, so -1 yields ff, not a minus sign.
     */
    private String newGetComicToken(){
        final byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        final StringBuilder sb = new StringBuilder();
        for(byte b : bytes){
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }


    public String getCookie(){
        return cookie;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden on entry even though the address bar is editable.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Applied before setContentView so the inflated layout uses the light theme with a
            // dark action bar.
            this.setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
        }

        //画面レイアウト生成
        setContentView(R.layout.web_comic_web_view);

        //ウェブコミック画像サイズ制限
        int comicPageWidth     = 300;
        int comicPageHeight    = 300;
        int comicPageDataSize  = 50;

        //アドレスバーを取得
        this.textView = (EditText)findViewById(R.id.textView);
        // The address bar's search or Enter action is handled by onEditorAction.
        this.textView.setOnEditorActionListener(this);

        //WebViewClientを生成
        this.webViewClient = new WebComicDownloaderWebViewClient( this,
                                                          this.textView);

        //WebViewを取得
        this.webView = (WebView) findViewById(R.id.webview);
        this.webView.setWebViewClient(new WebViewClient() {
        });
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The three size limits above are passed unchanged to every download task through this
        // interface object.
        this.getComicInterface = new GetComicJavaScriptInterface(this,
                                                                 this,
                                                                 comicPageWidth,
                                                                 comicPageHeight,
                                                                 comicPageDataSize);
        // Replaces the placeholder client set above; it must be installed before loadUrl so the
        // first page already updates the address bar and load state.
        this.webView.setWebViewClient(this.webViewClient);
        this.webView.setWebChromeClient(new WebComicDownloaderWebChromeClient());

        //前回閲覧ページをロード
        final SharedPreferences sp
            = PreferenceManager.getDefaultSharedPreferences(this);
        // Reopens the page saved by the last successful download; the key is written only in
        // onCompleteDownload, and otherwise a search page loads.
        final String url
            = sp.getString("lastWebComicViewURL",
                           "http://www.google.co.jp/search?q=%E3%82%A6%E3%82%A7%E3%83%96%E6%BC%AB%E7%94%BB");
        this.webView.loadUrl(url);

        //説明パネル表示
        final boolean isShowWebComicDownloaderExplain
            = sp.getBoolean("isShowWebComicDownloaderExplain",true);
        // Shown on every start until the user ticks the checkbox in the explanation dialog.
        if(isShowWebComicDownloaderExplain){
            showExplain();
        }

        // The home button acts as back and ends the activity through finish() in
        // onMenuItemSelected.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle("戻る");
    }

    /**
     * Inflates the explanation layout into a dialog; OK with the box ticked stores false under the
     * key onCreate reads, so the dialog is not shown again.
     */
    private void showExplain(){
        LayoutInflater inflater = LayoutInflater.from(this);
        final View layout = inflater.inflate( R.layout.web_comic_downloader_explain_dialog,
                                        (ViewGroup)findViewById(R.id.layout_root));
        final CheckBox checkBox = (CheckBox)layout.findViewById(R.id.checkBox);
        final WebComicDownloaderActivity activity = this;

        new AlertDialog.Builder(this)
        .setView(layout)
        .setPositiveButton( "OK",
                            new DialogInterface.OnClickListener(){
            public void onClick( DialogInterface dialog,
                                 int whichButton) {
                if(checkBox.isChecked()){
                    final SharedPreferences sp
                        = PreferenceManager.getDefaultSharedPreferences(activity);
                    final SharedPreferences.Editor ed
                        = sp.edit();
                    ed.putBoolean("isShowWebComicDownloaderExplain", false);
                    ed.commit();
                }
                dialog.cancel();
            }
        }).show();
    }


    /**
     * Loads the typed text as a URL when java.net.URL accepts it, otherwise runs it as a search.
     */
    public boolean onEditorAction( TextView v ,
                                   int actionId ,
                                   KeyEvent event) {
        boolean handled = false;
        // The search action counts with or without a KeyEvent; otherwise only the Enter key does.
        if(actionId==EditorInfo.IME_ACTION_SEARCH ||
           (event!=null && event.getKeyCode()==KeyEvent.KEYCODE_ENTER)){
            final String urlString = textView.getText().toString();
            boolean isUrl = true;
            try {
                // Only parses; URL rejects text with no scheme, so a bare host name is searched
                // rather than opened.
                new URL(urlString);
            } catch (MalformedURLException e) {
                isUrl = false;
            }
            if(isUrl){
                webView.loadUrl(urlString);
            }else{
                try {
                    // The text is form-encoded: spaces become + and non-ASCII characters become
                    // UTF-8 percent escapes.
                    webView.loadUrl("https://www.google.co.jp/search?q="+URLEncoder.encode(urlString ,
                                                                                           "UTF-8"));
                } catch (UnsupportedEncodingException e) { }
            }
            // Both branches count as handled, so the editor does no further processing of this
            // action.
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and falls through to the default behaviour only
        // when there is no page to return to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onMenuItemSelected(int id , MenuItem item) {
        // Unknown ids return false so that other handlers can process them.
        boolean isSelected = true;
        switch (item.getItemId()) {
            case MENU_ID_GET_COMIC:
                _getComic();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                isSelected = false;
                break;
        }
        return isSelected;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuItem item
            = menu.add( Menu.NONE , MENU_ID_GET_COMIC , Menu.NONE ,
                        R.string.menu_read_by_ralrenex);
        item.setIcon(android.R.drawable.ic_menu_save);
        // Keeps the save item in the action bar at all times rather than in the overflow menu.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    private void _getComic(){
        // Downloads need mounted external storage, so without it no dialog or worker is started.
        if(!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "SDカードが挿入されていません", Toast.LENGTH_LONG).show();

        } else {
            this.waitDialog = new ProgressDialog(this);
            this.waitDialog.setMessage("画像の一覧を取得中...");
            this.waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The spinner stays up through the wait in run() and the script round trip until
            // getImages or onJsPrompt closes it.
            this.waitDialog.show();
            // The wait runs off the UI thread because run() polls and sleeps.
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    @Override
    public void run() {
        // Polls every millisecond until onPageFinished sets the flag, which onPageStarted clears
        // again for each new load.
        while(!webViewClient.isLoaded()){
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            // Adds a one-second pause after the load finishes before the cookie is copied and the
            // images are read.
            Thread.sleep(1000);
        } catch (InterruptedException e) { }
        this.cookie = this.webViewClient.getCookie();
        // The WebView must be used from the UI thread, so script injection is posted to the
        // handler rather than run here.
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onCompleteDownload(String path) {
        // A null path shows the no-comic-sized-images message and leaves the activity open so
        // another page can be tried.
        if(path==null){
            Toast.makeText(this,"このページには漫画サイズの画像がありません", Toast.LENGTH_LONG).show();
            return;
        }

        //閲覧中のURLを保存
        final SharedPreferences sp
            = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor ed
            = sp.edit();
        // Stored so the next start of this activity reopens the same page.
        ed.putString("lastWebComicViewURL", this.webView.getUrl());
        ed.commit();

        //画面遷移,Activity終了
        Intent data = new Intent();
        // The caller receives the saved location under the PATH extra, with RESULT_OK.
        data.putExtra("PATH", path);
        this.setResult(Activity.RESULT_OK,data);
        finish();
    }

    @Override
    public void onFailedDownload(String errorMessage) {
        // Failures only show the message; the activity stays open for another attempt.
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

}
