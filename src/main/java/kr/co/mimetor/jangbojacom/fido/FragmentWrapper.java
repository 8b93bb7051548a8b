/*
 * Shows a fragment that drives YA2WrapperClient registration, authentication, deregistration and
 * registration checks. It uses the fixed user name, service code, transaction text and
 * Global.FIDO_URL, and the same values are displayed in text views. A radio group chooses the
 * required authenticator (none, fingerprint or PIN) and stores it in mRequiredAuth, which the
 * register and authenticate clicks read. The four callbacks are built in onCreate and mostly show
 * toasts. When authentication succeeds with both ids present, they are passed to VerifyAuthToken,
 * which asks the user before sending them to the server; the server's answer comes back through
 * VerifyAuthTokenCallback.
 */
package kr.co.mimetor.jangbojacom.fido;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.mitavio.ydentity_authenticator2.library.security.YA2Security;
import com.mitavio.ydentity_authenticator2.library.wrapper.YA2WrapperClient;
import com.mitavio.ydentity_authenticator2.library.wrapper.YA2WrapperClientCallback;

import kr.co.mimetor.jangbojacom.R;
import kr.co.mimetor.jangbojacom.utils.Global;

public class FragmentWrapper extends Fragment {
    YA2WrapperClientCallback registrationCallback;
    YA2WrapperClientCallback authenticationCallback;
    YA2WrapperClientCallback deregistrationCallback;
    YA2WrapperClientCallback checkRegistrationCallback;

    private final String USER_NAME = "testUserName";
    private final String SERVICE_CODE = "testServiceCode";
    private final String SERVER_URL = Global.FIDO_URL;
    private final String TRANSACTION = "This is transaction msg";
    /**
     * The default of REQUIRED_AUTH_NONE matches the radio button that onCreateView checks at
     * startup.
     */
    private int mRequiredAuth = YA2Security.REQUIRED_AUTH_NONE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registrationCallback = new YA2WrapperClientCallback() {
            @Override
            public void success(String deviceId, String authToken) {
                Toast.makeText(getContext(), "Registration Success", Toast.LENGTH_SHORT).show();
                Toast.makeText(getContext(), "deviceId  : " + deviceId, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void error(int errorCode, String errorMsg) {
                Toast.makeText(getContext(), "Registration Fail : " + errorMsg + " [" + errorCode + "]", Toast.LENGTH_SHORT).show();
            }
        };
        authenticationCallback = new YA2WrapperClientCallback() {
            @Override
            public void success(String deviceId, String authToken) {
                Toast.makeText(getContext(), "Authentication Success", Toast.LENGTH_SHORT).show();
                Toast.makeText(getContext(), "deviceId  : " + deviceId, Toast.LENGTH_SHORT).show();
                Toast.makeText(getContext(), "authToken : " + authToken, Toast.LENGTH_SHORT).show();
                // Server verification is started only when both the device id and the auth token
                // are non-null; otherwise only the toasts appear.
                if(deviceId != null && authToken != null) {
                    // A new VerifyAuthToken is created for each success. getActivity is passed
                    // because the confirmation dialog needs an Activity, not just a Context.
                    new VerifyAuthToken(SERVER_URL).verify(getActivity(), USER_NAME, SERVICE_CODE, deviceId, authToken);
                }
            }

            @Override
            public void error(int errorCode, String errorMsg) {
                Toast.makeText(getContext(), "Authentication Fail : " + errorMsg + " [" + errorCode + "]", Toast.LENGTH_SHORT).show();
            }
        };
        deregistrationCallback = new YA2WrapperClientCallback() {
            @Override
            public void success(String deviceId, String authToken) {
                Toast.makeText(getContext(), "Deregistration Success", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void error(int errorCode, String errorMsg) {
                Toast.makeText(getContext(), "Deregistration Fail : " + errorMsg + " [" + errorCode + "]", Toast.LENGTH_SHORT).show();
            }
        };
        checkRegistrationCallback = new YA2WrapperClientCallback() {
            @Override
            public void success(String deviceId, String authToken) {
                Toast.makeText(getContext(), "Registered", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void error(int errorCode, String errorMsg) {
                Toast.makeText(getContext(), "Check registration Fail : " + errorMsg + " [" + errorCode + "]", Toast.LENGTH_SHORT).show();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_wrapper, container, false);

        TextView wrapperServerUrlText = layout.findViewById(R.id.wrapperServerUrlText);
        TextView wrapperUserName = layout.findViewById(R.id.wrapperUserName);
        TextView wrapperTransaction = layout.findViewById(R.id.wrapperTransaction);
        RadioGroup wrapperRadioGroup = layout.findViewById(R.id.wrapperRadioGroup);

        Button wrapperRegBtn = layout.findViewById(R.id.wrapperRegBtn);
        Button wrapperAuthBtn = layout.findViewById(R.id.wrapperAuthBtn);
        Button wrapperDeregBtn = layout.findViewById(R.id.wrapperDeregBtn);
        Button wrapperCheckBtn = layout.findViewById(R.id.wrapperCheckBtn);

        wrapperServerUrlText.setText(SERVER_URL);
        wrapperUserName.setText(USER_NAME);
        wrapperTransaction.setText(TRANSACTION);

        wrapperRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Ids other than the three buttons leave mRequiredAuth unchanged.
                switch (checkedId) {
                    case R.id.wrapperRadioBtnNone:
                        mRequiredAuth = YA2Security.REQUIRED_AUTH_NONE;
                        break;
                    case R.id.wrapperRadioBtnFinger:
                        mRequiredAuth = YA2Security.REQUIRED_AUTH_FINGER;
                        break;
                    case R.id.wrapperRadioBtnPin:
                        mRequiredAuth = YA2Security.REQUIRED_AUTH_PIN;
                        break;
                }
            }
        });
        ((RadioButton)layout.findViewById(R.id.wrapperRadioBtnNone)).setChecked(true);

        wrapperRegBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mRequiredAuth is read at click time, so the radio choice made last decides which
                // authenticator registration requires.
                YA2WrapperClient.registration(layout.getContext(), SERVER_URL, USER_NAME, SERVICE_CODE, mRequiredAuth, registrationCallback);
            }
        });
        wrapperAuthBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike registration, this call also passes the TRANSACTION text along with the
                // selected mRequiredAuth.
                YA2WrapperClient.authentication(layout.getContext(), SERVER_URL, USER_NAME, SERVICE_CODE, TRANSACTION, mRequiredAuth, authenticationCallback);
            }
        });
        wrapperDeregBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deregistration takes no authenticator type; its result goes to
                // deregistrationCallback.
                YA2WrapperClient.deregistration(layout.getContext(), SERVER_URL, USER_NAME, SERVICE_CODE, deregistrationCallback);
            }
        });
        wrapperCheckBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Success means the service reported a registration and shows "Registered"; any
                // error code shows its message instead.
                YA2WrapperClient.checkRegistration(layout.getContext(), SERVER_URL, USER_NAME, SERVICE_CODE, checkRegistrationCallback);
            }
        });

        return layout;
    }
}
