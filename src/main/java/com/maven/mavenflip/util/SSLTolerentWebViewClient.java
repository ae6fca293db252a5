package com.maven.mavenflip.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.maven.mavenflip.view.activity.MavenFlipBaseActivity;

public class SSLTolerentWebViewClient extends WebViewClient {

    private MavenFlipBaseActivity base = null;

    private ProgressBar progressBar;

    /**
     * Only this constructor keeps a progress bar; the other leaves it null.
     */
    public SSLTolerentWebViewClient(ProgressBar progres, MavenFlipBaseActivity base) {
        super();
        progressBar = progres;
        this.base = base;
    }

    public SSLTolerentWebViewClient(MavenFlipBaseActivity base) {
        super();
        this.base = base;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // A URL that starts with the bare text "facebook.com" is loaded again instead of updating
        // the title and visibility.
        if (url.startsWith("facebook.com")) {
            view.loadUrl(url);
        } else {
            super.onPageFinished(view, url);
            if(!TextUtils.isEmpty(view.getTitle())) {
                base.setTitle(view.getTitle());
            }
            // Visibility is set here, so a caller can keep the view hidden until the first page
            // finishes.
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(base);
        final AlertDialog alertDialog = builder.create();
        String message = "Erro de certificado SSL.";

        // The primary error picks the message, and any other code keeps the generic text; the
        // question is appended in every case.
        switch (error.getPrimaryError()) {
            case SslError.SSL_EXPIRED:
                message = "O certificado deste site expirou";
                break;
            case SslError.SSL_IDMISMATCH:
                message = "O certificado deste site não confere com o seu endereço.";
                break;
            case SslError.SSL_UNTRUSTED:
                message = "Este certificado não é confiável.";
                break;
            case SslError.SSL_NOTYETVALID:
                message = "O certificado do site não é mais válido.";
                break;
        }
        message += " Você gostaria de continuar?";

        alertDialog.setTitle("Erro de certificado SSL");
        alertDialog.setMessage(message);

        // The SSL handler waits for the user: "Sim" proceeds with the load and "Não" cancels it.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                handler.proceed();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Não", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        alertDialog.show();

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d("maven debug", "shouldOverrideUrlLoading " + url);
        // Returning true stops the WebView from loading the whatsapp link; when no app can open
        // it, the failure is only logged.
        if (url != null && url.startsWith("whatsapp://")) {
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Log.d("maven debug", "no app for " + url);
            }
            return true;
        } else {
            view.loadUrl(url);
            if (base instanceof GenericWebInterface) ((GenericWebInterface) base).onChangeUrl(url);
            return false;
        }
    }

}
