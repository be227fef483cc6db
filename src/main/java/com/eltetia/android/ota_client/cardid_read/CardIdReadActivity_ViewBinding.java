/*
 * Connects the activity's layout to CardIdReadActivity's progressText field. Binding fails if the
 * layout has no TextView with the action_holder_text id, and unbind does nothing.
 */
package com.eltetia.android.ota_client.cardid_read;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.eltetia.secure.otaclient.R;

public class CardIdReadActivity_ViewBinding implements Unbinder {

    public CardIdReadActivity_ViewBinding(final CardIdReadActivity target,
            final View source) {

        // Throws when the view is missing or is not a TextView, naming the field in the error.
        target.progressText = Utils.findRequiredViewAsType(source, R.id.action_holder_text, "field 'progressText'",
                TextView.class);
    }

    @Override
    public void unbind() {
    }
}
