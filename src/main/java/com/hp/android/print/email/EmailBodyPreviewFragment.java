/*
 * Web preview for an email body. It keeps its own coachmark key and sets the PRINT_EMAIL_BODY
 * extra when attached and after every activity result.
 */
package com.hp.android.print.email;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.hp.android.print.preview.WebPreviewFragment;

import java.util.ArrayList;

public class EmailBodyPreviewFragment extends WebPreviewFragment
{
    public static final String SHOW_COACHMARK_SCREEN_EMAIL = "SHOW_COACHMARK_PREVIEW_EMAIL";

    @Override
    protected String getCoachmarksKey()
    {
        // Overrides the parent's key so this screen's coachmark setting is kept apart from other
        // previews.
        return SHOW_COACHMARK_SCREEN_EMAIL;
    }

    public static EmailBodyPreviewFragment newInstance(ArrayList<Uri> imageUris)
    {

        EmailBodyPreviewFragment f = new EmailBodyPreviewFragment();
        f.saveArguments(imageUris);
        return f;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Sets the flag on the host activity's intent as soon as the fragment is attached.
        activity.getIntent().putExtra("com.hpeprint.intent.extra.PRINT_EMAIL_BODY", true);
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Set again after the parent handles the result, so mIntent also carries the flag.
        mIntent.putExtra("com.hpeprint.intent.extra.PRINT_EMAIL_BODY", true);
    }
}
