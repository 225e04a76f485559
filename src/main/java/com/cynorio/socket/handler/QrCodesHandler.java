/*
 * Passes the received list of QR codes, decoded with a list template over QrCodeTemplate, to the
 * QR code screen's runner on the UI thread.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.QrCodeData;
import com.cynorio.socket.data.template.QrCodeTemplate;
import com.cynorio.ui.activity.QrCodeActivity;

import java.util.List;

import org.msgpack.template.Templates;

public class QrCodesHandler extends AbstractPacketHandler<List<QrCodeData>> {

    private static final String TAG = "QrCodesHandler";

    public QrCodesHandler(App app) {
        super(app, Templates.tList(new QrCodeTemplate()));
    }

    @Override
    public void handle(List<QrCodeData> codeData) {
        runOnUiThread(new QrCodeActivity.QrCodeActivityRunner(app, codeData));
    }
}
