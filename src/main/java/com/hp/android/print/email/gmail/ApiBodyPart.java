/*
 * Represents one inline message part whose bytes come from a prepared Gmail attachment request.
 * create decides once, from the transfer-encoding value, whether the data needs base64url
 * decoding. Each openStream call then executes the request and strips the JSON wrapper with
 * AttachmentDataStream. It decodes the data if needed and wraps the result in a
 * ReportingInputStream tied to the caller's error listener.
 */
package com.hp.android.print.email.gmail;

import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Base64InputStream;

import com.hp.android.print.email.ReportingInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.annotation.Nullable;

class ApiBodyPart extends EmailContent.BodyPart2 {
    private final boolean base64Encoded;
    private final com.google.api.services.gmail.Gmail.Users.Messages.Attachments.Get content;

    private ApiBodyPart(@NonNull String contentId, @NonNull String contentType, String encoding,
                       com.google.api.services.gmail.Gmail.Users.Messages.Attachments.Get content,
                       boolean base64Encoded) {
        super(contentId, contentType, encoding);

        this.base64Encoded = base64Encoded;
        this.content = content;
    }

    @NonNull
    static ApiBodyPart create(@NonNull String contentId, @NonNull String contentType, String encoding,
                             com.google.api.services.gmail.Gmail.Users.Messages.Attachments.Get content) {
        // Case-insensitive substring match in the root locale, so "BASE64" or "x-base64" also
        // count; a null encoding means no decoding.
        boolean canBase64Encoded = (encoding != null
                && encoding.toLowerCase(Locale.ROOT).contains("base64"));
        return new ApiBodyPart(contentId, contentType, encoding, content, canBase64Encoded);
    }

    @Override
    public InputStream openStream(@Nullable EmailContent.ErrorListener errorListener) throws IOException {
        // The request is executed on every call, so each stream opened is a separate download.
        AttachmentDataStream underlying = new AttachmentDataStream(content.executeAsInputStream());
        return base64Encoded
                ? new ReportingInputStream(new Base64InputStream(underlying, Base64.URL_SAFE | Base64.NO_WRAP), errorListener)
                : new ReportingInputStream(underlying, errorListener);
    }
}
