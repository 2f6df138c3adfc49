/*
 * Inflates the log-in layout and keeps its email and password fields. validate delegates to
 * FormChecks, and the getters return the same text the checks read. The fields are bound in
 * onCreateView, so every other method needs the view to exist first.
 */
package ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.ixvalio.snowforecast.R;

/**
 * The log-in page of AccessActivity. Its buttons call the activity's doAction, which reads the
 * fields through this fragment.
 */
public class LoginFragment extends Fragment {

    private EditText emailView;
    private EditText passwordView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        emailView = view.findViewById(R.id.login_email);
        passwordView = view.findViewById(R.id.login_password);
        return view;
    }

    public void clearErrors() {
        // Setting null removes both the error icon and the error message.
        emailView.setError(null);
        passwordView.setError(null);
    }

    /**
     * Marks each bad field with an error. A password reset needs only the email.
     */
    public boolean validate(boolean forgot) {
        boolean valid = FormChecks.checkEmail(emailView);
        if (!forgot) {
            // The check stands left of && so it runs even after a bad email; both fields get their
            // errors in one pass and false is returned.
            valid = FormChecks.checkPassword(passwordView) && valid;
        }
        return valid;
    }

    public String getEmail() {
        // Trimmed exactly as checkEmail trims, so the checked value is the one returned.
        return emailView.getText().toString().trim();
    }

    public String getPassword() {
        return passwordView.getText().toString();
    }
}
