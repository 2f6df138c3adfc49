/*
 * Each check reads the field's text, sets a message from resources on the first rule it fails and
 * returns false. If every rule passes, it returns true and leaves any earlier error on the field.
 */
package ui;

import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;

import com.ixvalio.snowforecast.R;

/**
 * The email and password checks the log-in and sign-up forms share; a failed check sets the
 * field's error.
 */
class FormChecks {

    /**
     * Inclusive: 6 characters pass and 5 fail.
     */
    static final int MIN_PASSWORD_LENGTH = 6;

    static boolean checkEmail(EditText field) {
        // Trimmed first, so spaces around an address pass; an empty field gets "required", not
        // "invalid".
        String email = field.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            field.setError(field.getContext().getString(R.string.error_field_required));
            return false;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            field.setError(field.getContext().getString(R.string.error_invalid_email));
            return false;
        }
        return true;
    }

    static boolean checkPassword(EditText field) {
        // Not trimmed, so spaces count toward the length; e.g. "12345" fails and "123456" passes.
        String password = field.getText().toString();
        if (TextUtils.isEmpty(password)) {
            field.setError(field.getContext().getString(R.string.error_field_required));
            return false;
        }
        if (password.length() < MIN_PASSWORD_LENGTH) {
            field.setError(field.getContext().getString(R.string.error_invalid_password));
            return false;
        }
        return true;
    }
}
