/*
 * Turns a format text and a list of segments into styled text on a TextView. Each segment replaces
 * its placeholder and has its style spanned over the inserted text, and the link movement method
 * lets clickable spans receive taps. Styles come from the two factories: bold emphasis, or a
 * ClickableSpan that opens a url through ActivityLauncher.
 */
package com.hp.android.print.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Fills a format text ("%1$s", "%2$s"...) with link segments, each segment styled by its own
 * span: a clickable link or a plain emphasis.
 */
public final class TextLinkHelper
{
    /** Hands over the context a link opens its page from, looked up when the link is clicked. */
    public interface ContextSupplier
    {
        Context getContext();
    }

    /** A piece of text and the style put on it. */
    public static class LinkSegment
    {
        final String text;
        final CharacterStyle style;

        public LinkSegment(String text, CharacterStyle style)
        {
            this.text = text;
            this.style = style;
        }
    }

    private TextLinkHelper()
    {
    }

    /** Bold text that does nothing when clicked. */
    public static CharacterStyle createDefaultLinkStyle()
    {
        return new StyleSpan(Typeface.BOLD);
    }

    /** A link that opens the url in the browser. */
    public static CharacterStyle createLinkStyle(final String url, final ContextSupplier contextSupplier)
    {
        return new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                // The context is fetched at click time, so the span holds no context of its own; a
                // null context makes the tap do nothing.
                Context context = contextSupplier.getContext();
                if (context != null)
                {
                    ActivityLauncher.openUri(context, Uri.parse(url));
                }
            }
        };
    }

    /**
     * Puts the segments in place of the format's "%n$s" (or, in order, "%s") and styles each one.
     * A segment whose placeholder is missing is left out.
     */
    public static void applyLinks(TextView textView, String format, LinkSegment... segments)
    {
        // Only the placeholders are replaced; nothing else in the format is interpreted, so "%%"
        // stays as two characters.
        SpannableStringBuilder text = new SpannableStringBuilder(format);
        for (int i = 0; i < segments.length; i++)
        {
            String placeholder = "%" + (i + 1) + "$s";
            // The search runs on the current text each time, so earlier replacements of a
            // different length do not throw later lookups off.
            int start = text.toString().indexOf(placeholder);
            if (start < 0)
            {
                // Fallback to the first "%s" still left, so in "Call %s" the first segment takes
                // it, and a second "%s" would go to the next segment.
                placeholder = "%s";
                start = text.toString().indexOf(placeholder);
            }
            if (start < 0)
            {
                continue;
            }
            LinkSegment segment = segments[i];
            text.replace(start, start + placeholder.length(), segment.text);
            // Example: "Read %1$s and %2$s" with "terms" and "privacy" becomes "Read terms and
            // privacy", with spans over 5..10 and 15..22; exclusive ends keep text typed beside a
            // segment out of its style.
            text.setSpan(segment.style, start, start + segment.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text);
        // Without LinkMovementMethod a ClickableSpan is drawn, but taps on it are not delivered.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
