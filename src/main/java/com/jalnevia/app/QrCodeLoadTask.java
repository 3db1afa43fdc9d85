/*
 * Builds a QR code bitmap from the challenge's image URL off the main thread, then shows either
 * the bitmap or a failure text in the given views. doInBackground keeps any exception in error,
 * and onPostExecute reads it to build the message. Either view may be null.
 */
package com.jalnevia.app;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

public final class QrCodeLoadTask extends AsyncTask<Void, Void, Bitmap> {
    public Exception error;
    public final CryptoUtil.QrChallenge item;
    public final int size;
    public final ImageView imageView;
    public final TextView textView;

    public QrCodeLoadTask(CryptoUtil.QrChallenge qrChallenge, int value, ImageView imageView, TextView textView) {
        this.item = qrChallenge;
        this.size = value;
        this.imageView = imageView;
        this.textView = textView;
    }

    @Override
    public final Bitmap doInBackground(Void... voids) {
        try {
            CryptoUtil.QrChallenge qrChallenge = item;
            // A null challenge resolves an empty URL rather than failing early, and size is passed
            // through as the bitmap size.
            return MainActivity.ApiClient.createQrBitmap(MainActivity.ApiClient.resolveUrl(qrChallenge == null ? "" : qrChallenge.imageUrl), size);
        } catch (Exception exception) {
            error = exception;
            return null;
        }
    }

    @Override
    public final void onPostExecute(Bitmap bitmap) {
        ImageView imageView;
        TextView textView = this.textView;
        // Failure text is shown when no bitmap arrived or when there is no image view. In the
        // second case error is null, so the fallback reason is used.
        if (bitmap == null || (imageView = this.imageView) == null) {
            if (textView == null) {
                return;
            }
            Exception error = this.error;
            textView.setText("二维码加载失败：".concat(error != null ? MainActivity.messageOr(error.getMessage(), "请重新获取") : "请重新获取"));
        } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageBitmap(bitmap);
            if (textView == null) {
                return;
            }
            textView.setText("二维码已加载");
        }
        // Reached only when textView is non-null. The content description repeats the visible
        // text, so accessibility services announce the same status.
        textView.setContentDescription(textView.getText());
    }
}
