/*
 * Shows a list of QR codes, each under its caption, taken from a parcelable list in the intent.
 * QrCodeActivityRunner builds that intent from the application context with NEW_TASK and
 * SINGLE_TOP, so an instance already on top gets the list through onNewIntent instead of a second
 * screen opening. Both onCreate and onNewIntent go through showCodes, which clears the layout and
 * rebuilds one row per code. Each row's image comes from encode, drawn at a size taken from the
 * screen's shorter side; a code that cannot be drawn keeps its caption but hides its image.
 */
package com.cynorio.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.socket.data.QrCodeData;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the QR codes the server sends for the client to scan (for example to pay), each under its
 * caption. A new set of codes replaces the one on the screen.
 */
public class QrCodeActivity extends BaseActivity {

    /**
     * Tag for the log entry written when encoding a code fails.
     */
    private static final String TAG = "QrCodeActivity";
    /**
     * Key of the ArrayList of QrCodeData; the runner writes it and showCodes reads it.
     */
    public static final String CODES_EXTRA = "codes_extra";
    /**
     * Part of the screen's shorter side a code takes.
     */
    private static final float CODE_SIZE_RATIO = 0.8f;

    private LinearLayout codesLayout;
    private TextView emptyTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        setTitle(R.string.qr_codes);

        codesLayout = findViewById(R.id.qr_code_layout_codes);
        emptyTextView = findViewById(android.R.id.empty);
        Button closeButton = findViewById(R.id.qr_code_button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The codes that opened the screen are drawn here; later sets arrive through onNewIntent.
        showCodes(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return these codes rather than the ones
        // that first opened the screen.
        setIntent(intent);
        showCodes(intent);
    }

    private void showCodes(Intent intent) {
        List<QrCodeData> codes = intent.getParcelableArrayListExtra(CODES_EXTRA);
        // Clearing happens before the null check, so a missing or empty list removes the old codes
        // instead of leaving them on screen.
        codesLayout.removeAllViews();
        emptyTextView.setVisibility(codes == null || codes.isEmpty() ? View.VISIBLE : View.GONE);
        if (codes == null) {
            return;
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // One size for every code, e.g. a 1080 by 1920 screen gives min 1080 times 0.8 = 864
        // pixels.
        int size = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) * CODE_SIZE_RATIO);
        for (QrCodeData code : codes) {
            // The parent is passed only for layout params; attachToRoot is false because the row
            // is added explicitly after it is filled.
            View codeView = getLayoutInflater().inflate(R.layout.list_item_qr_code, codesLayout, false);
            TextView nameTextView = codeView.findViewById(R.id.qr_code_textView_name);
            nameTextView.setText(code.name);
            ImageView codeImageView = codeView.findViewById(R.id.qr_code_imageView_code);
            Bitmap bitmap = encode(code.code, size);
            if (bitmap != null) {
                codeImageView.setImageBitmap(bitmap);
            } else {
                // A null bitmap hides only the image; the caption row still appears.
                codeImageView.setVisibility(View.GONE);
            }
            codesLayout.addView(codeView);
        }
    }

    /**
     * Draws the text as a black on white QR code of size x size pixels; null when there is nothing
     * to draw or the text does not fit in a code.
     */
    private static Bitmap encode(String text, int size) {
        // Null or empty text returns null without calling the writer.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        } catch (WriterException | IllegalArgumentException e) {
            Log.e(TAG, "encode", e);
            return null;
        }
        // Width and height are read back from the matrix rather than assumed to equal size.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major fill: module (x, y) goes to index y * width + x, e.g. (3, 2) at width
                // 864 lands at 1731.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Opens the screen with the codes from the server, or hands them to the screen already open.
     */
    public static class QrCodeActivityRunner implements Runnable {

        private final App app;
        private final List<QrCodeData> codes;

        public QrCodeActivityRunner(App app, List<QrCodeData> codes) {
            this.app = app;
            this.codes = codes;
        }

        @Override
        public void run() {
            // The intent starts from the application context, not an activity, which is why
            // NEW_TASK is added below.
            Intent intent = new Intent(app, QrCodeActivity.class);
            intent.putParcelableArrayListExtra(CODES_EXTRA,
                    codes != null ? new ArrayList<>(codes) : new ArrayList<QrCodeData>());
            // SINGLE_TOP routes the codes to an instance already on top via onNewIntent, replacing
            // its codes.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            app.startActivity(intent);
        }
    }
}
