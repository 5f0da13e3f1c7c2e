/*
 * Renders a single article in a WebView. initWebView sets up the view settings, link handling and
 * a JavaScript bridge. loadContent then builds a full HTML page whose stylesheet is made by
 * filling CSS_TEMPLATE_STRING through MessageFormat. initWebView must run before loadContent or
 * updateBlock, because the font size and the image-blocking rule are read through the ExManager it
 * stores. A tapped link leaves the page for an external viewer. A tapped image reaches
 * ImageListener through a script injected after each page finishes loading.
 */
package com.caldevik.guokereader.ui.other;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caldevik.common.page.ExManager;
import com.caldevik.guokereader.R;
import com.caldevik.guokereader.data.Settings;
import com.caldevik.guokereader.data.result.content.Article;

import java.text.MessageFormat;

public class WebViewEx extends WebView {
    /**
     * This is a MessageFormat pattern. '{' and '}' give literal braces, ''myfont'' gives 'myfont',
     * and {0} to {11} are filled by getCSS. The quotes around the font url are taken as
     * MessageFormat quoting, so the url comes out unquoted, which CSS still accepts. Any new
     * literal brace or apostrophe must be quoted the same way, or the format call will misread it.
     */
    private static final String CSS_TEMPLATE_STRING =
        "html '{' background-color: #ffffff;} "+
        " \n@font-face '{' font-family: ''myfont''; src: url('file:///android_asset/fonts/myfont.ttf'); '}'\n"+
        "body '{'\n" +
        "    margin: 0 auto;\n" +
        "    padding: 1.2em;\n" +
        "    padding-top:0.3em;\n" +
        "    max-width: 100%;\n" +
        "    font-family: {0};\n" +
        "    font-size:  {1}px;\n" +
        "    line-height: 1.5em;\n" +
        "    color: #333333;\n" +
        "    background-color: #ffffff;\n" +
        "    -webkit-box-shadow: 0 0 0px rgba(0, 0, 0, 0.4);\n" +
        "    -moz-box-shadow: 0 0 0px rgba(0, 0, 0, 0.4);\n" +
        "    box-shadow: 0 0 0px rgba(0, 0, 0, 0.4);\n" +
                "\t max-width: 100%;   word-wrap: break-word;word-break:break-all;'}'\n" +

        "h1 '{'\n" +
        "    line-height: 1.3em;\n" +
                 "\tfont-size: {2}px;   color: {3} ;'}'\n" +
        "\n" +

        "h2 '{'color:  {4} ;font-size:  {5}px;'}' " +
                "a '{'color: {6};text-decoration: none;'}'" +
                "b '{'color: {7};'}'"+
                "img'{'width:100%!important;height:auto!important;margin:2px;'}' " +
        "\n"+ "from '{'color: #f5f5f2;padding: 0;margin: 2px 0 0;font-size: {8}px;line-height: 14px;\n'}'"
        +"\n"+ "#news_from '{'padding: 7px 10px;top: 10px;left: -10px;background: {9};text-align: center;padding-right:14px;" +
                " padding-left:14px; padding-top:8px; padding-bottom:8px; '}'"
        +"\n"+ "#news_date '{'right:5%;position:absolute;font-size:{10}px;color:{11};'}'"
        +"\n"+ "embed '{'max-width: 100%;'}'"
        +"\n"+ "iframe '{'max-width: 100%; '}'"
            ;

    private int mFontSize;
    private ExManager mExManager;
    public WebViewEx(Context context){
        super(context);
    }
    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public WebViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public WebViewEx(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
    }

    @SuppressLint("JavascriptInterface")
    public void initWebView(ExManager manager){
        // Stored first because updateBlock, called below, and later getFontSize both read settings
        // through it.
        mExManager=manager ;
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Serves a cached copy whenever one exists, even an expired one, and goes to the network
        // only on a miss.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        mFontSize=Settings.getInt(getContext(), "setting_font_size", Settings.DEFAULT_CONTENT_FONT_SIZE);

        // The image rule is applied here at setup. It does not follow later changes to the setting
        // or the connection unless updateBlock is called again.
        updateBlock();

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        setClickable(true);
        setLongClickable(true);
        setFocusable(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,final String url) {
                // Every link tap is handed to another app, and returning true keeps the WebView
                // from navigating itself. With show_url_dlg set, the URL opens only after the user
                // confirms in a dialog.
                boolean show_url_dlg = com.caldevik.guokereader.data.Settings.getBoolean(getContext(), "show_url_dlg", false);
                if(show_url_dlg){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setTitle("提示");
                    builder.setMessage("确定打开链接 " + url + " ?");
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            openUrl(url);

                        }
                    });
                    builder.create().show();
                }else{
                    openUrl(url);
                }

                return true;
            }

            private void openUrl(String url){
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                getContext().startActivity(intent);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after load so every img element exists when the script walks the page.
                // Images added later by page scripts get no handler.
                addImageClickListener(view); // 在此处添加图片点击处理
            }
        });
        // The name must match window.imagelistner in the injected script. openImage is the only
        // method the bridge exposes.
        addJavascriptInterface(new ImageListener(getContext()), "imagelistner");
    }



    /**
     * Binds a click handler to every img through a javascript: URL. Each handler passes the
     * image's src to ImageListener.openImage.
     */
    private void addImageClickListener(WebView webView) {

        // 这段js函数的功能就是遍历所有的img元素，并添加onclick函数，在还是执行的时候调用本地接口传递url过去
        webView.loadUrl("javascript:(function(){" +
                "var objs = document.getElementsByTagName(\"img\"); "
                + "for(var i=0;i<objs.length;i++)  " + "{"
                + "    objs[i].onclick=function()" + "      {"
                + "          window.imagelistner.openImage(this.src);"
                + "      }  " + "}" + "})()");
    }

    class ImageListener {
        private Context context;

        public ImageListener(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void openImage(String img) {
            Intent intent = new Intent();
            intent.putExtra("image", img);
            intent.setClass(context, ImageViewer.class);
            context.startActivity(intent);
        }
    }
    public void loadContent(Article article){
        if (article == null) return;
        mFontSize=Settings.getInt(getContext(), "setting_font_size", Settings.DEFAULT_CONTENT_FONT_SIZE);
        String site_name = "果壳网";
        // Badge text defaults to 果壳网 unless the article's minisite gives a name. getCSS repeats
        // the same fallback to pick the badge colour.
        if(article!=null && article.getResult()!=null && article.getResult().getMinisite()!=null && article.getResult().getMinisite().getName() !=null )
            site_name = article.getResult().getMinisite().getName();

        StringBuilder html = new StringBuilder();
        if(article!=null)
        {
            html.append("<html><head>");
            html.append("<meta name=\"viewport\" content=\"width=100%; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\" />");
            html.append(getPageCSS(article));
            html.append("</head><span id=\"news_from\"" + ">" + " <from>" + TextUtils.htmlEncode(site_name) + "</from>" + "</span>");
            // Keeps the first 16 characters and turns 'T' into a space, leaving the date, hours
            // and minutes of an ISO-style timestamp. getResult() must be non-null and the string
            // at least 16 characters long, or this line throws.
            String datePub = article.getResult().getDatePublished().substring(0, 16).replace("T", " ");
            html.append("<span id=\"news_date\" >" + TextUtils.htmlEncode(datePub) + "</span>");
            String title = article.getResult().getTitle();
            // Site name and title are HTML-escaped, and a null title shows as the text null. The
            // content below is inserted as raw HTML so its markup renders.
            html.append("<h1>" + (title == null ? "null" : TextUtils.htmlEncode(title)) + "</h1><hr>");
            html.append("<body>");
            html.append("<p>" + article.getResult().getContent() + "<p>");
            html.append("</body></html>");
        }
        // Relative URLs in the content resolve against this base directory. Network images may
        // still be blocked by updateBlock.
        loadDataWithBaseURL("file:///mnt/sdcard/.com.caldevik.guokr/", html.toString(), "text/html", "utf-8", null);
    }

    /**
     * Maps the stored size index to pixels: 0→25, 1→22, 2→18, 3→15, 4→12. Any other value falls
     * back to 18.
     */
    private int getFontSize()
    {
        int font = mExManager.getConfigureManager().getIntSetting("setting_font_size",Settings.DEFAULT_CONTENT_FONT_SIZE);
        switch (font)
        {
            case 0: return 25;
            case 1: return 22;
            case 2: return 18;
            case 3: return 15;
            case 4: return 12;
            default: return 18;
        }
    }

    private StringBuilder getPageCSS(Article article){

        int fsize = getFontSize();

        StringBuilder cssContent = new StringBuilder();
        cssContent.append("<style type=\"text/css\">");
        cssContent.append(getCSS(article,fsize));
        cssContent.append("</style>");
        return cssContent;
    }

    /**
     * Picks one of five theme colours from the name's hash, so a given site name always gets the
     * same badge colour. Java's % keeps the sign of the dividend, so a hash of -7 gives -2, which
     * is flipped to index 2. That leaves the index always in 0..4.
     */
    private String getFromColor(String fromName ){
        int hash=fromName.hashCode();
        int index = hash % 5;
        if (index < 0) {
            index = -index;
        }
        switch (index){
            case 0:
                return colorToString(getResources().getColor(R.color.them_x1_color));
            case 1:
                return colorToString(getResources().getColor(R.color.them_x2_color));

            case 2:
                return colorToString(getResources().getColor(R.color.them_x3_color));
            case 3:
                return colorToString(getResources().getColor(R.color.them_x4_color));

            case 4:
                return colorToString(getResources().getColor(R.color.them_x5_color));

            default:
                return colorToString(getResources().getColor(R.color.them_x1_color));
        }
    }


    /**
     * Drops the alpha byte and prints six uppercase hex digits, e.g. 0xFF4BA733 becomes #4BA733.
     */
    public static String colorToString(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }
    private String getCSS(Article article,int fontSize){

        String fontName = "'myfont'";
        String site_name = "果壳网";
        if(article.getResult().getMinisite() !=null && article.getResult().getMinisite().getName() !=null )
            site_name = article.getResult().getMinisite().getName();
        // Arguments fill {0} to {11} in order, with sizes derived from the base. At 18 px, h1 is
        // 24, h2 is 20, the source badge is 13 and the date is 12. Sizes are passed as strings so
        // MessageFormat inserts them without locale number formatting.
        return MessageFormat.format(CSS_TEMPLATE_STRING, fontName, String.valueOf(fontSize),
                String.valueOf(fontSize + 6), "#191919", "#4ba733", String.valueOf(fontSize + 2),
                colorToString(getResources().getColor(R.color.them_x2_color)) ,colorToString(getResources().getColor(R.color.them_x4_color)),
        String.valueOf(fontSize-5), getFromColor(site_name),String.valueOf(fontSize-6),"rgb(142, 131, 131)");
    }

    /**
     * Sets whether network images load. Rule 0 blocks them unless Wi-Fi is connected, rule 1 never
     * blocks, and any other value always blocks.
     */
    public void updateBlock(){
        WebSettings webSettings = getSettings();
        int mode=mExManager.getConfigureManager().getIntSetting("setting_download_image",Settings.DEFAULT_IMAGE_DOWNLOAD_RULE);
        if(mode ==0){
            boolean isWifiConnected= mExManager.getConfigureManager().getWifiConnected();
            webSettings.setBlockNetworkImage(!isWifiConnected);
        }else{
            if(mode ==1){
                webSettings.setBlockNetworkImage(false);
            }else{
                webSettings.setBlockNetworkImage(true);
            }
        }
    }

}
