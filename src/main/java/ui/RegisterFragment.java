/*
 * Inflates the sign-up layout and keeps its name, email and password fields. isValid marks every
 * failing field instead of stopping at the first. The getters return the text the checks read.
 */
package ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.ixvalio.snowforecast.R;

/**
 * The sign-up page of AccessActivity. Its buttons call the activity's doAction, which reads the
 * fields through this fragment.
 */
public class RegisterFragment extends Fragment {

    private EditText nameView;
    private EditText emailView;
    private EditText passwordView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        nameView = view.findViewById(R.id.register_name);
        emailView = view.findViewById(R.id.register_email);
        passwordView = view.findViewById(R.id.register_password);
        return view;
    }

    public void clearErrors() {
        // Setting null removes each field's error icon and message.
        nameView.setError(null);
        emailView.setError(null);
        passwordView.setError(null);
    }

    /**
     * Marks each bad field with an error.
     */
    public boolean isValid() {
        boolean valid = true;
        // Goes through getName, so a name of only spaces counts as empty.
        if (TextUtils.isEmpty(getName())) {
            nameView.setError(getString(R.string.error_field_required));
            valid = false;
        }
        // The check call stays left of &&, so it runs even when valid is already false. Swapped,
        // && would short-circuit and the field would get no error.
        valid = FormChecks.checkEmail(emailView) && valid;
        valid = FormChecks.checkPassword(passwordView) && valid;
        return valid;
    }

    public String getName() {
        return nameView.getText().toString().trim();
    }

    public String getEmail() {
        return emailView.getText().toString().trim();
    }

    public String getPassword() {
        // Left untrimmed, like the text checkPassword measures.
        return passwordView.getText().toString();
    }
}
