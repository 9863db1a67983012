/*
 * Stand-in for the WebView's engine (the renderer), which can't be had here: a Robolectric shadow
 * that completes each loadUrl with the client callbacks, gives the view the frame its parent sets,
 * and paints every page as a plain page that shows only its background colour (white unless
 * setBackgroundColor changes it), for drawing and for capturePicture alike.
 */
package com.elrodex.hello.stubs;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowEngineWebView extends ShadowWebView {
    private int background = Color.WHITE;

    @Implementation
    protected void loadUrl(String url) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }

    @Implementation
    protected void setBackgroundColor(int color) {
        background = color;
    }

    @Override
    public int getBackgroundColor() {
        return background;
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return ((WebView) realView).new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    @Implementation
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(background);
    }

    @Implementation
    protected Picture capturePicture() {
        Picture picture = new Picture();
        onDraw(picture.beginRecording(realView.getWidth(), realView.getHeight()));
        picture.endRecording();
        return picture;
    }
}
