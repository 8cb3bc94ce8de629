/*
 * Turns the direct child nodes of a parsed HTML element into a list of Android views, in document
 * order. Consecutive ordinary nodes are collected as raw HTML and flushed into a TextView whenever
 * an image, embed or link node appears. Images become ImageViews that load asynchronously: GIFs go
 * through Ion via InterpalsAdvanced.route, and others go through Picasso. A callback later sizes
 * each one from the display width. Embeds become a WebView showing a YouTube iframe, and links
 * become a transparent WebView whose clicks are handed to an external ACTION_VIEW intent.
 */
package com.garvenia.ipadvanced.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvenia.ipadvanced.InterpalsAdvanced;
import com.garvenia.ipadvanced.ui.view.FixedAspectRatioFrameLayout;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Node;

public class ProfileData {

    /**
     * Only the element's direct children are checked by name, so an image nested inside, for
     * example, a paragraph stays part of that paragraph's outerHtml and renders in a TextView
     * rather than as an ImageView.
     */
    public static List<View> parseData(Node element, Context context) {
        List<View> views = new ArrayList<>();
        // Holds the outerHtml of consecutive nodes that get no view of their own, until the next
        // special node or the end of the loop flushes it.
        StringBuilder currentText = new StringBuilder();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Display width in pixels is read once and captured by the image callbacks, which use it
        // to derive each image's height.
        final int width = display.getWidth();

        for (int i = 0; i < element.childNodes().size(); i++) {
            final Node node = element.childNodes().get(i);

            if (node.nodeName().equals("img")) {
                // Flushing before the image keeps text and images in their original order; the
                // buffer is flushed even when empty, so two adjacent images get an empty TextView
                // between them.
                views.add(buildTextView(currentText, context));
                currentText = new StringBuilder();
                // The loader is chosen only by the src suffix: "/a/b.gif" goes to Ion, and
                // "/a/b.jpg" or "/a/b.gif?x=1" goes to Picasso.
                if (node.attr("src").endsWith(".gif")) {

                    final ImageView imageView = new ImageView(context);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    try {
                        // The src is appended directly to the site host, so it is treated as a
                        // site-relative path.
                        Ion.with(imageView).smartSize(true).load(InterpalsAdvanced.route("http://interpals.net" + node.attr("src"))).setCallback(new FutureCallback<ImageView>() {
                            @Override
                            public void onCompleted(Exception e, ImageView result) {
                                try {
                                    // Height keeps the drawable's aspect ratio at the display
                                    // width, using integer arithmetic: with width 1080 and a
                                    // 400x300 drawable, 1080*300/400 = 810.
                                    int height = width * imageView.getDrawable().getBounds().height() / imageView.getDrawable().getBounds().width();
                                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    // Any failure here, such as no drawable after a failed load,
                                    // is swallowed and leaves the view at its default layout.
                                    imageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                                } catch (Exception ex) {
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                    // The view is added at once with no size set; it only gets its final size when
                    // the load callback runs.
                    views.add(imageView);
                } else {
                    final ImageView imageView = new ImageView(context);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    Picasso.with(context).load("http://interpals.net" + node.attr("src").replace("https://", "http://")).into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            try {
                                int height = width * imageView.getDrawable().getBounds().height() / imageView.getDrawable().getBounds().width();
                                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                imageView.setAdjustViewBounds(true);
                                // Unlike the GIF branch, width is MATCH_PARENT and only the
                                // computed height is fixed.
                                imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                                Log.e("InfoBlock", "w=" + width + " h=" + height);
                            } catch (Exception ex) {
                                Log.e("InfoBlock", "Error loading block", ex);
                            }
                        }

                        @Override
                        public void onError() {
                            // On a failed load the ImageView stays empty with its default layout.
                            Log.e("InfoBlock", "Error loading block");
                        }
                    });

                    views.add(imageView);

                }
            } else if (node.nodeName().equals("embed")) {
                views.add(buildTextView(currentText, context));
                currentText = new StringBuilder();
                WebView webView = new WebView(context);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setLoadsImagesAutomatically(true);
                // setSavePassword is called only on API 18 and below.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    webView.getSettings().setSavePassword(false);
                }
                String src = node.attr("src");
                String youtubeId = src.substring(src.indexOf("/v/") + 3, src.contains("&") ? src.indexOf("&") : src.length());
                // The id is percent-encoded and then HTML-escaped before it replaces "###" inside
                // the single-quoted src attribute.
                webView.loadData("<html><head></head><body style='margin: 0px;'><iframe width='100%' height='100%' allowfullscreen='0' src='http://www.youtube.com/embed/###' style='border: 0px;'></iframe></body></html>"
                        .replace("###", TextUtils.htmlEncode(Uri.encode(youtubeId))), "text/html; charset=UTF-8", null);
                // The WebView fills this frame, and the frame rather than the WebView is what goes
                // into the list.
                FixedAspectRatioFrameLayout frameLayout = new FixedAspectRatioFrameLayout(context);
                frameLayout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                views.add(frameLayout);
            } else if (node.nodeName().equals("a")) {
                views.add(buildTextView(currentText, context));
                currentText = new StringBuilder();
                // Link nodes are rendered from their own HTML in a WebView that starts invisible,
                // with a transparent background and a 200px minimum height, until the page
                // finishes.
                final WebView webView = new WebView(context);
                webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                webView.setMinimumHeight(200);
                webView.setVisibility(View.INVISIBLE);
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        view.setBackgroundColor(Color.TRANSPARENT);
                        // new Handler() binds to the current thread's looper, and a zero delay
                        // still defers the visibility change to a later message rather than making
                        // it inside this callback.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                webView.setVisibility(View.VISIBLE);
                            }
                        }, 0);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (url.contains("url_redirect.php?href=")) {
                            url = URLDecoder.decode(url.substring(url.indexOf("url_redirect.php?href=") + "url_redirect.php?href=".length()));
                        }
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // no app opens this link
                        }
                        // Returning true for every URL means the WebView itself never navigates;
                        // each click opens an external activity, and the click does nothing when
                        // no app handles the link.
                        return true;
                    }

                });
                // The base URL makes relative hrefs in the anchor resolve against the site host.
                views.add(webView);
                webView.loadDataWithBaseURL("http://www.interpals.net", node.outerHtml(), "text/html", "utf-8", "");
            } else {
                // Text nodes and every other tag are kept as raw HTML for the next TextView.
                currentText.append(node.outerHtml());
            }
        }
        // Unlike the flushes inside the loop, the final flush is skipped when nothing is pending.
        if (currentText.length() > 0) {
            views.add(buildTextView(currentText, context));
        }
        return views;
    }

    /**
     * The caller must replace the builder after this call, because it is read but not cleared.
     */
    private static View buildTextView(StringBuilder builder, Context context) {
        TextView textView = new TextView(context);
        textView.setText(Html.fromHtml(builder.toString()));
        return textView;
    }


}
